/*
 * Builds Zendesk API v2 URLs from a configured base endpoint: the current-user probe, ticket
 * fields, a paged ticket search and a single ticket. Apart from the probe, each URL starts from
 * baseUrlBuilder, which keeps only the scheme, host and explicit port of the base and appends
 * api/v2, so any path or query on the base is dropped. A missing, empty or unparsable base becomes
 * a CrawlerWorkException. The ticket search builds a sorted, paged search URL, then appends the
 * date query as raw text and parses the result again.
 */
package com.torrotro.agatha.crawlers.zendesk;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;

public class ZendeskUrlHelper {

    private static final String API_VERSION = "v2";
    private static final String contentType = "json";
    private static final String API = "api";
    /**
     * Each %s is filled with a date string; the leading & appends to the query string already
     * built by baseEntitiesURL.
     */
    private static final String TICKETS_QUERY_1 = "&query=type:ticket+updated>%s";
    private static final String TICKETS_QUERY_2 = "&query=type:ticket+updated>%s+updated<%s";

    public static URL probeUrl(URL endPoint) throws MalformedURLException {
        return new URL(endPoint, String.format("/%s/%s/users/me.%s",API, API_VERSION, contentType));
    }

    private static URL getURL(String endPoint) throws CrawlerWorkException {
        try {
            return new URL(endPoint);
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private static HttpUrl.Builder baseUrlBuilder(String endPoint) throws CrawlerWorkException {
        if (null == endPoint || endPoint.isEmpty()) {
            throw new CrawlerWorkException("Base URL can not be empty or null.");
        }

        URL baseURL = getURL(endPoint);
        final HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(baseURL.getProtocol())
                .host(baseURL.getHost())
                .addPathSegment(API)
                .addPathSegment(API_VERSION);

        if (baseURL.getPort() != -1) {
            builder.port(baseURL.getPort());
        }
        return builder;
    }

    private static URL baseEntitiesURL(String endPoint, int pageNumber, int limit) throws CrawlerWorkException {
        return baseUrlBuilder(endPoint)
                .addPathSegment("search" + "." + contentType)
                .addQueryParameter("sort_by", "updated_at")
                .addQueryParameter("sort_order", "desc")
                .addQueryParameter("page", Integer.toString(pageNumber))
                .addQueryParameter("per_page", Integer.toString(limit))
                .build().url();
    }

    public static URL ticketFieldsUrl(String endPoint) throws CrawlerWorkException{
        return baseUrlBuilder(endPoint).addPathSegment("ticket_fields"+ "." + contentType).build().url();
    }

    public static URL ticketsUrl(
            String endPoint,
            int pageNumber,
            int limit,
            //looking for tickets updated after given date
            String crawlDateFrom,
            //looking for tickets updated before given date
            String lastUpdatedDate) throws CrawlerWorkException {
        return ticketsURLWithQueries(endPoint, pageNumber, limit, crawlDateFrom, lastUpdatedDate, TICKETS_QUERY_1, TICKETS_QUERY_2);
    }

    private static URL ticketsURLWithQueries(String endPoint,
                                             int pageNumber,
                                             int limit,
                                             String dateFrom,
                                             String lastUpdatedDate,
                                             String queryParam1,
                                             String queryParam2) throws CrawlerWorkException {
        URL baseUrl = baseEntitiesURL(endPoint, pageNumber, limit);
        // A null or empty lastUpdatedDate gives only a lower bound; otherwise both bounds apply,
        // so F and L yield "&query=type:ticket+updated>F+updated<L".
        String suffix = StringUtils.isEmpty(lastUpdatedDate) ?
                String.format(queryParam1, dateFrom) :
                String.format(queryParam2, dateFrom, lastUpdatedDate);
        // The suffix is joined as plain text instead of through addQueryParameter, so the template
        // is appended as written before OkHttp parses the whole string.
        return HttpUrl.parse(baseUrl.toString() + suffix).url();
    }

    public static URL ticketUrl(String endPoint, String ticketId) throws CrawlerWorkException {
        // Asks the API to return the ticket's related users, groups and organizations in the same
        // response; addPathSegment encodes the ticket id.
        return baseUrlBuilder(endPoint)
                .addPathSegment("tickets")
                .addPathSegment(ticketId+ "." + contentType)
                .addQueryParameter("include", "users,groups,organizations")
                .build().url();
    }

}

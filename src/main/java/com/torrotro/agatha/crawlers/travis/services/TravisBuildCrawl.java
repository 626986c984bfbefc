/*
 * Fetches one Travis build from the URL formed from the message's base and self URLs, converts it
 * to the unified build model and stores it through a BuildRepository. processTravisMessage fetches
 * the build, then handleResponse saves it, then the raw response goes back to the base class. The
 * crawl sends no follow-up messages.
 */
package com.torrotro.agatha.crawlers.travis.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.agatha.crawlers.travis.TravisCrawler;
import com.torrotro.agatha.crawlers.travis.TravisURLHelper;
import com.torrotro.agatha.crawlers.travis.components.TravisResponseFetcher;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildMessage;
import com.torrotro.agatha.crawlers.travis.models.Build;
import com.torrotro.agatha.crawlers.travis.repository.BuildRepository;
import com.torrotro.agatha.crawlers.travis.transform.converters.BuildConverter;
import com.torrotro.agatha.crawlers.travis.transform.models.BuildUM;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TravisBuildCrawl extends TravisBaseCrawl<TravisBuildMessage, Build> {

    private static final Logger logger = LoggerFactory.getLogger(TravisBuildCrawl.class);

    private final UMConverter<BuildUM, Build> converter;
    private final KeyValueRepository<BuildUM> repository;

    public TravisBuildCrawl(TravisCrawler crawler, TravisBuildMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new TravisResponseFetcher(crawler));
        // Fixed plugin and entity-type labels are used, with the message's user name as
        // organization. Every build this instance saves carries those labels.
        this.converter = new BuildConverter("TravisPlugin", "v1", "BUILD", "v1").setOrganization(message.getUserName());
        this.repository = new BuildRepository(crawler, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<Build> processTravisMessage() throws CrawlerWorkException {
        logger.debug("Process TravisBuildMessage for repo - {}, buildid - {} ",
                message.getRepoName(), message.getBuildId());
        CrawledDataWrappedResponse<Build> response = getResponseFetcher().fetchEntity(Build.class, TravisURLHelper.buildUrl(message.getBaseUrl(), message.getSelfUrl()));
        // Saving comes before the return. A CrawlerWorkException from conversion or storage
        // escapes processTravisMessage, and no response is returned.
        handleResponse(response.getEntity());
        return response;
    }

    private void handleResponse(Build entity) throws CrawlerWorkException {
        saveBuild(entity);
    }

    /**
     * Wraps the converted build and hands it to the repository. The boolean result of save is
     * ignored.
     */
    private void saveBuild(Build build) throws CrawlerWorkException {
        UMWrappedEntity<BuildUM> umWrappedEntity = converter.convert(build);
        repository.save(umWrappedEntity);
    }

}

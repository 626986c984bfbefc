/*
 * Sets a collection response's has-next flag from the Link header: true if it contains rel="next",
 * otherwise false, and left unchanged when there is no header.
 */
package com.torrotro.agatha.crawlers.github.components;

import com.torrotro.agatha.crawlers.github.models.dtos.CollectionResponse;

import okhttp3.Headers;

public class GithubResponseEnricher {

    public void enrichResponseWithPagination(CollectionResponse collectionResponse, Headers headers) {
        String link = headers.get("link");
        if (link != null) {
            collectionResponse.setHasNext(-1 != link.indexOf("rel=\"next\""));
        }
    }

}

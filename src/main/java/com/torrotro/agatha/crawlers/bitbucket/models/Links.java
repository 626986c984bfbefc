/*
 * Holds a map from link name to URL, and getApiUrl is the lookup behind LinkedEntity.linkFor. The
 * no-argument constructor leaves the map null until setReferences is called.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

import java.util.Map;

/**
 * <p/>
 * Bitbucket Links
 */
public class Links {
    private Map<String, String> references;

    public Links() {
    }

    public Links(Map<String, String> references) {
        this.references = references;
    }

    public Map<String, String> getReferences() {
        return references;
    }

    public void setReferences(Map<String, String> references) {
        this.references = references;
    }

    @Override
    public String toString() {
        return "Links{" +
               "references=" + references +
               '}';
    }

    /**
     * A plain map get, so a missing name returns null, and a null map throws NullPointerException.
     */
    public String getApiUrl(String linkName) {
        return getReferences().get(linkName);
    }
}

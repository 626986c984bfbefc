/*
 * Names the data source and network a job belongs to; PushCrawlerUMDataHelper copies both ids into
 * every data push, so a job reaching it must carry this object.
 */
package com.torrotro.impact.api;

public class CrawlerDataSourceDetails {
    private String dataSourceId;
    private String networkId;

    public String getDataSourceId() {
        return dataSourceId;
    }

    public CrawlerDataSourceDetails setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
        return this;
    }

    public String getNetworkId() {
        return networkId;
    }

    public CrawlerDataSourceDetails setNetworkId(String networkId) {
        this.networkId = networkId;
        return this;
    }
}

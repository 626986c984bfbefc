/*
 * Gives repositories a crawler and a message to hand crawled entities to, either as wrapped data
 * alone or together with a stream of raw content. Each send is keyed by coordinates taken from a
 * generator: an artifact id and a version. One generator takes both from the entity's own id and
 * version. The other uses a fixed type name as the id and, as the version, a SHA-1 hash of the
 * entity's data serialized to JSON, so identical data yields the same version.
 */
package com.torrotro.agatha.crawlers.shared.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.transform.KeyValueCoordinatesGenerator;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class BaseRepository<C extends AbstractCrawler, E> implements KeyValueRepository<E> {

    protected final C crawler;
    protected final BaseCrawlerMessage dataMessage;

    public BaseRepository(C crawler, BaseCrawlerMessage dataMessage) {
        this.crawler = crawler;
        this.dataMessage = dataMessage;
    }

    /**
     * Returns the crawler's decision on whether to keep crawling.
     */
    protected boolean save(UMWrappedEntity<E> umData, KeyValueCoordinatesGenerator generator) throws CrawlerWorkException {
        return crawler.sendCrawledDataAndDecideToContinue(dataMessage, umData.getWrappedData(), umData.getDataSourceType(), generator.artifactId(), generator.version());
    }

    /**
     * Works like save but also passes a Reader over the raw content; the return value is again the
     * crawler's decision on whether to continue.
     */
    protected boolean saveWithStream(UMWrappedEntity<E> umdata, Reader streamData, KeyValueCoordinatesGenerator generator) throws CrawlerWorkException {
        return crawler.sendCrawledDataStreamAndDecideToContinue(dataMessage, umdata.getWrappedData(), streamData, umdata.getDataSourceType(), generator.artifactId(), generator.version());
    }

    public static class DefaultKeyValueCoordinatesGenerator<E> implements KeyValueCoordinatesGenerator {
        private final UMWrappedEntity<E> umData;

        public DefaultKeyValueCoordinatesGenerator(UMWrappedEntity<E> umData) {
            this.umData = umData;
        }

        public String artifactId() {
            return umData.getId();
        }

        public String version() {
            return umData.getVersion();
        }
    }

    public static class FieldsKeyValueCoordinatesGenerator<C extends AbstractCrawler, E> implements KeyValueCoordinatesGenerator {
        private final UMWrappedEntity<E> umData;
        private final C crawler;
        private static final String TYPE = "fields";

        private static final String HASH_ALGORITHM = "SHA-1";
        private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

        public FieldsKeyValueCoordinatesGenerator(UMWrappedEntity<E> umData, C crawler) {
            this.umData = umData;
            this.crawler = crawler;
        }

        public String artifactId() {
            return TYPE;
        }

        /**
         * Serializes the entity data with the crawler's mapper and hashes its UTF-8 bytes, so any
         * change in the JSON text, including field order, changes the version; a missing algorithm
         * or a serialization failure becomes CrawlerWorkException.
         */
        public String version() throws CrawlerWorkException {
            try {
                String json = crawler.getMapper().writeValueAsString(umData.getData());

                MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);

                // Sign 1 makes the digest a positive number, and hex printing drops leading zeros,
                // so a digest starting with byte 0x0A yields text starting with "a" and can be
                // shorter than 40 characters.
                return new BigInteger(1, md.digest(json.getBytes(UTF8_CHARSET))).toString(16);

            } catch (NoSuchAlgorithmException | JsonProcessingException ex) {
                throw new CrawlerWorkException(ex);
            }
        }
    }
}

/*
 * Contract for turning one raw entity of type E into a unified model of type T wrapped with its
 * metadata.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.converters;

import com.torrotro.agatha.crawlers.bitbucketserver.models.BaseEntity;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;

public interface UMConverter<T, E extends BaseEntity> {
    UMWrappedEntity<T> convert(E entity);
}

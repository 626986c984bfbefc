/*
 * Base for converters that turn a crawled Bitbucket object into a model and wrap it with plugin
 * and type metadata. convert calls the subclass's transform first, then takes the wrapper id from
 * the built model and the wrapper version from the source object. Subclasses that do not override
 * id or version leave both null in the wrapper.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.converters;

import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.DataSourceTypeEnum;

public abstract class BitbucketUMConverter<T, E> implements UMConverter<T, E> {

    private final String TYPE;
    private final String VERSION;
    private final String PLUGIN_ID;
    private final String PLUGIN_VERSION;
    private final DataSourceTypeEnum dataSourceType;

    public BitbucketUMConverter(String TYPE, String VERSION, String PLUGIN_ID, String PLUGIN_VERSION, DataSourceTypeEnum dataSourceType) {
        this.TYPE = TYPE;
        this.VERSION = VERSION;
        this.PLUGIN_ID = PLUGIN_ID;
        this.PLUGIN_VERSION = PLUGIN_VERSION;
        this.dataSourceType = dataSourceType;
    }

    @Override
    public UMWrappedEntity<T> convert(E entity) {
        return wrappedEntity(entity, transform(entity));
    }

    /**
     * The five constructor values go into every wrapper unchanged, so one instance stamps the same
     * plugin and type metadata on all its results.
     */
    private UMWrappedEntity<T> wrappedEntity(E entity, T um) {
        return new UMWrappedEntity<>(PLUGIN_ID, PLUGIN_VERSION, TYPE, VERSION, um, dataSourceType)
                .setId(id(um))
                .setVersion(version(entity))
                .wrap();
    }

    protected abstract T transform(E entity);

    protected String id(T entity) {
        return null;
    }

    protected String version(E entity) {
        return null;
    }
}

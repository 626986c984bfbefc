/*
 * Base for converters that build a payload from an entity and wrap it with fixed plugin and type
 * identifiers. convert runs the subclass transform, then calls the id and version hooks, so a
 * subclass supplies only the payload and, where needed, those two values.
 */
package com.torrotro.agatha.crawlers.jira.um.converters;

import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.DataSourceTypeEnum;

public abstract class JiraUMConverter<T, E> implements UMConverter<T, E> {

    private final String TYPE;
    private final String VERSION;
    private final String PLUGIN_ID;
    private final String PLUGIN_VERSION;
    private final DataSourceTypeEnum dataSourceType;

    public JiraUMConverter(String TYPE, String VERSION, String PLUGIN_ID, String PLUGIN_VERSION, DataSourceTypeEnum dataSourceType) {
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

    private UMWrappedEntity<T> wrappedEntity(E entity, T um) {
        // The version hook's result is concatenated with an empty string, so a null result is
        // passed on as the text "null" rather than as a null version.
        return new UMWrappedEntity<T>(PLUGIN_ID, PLUGIN_VERSION, TYPE, VERSION, um, dataSourceType)
                .setId(id(entity))
                .setVersion(version(entity) + "")
                .wrap();
    }

    protected abstract T transform(E entity);

    /**
     * The default hooks return null; a subclass overrides them to give the wrapped record an id
     * and version.
     */
    protected String id(E entity) {
        return null;
    }

    protected String version(E entity) {
        return null;
    }
}

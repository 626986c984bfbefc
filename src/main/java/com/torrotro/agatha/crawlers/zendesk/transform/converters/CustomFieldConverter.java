/*
 * Turns a CustomFieldResponse into a wrapped CustomFieldUM that describes the custom ticket
 * fields. convert starts an empty CustomFieldUM and fills its field map from the removable custom
 * fields in the response. Each source type name is mapped to a field type name from
 * PluginConstants. The result is wrapped with the four values given at construction and the FIELDS
 * data source type.
 */
package com.torrotro.agatha.crawlers.zendesk.transform.converters;

import com.torrotro.agatha.crawlers.shared.PluginConstants;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.agatha.crawlers.zendesk.models.CustomField;
import com.torrotro.agatha.crawlers.zendesk.models.dtos.CustomFieldResponse;
import com.torrotro.agatha.crawlers.zendesk.transform.models.CustomFieldUM;
import com.torrotro.impact.api.DataSourceTypeEnum;

public class CustomFieldConverter implements UMConverter<CustomFieldUM, CustomFieldResponse> {
    private static final String MULTISELECT = "multiselect";
    private static final String INTEGER = "integer";
    private static final String DECIMAL = "decimal";
    private final String pluginId;
    private final String pluginVersion;
    private final String type;
    private final String typeVersion;

    public CustomFieldConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.type = type;
        this.typeVersion = typeVersion;
    }

    @Override
    public UMWrappedEntity<CustomFieldUM> convert(CustomFieldResponse entity) {
        CustomFieldUM customFieldUM = new CustomFieldUM();
        populateFields(entity, customFieldUM);
        return wrappedEntity(customFieldUM);
    }

    private void populateFields(CustomFieldResponse entity, CustomFieldUM customFieldUM) {
        // Only fields whose isRemovable is true are kept. Each one is put straight into the UM's
        // own map keyed by field id, so a repeated id keeps the last field seen.
        entity.getCustomFields().stream()
            .filter(CustomField::isRemovable)
            .forEach(cf -> customFieldUM.getFields().put(cf.getId(), CustomFieldUM.FieldDetails.newInstance(convertToUDMFieldType(cf.getType()), cf.getTitle())));
    }

    private UMWrappedEntity<CustomFieldUM> wrappedEntity(CustomFieldUM um) {
        // Every wrapped result from this converter carries the constructor values and the FIELDS
        // source type.
        return new UMWrappedEntity(pluginId, pluginVersion, type, typeVersion, um, DataSourceTypeEnum.FIELDS).wrap();
    }

    /**
     * Maps "integer" to LONG, "decimal" to DOUBLE and "multiselect" to MULTI_SELECT, and any other
     * name, such as "text", to STRING_NOT_ANALYZED. Matching is case-sensitive, so "Integer" also
     * falls to the default. A null type throws NullPointerException from the switch.
     */
    private String convertToUDMFieldType(String type) {
        switch (type) {
            case INTEGER:
                return PluginConstants.FieldType.LONG.getName();
            case DECIMAL:
                return PluginConstants.FieldType.DOUBLE.getName();
            case MULTISELECT:
                return PluginConstants.FieldType.MULTI_SELECT.getName();
            default:
                return PluginConstants.FieldType.STRING_NOT_ANALYZED.getName();
        }
    }
}

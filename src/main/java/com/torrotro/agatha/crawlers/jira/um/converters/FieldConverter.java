/*
 * Turns a list of field definitions into a field catalogue, keeping only those whose id starts
 * with customfield_ (ignoring case and surrounding spaces) and recording a storage type and
 * display name for each. JiraUMConverter.convert calls transform and wraps the resulting map; no
 * id or version hook is overridden, so both keep the base defaults.
 */
package com.torrotro.agatha.crawlers.jira.um.converters;

import com.torrotro.agatha.crawlers.jira.models.FieldModel;
import com.torrotro.agatha.crawlers.shared.PluginConstants;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldConverter extends JiraUMConverter<Map<String, Object>, List<FieldModel>> {

    /**
     * The arguments are reordered for the base constructor, which takes type and type version
     * first, then plugin id and plugin version.
     */
    public FieldConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        super(type, typeVersion, pluginId, pluginVersion, DataSourceTypeEnum.FIELDS);
    }

    @Override
    public Map<String, Object> transform(List<FieldModel> entity) {
        // Keyed by field id, so a repeated id keeps its last definition; an empty list still
        // yields a map holding only an empty fields entry.
        Map<String, Object> fields = new HashMap<>();

        for (FieldModel fieldModel : entity) {
            if (isCustomField(fieldModel)) {
                Map<String, Object> fieldValue = new HashMap<>();
                Map<String, Object> title = new HashMap<>();
                title.put("displayName", fieldModel.getName());
                fieldValue.put("type", schemaType(fieldModel));
                fieldValue.put("title", title);
                fields.put(fieldModel.getId(), fieldValue);
            }
        }

        Map<String, Object> fieldsWrapper = new HashMap<>();
        fieldsWrapper.put("fields", fields);

        return fieldsWrapper;
    }

    private boolean isCustomField(FieldModel fieldModel) {
        // Trimming and lower-casing come first, so an id such as " CustomField_10010" counts as
        // custom; a null id never does.
        return fieldModel.getId() != null && fieldModel.getId().trim().toLowerCase().startsWith("customfield_");
    }

    private String schemaType(FieldModel fieldModel) {
        if (fieldModel.getSchema()!=null && fieldModel.getSchema().getType() != null) {
            // The type is lower-cased, so "Number" maps to DOUBLE; date and datetime both become
            // LONG, and a missing schema, a missing type or any other type falls back to
            // STRING_NOT_ANALYZED.
            switch (fieldModel.getSchema().getType().toLowerCase()) {
                case "number":
                    return PluginConstants.FieldType.DOUBLE.getName();
                case "array":
                    return PluginConstants.FieldType.MULTI_SELECT.getName();
                case "datetime":
                    return PluginConstants.FieldType.LONG.getName();
                case "date":
                    return PluginConstants.FieldType.LONG.getName();
                default:
                    return PluginConstants.FieldType.STRING_NOT_ANALYZED.getName();
            }
        }
        return PluginConstants.FieldType.STRING_NOT_ANALYZED.getName();
    }
}

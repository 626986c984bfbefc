/*
 * Jackson reads the "ticket_fields" array into CustomField definitions; unknown keys are ignored
 * and an absent array leaves the list null.
 */
package com.torrotro.agatha.crawlers.zendesk.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.agatha.crawlers.zendesk.models.CustomField;

import java.util.List;

/**
 * The ticket field definitions of an account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomFieldResponse {

    @JsonProperty("ticket_fields")
    private List<CustomField> customFields;

    public List<CustomField> getCustomFields() {
        return customFields;
    }
}

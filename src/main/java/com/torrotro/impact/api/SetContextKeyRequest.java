package com.torrotro.impact.api;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

// No fields are named for this request: the class annotation lets it be sent as {}
@JsonSerialize
public class SetContextKeyRequest {
}

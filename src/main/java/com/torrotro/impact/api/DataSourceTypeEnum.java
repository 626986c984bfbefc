/*
 * Data source kinds; pushes send the constant name, such as COMMIT.
 */
package com.torrotro.impact.api;

public enum DataSourceTypeEnum {
    BUILD, COMMIT, FIELDS, LABEL, PULL_REQUEST, TICKET
}

/*
 * Empty model type: it declares no fields and no methods.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

public class Diff {
}

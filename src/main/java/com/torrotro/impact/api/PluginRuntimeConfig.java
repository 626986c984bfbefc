/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.torrotro.impact.api;

public class PluginRuntimeConfig {
}

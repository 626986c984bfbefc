package com.torrotro.agatha.crawlers.shared.models;

/**
 * Base of the converted ("UM") records pushed to ingestion.
 */
public class BaseUM {
}

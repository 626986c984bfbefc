/*
 * Concrete marker for repository-level build requests. It adds nothing, but it can be created
 * where the abstract repository message cannot.
 */
package com.torrotro.agatha.crawlers.travis.messages;

public class TravisBuildsMessage extends TravisRepoMessage {
}

/*
 * Typed page of Tag values built on the generic Response wrapper.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models.dtos;

import com.torrotro.agatha.crawlers.bitbucketserver.models.Tag;

public class TagsResponse extends Response<Tag> {
}

/*
 * Page of tags, read into the shared paged collection shape.
 */
package com.torrotro.agatha.crawlers.bitbucket.models.dtos;

import com.torrotro.agatha.crawlers.bitbucket.models.Tag;

public class TagResponse extends CollectionResponse<Tag> {

}

/*
 * Typed page of Activity values built on the generic Response wrapper.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models.dtos;

import com.torrotro.agatha.crawlers.bitbucketserver.models.Activity;

public class ActivitiesResponse extends Response<Activity> {
}

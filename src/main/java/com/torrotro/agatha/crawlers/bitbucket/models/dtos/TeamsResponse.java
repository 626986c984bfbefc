/*
 * Page of teams, read into the shared paged collection shape.
 */
package com.torrotro.agatha.crawlers.bitbucket.models.dtos;

import com.torrotro.agatha.crawlers.bitbucket.models.Team;

public class TeamsResponse extends CollectionResponse<Team> {

}

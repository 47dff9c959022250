package org.gallarel.androidsdk.rest.model.search;

import org.gallarel.androidsdk.rest.model.User;

import java.util.List;

/**
 * The users found by a search, without the excluded ones.
 */
public class SearchUsersResponse {
    public Boolean limited;

    public List<User> results;
}

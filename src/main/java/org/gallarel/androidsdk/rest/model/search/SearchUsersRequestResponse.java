package org.gallarel.androidsdk.rest.model.search;

import java.util.List;

/**
 * The answer of a user directory search.
 */
public class SearchUsersRequestResponse {
    public Boolean limited;

    public List<User> results;

    /**
     * A user found by the search.
     */
    public static class User {
        public String user_id;
        public String display_name;
        public String avatar_url;
    }
}

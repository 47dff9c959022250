package org.gallarel.androidsdk.rest.model.search;

/**
 * A user directory search request.
 */
public class SearchUsersParams {
    public String search_term;

    public Integer limit;
}

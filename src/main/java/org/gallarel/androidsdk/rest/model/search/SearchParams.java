package org.gallarel.androidsdk.rest.model.search;

import java.util.Map;

/**
 * A search request (POST /search): the categories to search, by name.
 */
public class SearchParams {
    public Map<String, SearchRoomEventCategoryParams> search_categories;
}

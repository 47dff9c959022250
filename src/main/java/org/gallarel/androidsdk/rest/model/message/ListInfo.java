package org.gallarel.androidsdk.rest.model.message;

import java.util.List;

/**
 * The rows of a table message, and the url of its footer link.
 */
public class ListInfo {
    public String url;

    public List<List<ListItem>> list;
}

package org.gallarel.androidsdk.rest.model.message;

/**
 * The user of a contact card.
 */
public class BusinessCardInfo {
    public String user_id;

    public String user_name;

    public String avatar_url;
}

package org.gallarel.androidsdk.rest.model.message;

public class BusinessCardInfo {
    public String user_id;
    public String user_name;
}

package org.gallarel.androidsdk.rest.model.search;

import com.google.gson.annotations.SerializedName;

/**
 * The messages of a day: the day (yyyy-MM-dd), their number and the first of them.
 */
public class DailyMsgSearchResult {
    public String date;

    public int count;

    @SerializedName("first_event_id")
    public String firstEventId;
}

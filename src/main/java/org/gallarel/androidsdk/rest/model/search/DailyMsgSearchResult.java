package org.gallarel.androidsdk.rest.model.search;

public class DailyMsgSearchResult {
}

package org.gallarel.androidsdk.rest.model.bingrules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A push rule of the user: the actions taken on the events that it matches.
 */
public class BingRule {
    public static final String ACTION_DONT_NOTIFY = "dont_notify";

    @SerializedName("rule_id")
    public String ruleId;

    public boolean enabled = true;

    // "notify", "dont_notify", or a tweak object
    public List<Object> actions;

    /**
     * @return true when the rule silences the events that it matches
     */
    public boolean shouldNotNotify() {
        return enabled && actions != null && actions.contains(ACTION_DONT_NOTIFY);
    }
}

package org.gallarel.androidsdk.rest.model.bingrules;

import java.util.List;

/**
 * The push rules of a scope, by kind.
 */
public class PushRuleSet {
    public List<BingRule> override;
    public List<BingRule> room;
}

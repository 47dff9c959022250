package org.gallarel.androidsdk.rest.model.bingrules;

/**
 * The answer of GET /pushrules/.
 */
public class PushRulesResponse {
    public PushRuleSet global;
}

package org.gallarel.androidsdk.rest.model.bingrules;

public class BingRule {
}

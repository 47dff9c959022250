package org.gallarel.androidsdk.util;

public class BingRulesManager {
}

/*
 * Implements the SDK's Injection.Reporter by passing each callback's arguments unchanged to
 * StatisticsManager; FinoChatClient.init registers it as the reporter provider.
 */
package com.syvonix.finochat.sdk;

import com.syvonix.finochat.repository.statistics.StatisticsManager;

import org.gallarel.androidsdk.util.Injection;

class FinoChatReporter implements Injection.Reporter {

    final FinoChatClient client;

    FinoChatReporter(FinoChatClient client) {
        this.client = client;
    }

    @Override
    public void onApiInvoke(String path) {
        StatisticsManager.INSTANCE.onApiInvoke(path);
    }

    @Override
    public void onMessageReceive(boolean b, String s, String s1, String s2, String s3, long l, long l1, String s4) {
        StatisticsManager.INSTANCE.onMessageReceive(b,s,s1,s2,s3,l,l1,s4);
    }

}

/*
 * Starts an applet by id, alone, with extra key-value data, or with one "path?query" string.
 */
package com.syvonix.finochat.sdk;

import android.content.Context;

import com.alibaba.android.arouter.facade.template.IProvider;

import java.util.Map;

public interface IFinAppletManager extends IProvider {

    void startApp(Context context, String appId);

    void startApp(Context context, String appId, Map<String, String> extraData);

    /**
     * paramString is "path?query".
     */
    void startApp(Context context, String appId, String paramString);
}

package com.syvonix.finochat.finsdkcore.client;

import android.content.Context;

import com.syvonix.finochat.finsdkcore.model.FinoFeature;

import java.util.Map;

/**
 * The SDK licence: the app key check against the licence server and the features it grants.
 */
public interface IFinoLicenseService {

    /**
     * Asks the licence server whether keys (app_key, api_url) hold a licence; on success the
     * licence's features are kept.
     */
    boolean checkAppKey(Context context, Map<String, String> keys);

    boolean isLicensed();

    /**
     * The features of the checked licence, null before a successful check.
     */
    FinoFeature getFeature();

    String decodeKey(String s, int mode);

    String decodeKeyBySMx(String s, int mode);

    /**
     * The SDK's "key" and "secret".
     */
    Map<String, String> getSDKKey();

    Map<String, String> getSDKKeyBySMx();

    String messageDigest(String password);
}

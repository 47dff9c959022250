/*
 * Opens the system dialer with the given number filled in, and fails the callback when the number
 * is missing or empty.
 */
package com.syvonix.lib.applet.api.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

public class PhoneCallApi extends BaseApi {

    public PhoneCallApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"makePhoneCall"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        String phoneNumber = param.optString("phoneNumber");

        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent();
            // ACTION_DIAL only shows the dialer; the user still has to place the call.
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));

            getContext().startActivity(intent);
            // Success means the dialer was launched, not that a call was made.
            callback.onSuccess(null);
        } else {
            callback.onFail();
        }
    }
}

/*
 * Serves two calls: one writes plain text to the system clipboard, and the other reads the first
 * clipboard item back as text. Both report through the callback, and both fail when no clipboard
 * service is available.
 */
package com.syvonix.lib.applet.api.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipboardApi extends BaseApi {

    public ClipboardApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"setClipboardData", "getClipboardData"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard == null) {
            callback.onFail();
            return;
        }

        // An event name other than the two listed in apis() gets no callback at all.
        if ("setClipboardData".equals(event)) {
            String data = param.optString("data");
            writeClipboard(clipboard, data, callback);
        } else if ("getClipboardData".equals(event)) {
            readClipboard(clipboard, callback);
        }
    }

    private void writeClipboard(ClipboardManager clipboard, String data, ICallback callback) {
        if (data == null) {
            data = "";
        }

        // Replaces the whole primary clip with a single unlabeled text item.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, data));
        callback.onSuccess(null);
    }

    private void readClipboard(ClipboardManager clipboard, ICallback callback) {
        ClipData clip = clipboard.getPrimaryClip();
        CharSequence data = "";

        // An empty or missing clip yields an empty string rather than a failure.
        if (clip != null && clip.getItemCount() > 0) {
            // coerceToText turns non-text items, such as a URI or an intent, into a text form.
            data = clip.getItemAt(0).coerceToText(getContext());
        }

        JSONObject resObj = new JSONObject();
        try {
            // A JSON failure here is logged and reported through onFail.
            resObj.put("data", data);
            callback.onSuccess(resObj);
        } catch (JSONException e) {
            FinAppTrace.e("InnerApi", "getClipboardData assemble result exception!");
            callback.onFail();
        }
    }
}

package com.syvonix.lib.applet.api.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.syvonix.lib.applet.api.AppApiManager;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.utils.BitmapFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Base64ToTempFilePathApi extends BaseApi {
    private AppApiManager api;

    public Base64ToTempFilePathApi(Context context, AppApiManager api) {
        super(context);
        this.api = api;
    }

    @Override
    public String[] apis() {
        return new String[]{
                "base64ToTempFilePath",
        };
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        final String base64Data = param.optString("base64Data");
        final String userPath = this.api.getAppConfig().getUserDataPath(getContext());
        final String fileName = "tmp_" + md5Hex(base64Data) + ".png";
        File file = new File(userPath, fileName);
        byte[] decodedString = Base64.decode(base64Data, Base64.DEFAULT);
        try {
            // createNewFile leaves an existing file in place and the stream truncates it, so an
            // earlier file for the same payload is replaced.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(decodedString);
            fos.close();
            // Reading the file back checks that the bytes form a decodable image; empty or
            // non-image data gives null and fails here.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                callback.onFail();
                return;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width == 0 || height == 0) {
                callback.onFail();
                return;
            }

            // Crop to the requested region; defaults cover the rest of the image
            int x = Math.max(0, param.optInt("x", 0));
            int y = Math.max(0, param.optInt("y", 0));
            // With a 200x100 image, x=50 and no width given, w becomes 150 and h stays 100;
            // negative inputs clamp to 0, and a zero w or h skips the crop and keeps the whole
            // image.
            int w = Math.max(0, param.optInt("width", width - x));
            int h = Math.max(0, param.optInt("height", height - y));
            if (w > 0 && h > 0) {
                // createBitmap requires the region to lie inside the source: x + w at most width
                // and y + h at most height.
                bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
            }
            if (bitmap == null) {
                callback.onFail();
                return;
            }
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            if (width == 0 || height == 0) {
                callback.onFail();
                return;
            }

            // optInt defaults to 0, so scaling happens only when both sizes are positive; the
            // image is then stretched to exactly that size, without keeping its aspect ratio.
            int destWidth = Math.max(0, param.optInt("destWidth"));
            int destHeight = Math.max(0, param.optInt("destHeight"));
            if (destWidth > 0 && destHeight > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
            }
            // The result is written over the same file, so the returned path names the cropped and
            // scaled image.
            BitmapFileUtils.saveBitmap(file, bitmap, Bitmap.CompressFormat.PNG, 100);
            JSONObject ret = new JSONObject();
            ret.put("errMsg", "base64ToTempFilePath:ok");
            ret.put("tempFilePath", String.format("%s%s", "finfile://", fileName));
            callback.onSuccess(ret);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            callback.onFail();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 text; each byte is masked to 0–255
     * and zero-padded, so 0x0a gives "0a", not "a".
     */
    private String md5Hex(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] digestResult = digest.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digestResult.length * 2);
            for (byte b : digestResult) {
                int i = b & 0xff;
                if (i < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(i));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}

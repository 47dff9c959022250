package org.gallarel.androidsdk.data;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A media picked by the user (an intent result), to send or to import.
 */
public class RoomMediaMessage {
    private final Uri mUri;

    private String mMimeType;

    public RoomMediaMessage(Uri uri) {
        mUri = uri;
    }

    /**
     * @return the media of a picker result: its clip data items, or else its data uri
     */
    public static List<RoomMediaMessage> listRoomMediaMessages(Intent intent) {
        List<RoomMediaMessage> list = new ArrayList<>();
        if (intent == null) {
            return list;
        }
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    list.add(new RoomMediaMessage(uri));
                }
            }
        } else if (intent.getData() != null) {
            list.add(new RoomMediaMessage(intent.getData()));
        }
        return list;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getMimeType(Context context) {
        if (mMimeType == null && mUri != null) {
            mMimeType = context.getContentResolver().getType(mUri);
        }
        return mMimeType;
    }
}

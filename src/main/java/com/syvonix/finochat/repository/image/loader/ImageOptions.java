package com.syvonix.finochat.repository.image.loader;

import com.syvonix.finochat.repository.Preferences;
import com.syvonix.finochat.sdkcommon.R;

import j.e.a.q.h_2;
import j.e.a.r.c;

/**
 * Option sets shared by every image load, built once when the class loads. The fields are public
 * static and not final, so any caller can replace them.
 */
public class ImageOptions {

    public static h_2 userAvatarOptions;
    public static h_2 userRoundAvatarOptions;
    public static h_2 roomAvatarOptions;
    public static h_2 roomRoundAvatarOptions;

    public static h_2 chatMsgOptions;
    public static h_2 chatPreviewOptions;

    public static h_2 urlThumbnailOptions;
    public static h_2 unJoinedChannelAvatarOptions;
    public static h_2 unJoinedChannelRoundAvatarOptions;

    static {
        // The login timestamp is read only here, at class load. A later login does not change
        // these two sets unless the fields are reassigned.
        h_2 userAvatar = (h_2) new h_2()
                .e(R.drawable.def_avatar)
                .b(R.drawable.def_avatar)
                .a(new c(Preferences.INSTANCE.getLoginTimestamp()));
        userAvatar.a();
        userAvatarOptions = userAvatar.b();

        userRoundAvatarOptions = h_2.I()
                .e(R.drawable.def_avatar)
                .b(R.drawable.def_avatar)
                .a(new c(Preferences.INSTANCE.getLoginTimestamp()));

        // Room sets use the group default drawable. User sets use def_avatar.
        roomAvatarOptions = new h_2()
                .e(R.drawable.sdk_group_ico_avatar_default)
                .b(R.drawable.sdk_group_ico_avatar_default)
                .b();

        h_2 roomRoundAvatar = (h_2) h_2.I()
                .e(R.drawable.sdk_group_ico_avatar_default)
                .b(R.drawable.sdk_group_ico_avatar_default);
        roomRoundAvatar.a();
        roomRoundAvatarOptions = roomRoundAvatar;

        h_2 chatMsg = (h_2) new h_2()
                .e(R.color.color_dadada)
                .b(R.drawable.loading_fail)
                .a(j.e.a.h_2.LOW)
                .b();
        chatMsg.a();
        chatMsgOptions = chatMsg;
        // Unlike the other sets, this one gets no call to e, only the loading_fail drawable.
        h_2 chatPreview = (h_2) new h_2()
                .a(50)
                .b(R.drawable.loading_fail);
        chatPreview.a();
        chatPreviewOptions = chatPreview;

        urlThumbnailOptions = new h_2()
                .e(R.drawable.def_url_image)
                .b(R.drawable.def_url_image);

        unJoinedChannelAvatarOptions = new h_2()
                .e(R.drawable.fc_default_channel_avatar)
                .b(R.drawable.fc_default_channel_avatar);
        unJoinedChannelRoundAvatarOptions = h_2.I()
                .e(R.drawable.fc_default_channel_avatar)
                .b(R.drawable.fc_default_channel_avatar);
    }
}

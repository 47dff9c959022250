/*
 * Builds the shared Glide RequestOptions sets that the image loaders apply to user avatars, room
 * avatars, chat message images, chat previews, URL thumbnails and unjoined channel avatars, all in
 * one static initializer. User, room and unjoined channel images each get a square and a
 * circle-cropped set. Each set names an error drawable for its kind of image. Loaders read these
 * public static fields directly and either apply them unchanged or derive a variant by calling
 * override() or signature() on them.
 */
package com.syvonix.finochat.repository.image.loader;

import com.syvonix.finochat.repository.Preferences;
import com.syvonix.finochat.sdkcommon.R;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

public class ImageOptions {

    public static RequestOptions userAvatarOptions;
    public static RequestOptions userRoundAvatarOptions;
    public static RequestOptions roomAvatarOptions;
    public static RequestOptions roomRoundAvatarOptions;

    public static RequestOptions chatMsgOptions;
    public static RequestOptions chatPreviewOptions;

    public static RequestOptions urlThumbnailOptions;
    public static RequestOptions unJoinedChannelAvatarOptions;
    public static RequestOptions unJoinedChannelRoundAvatarOptions;

    static {
        // The signature puts the login timestamp into the cache key. The timestamp is read once,
        // when this class initializes, so avatars cached under an earlier timestamp are not
        // reused.
        RequestOptions userAvatar = new RequestOptions()
                .placeholder(R.drawable.def_avatar)
                .error(R.drawable.def_avatar)
                .signature(new ObjectKey(Preferences.INSTANCE.getLoginTimestamp()));
        // autoClone() makes later modifications return a copy, so centerCrop() below yields a new
        // options object and leaves userAvatar itself unchanged.
        userAvatar.autoClone();
        userAvatarOptions = userAvatar.centerCrop();

        userRoundAvatarOptions = RequestOptions.circleCropTransform()
                .placeholder(R.drawable.def_avatar)
                .error(R.drawable.def_avatar)
                .signature(new ObjectKey(Preferences.INSTANCE.getLoginTimestamp()));

        // Room sets carry no signature, so their cache entries do not vary with the login
        // timestamp.
        roomAvatarOptions = new RequestOptions()
                .placeholder(R.drawable.sdk_group_ico_avatar_default)
                .error(R.drawable.sdk_group_ico_avatar_default)
                .centerCrop();

        RequestOptions roomRoundAvatar = RequestOptions.circleCropTransform()
                .placeholder(R.drawable.sdk_group_ico_avatar_default)
                .error(R.drawable.sdk_group_ico_avatar_default);
        roomRoundAvatar.autoClone();
        roomRoundAvatarOptions = roomRoundAvatar;

        // Low priority lets other requests go ahead of chat message images, and the placeholder is
        // a color resource rather than a drawable.
        RequestOptions chatMsg = new RequestOptions()
                .placeholder(R.color.color_dadada)
                .error(R.drawable.loading_fail)
                .priority(Priority.LOW)
                .centerCrop();
        chatMsg.autoClone();
        chatMsgOptions = chatMsg;
        // Unlike the other sets, this one gets no placeholder, only the loading_fail drawable.
        RequestOptions chatPreview = new RequestOptions()
                .override(50)
                .error(R.drawable.loading_fail);
        // override(50) fixes the decode size at 50 by 50 pixels; ChatImagesLoader replaces it when
        // a thumbnail URL is given.
        chatPreview.autoClone();
        chatPreviewOptions = chatPreview;

        urlThumbnailOptions = new RequestOptions()
                .placeholder(R.drawable.def_url_image)
                .error(R.drawable.def_url_image);

        unJoinedChannelAvatarOptions = new RequestOptions()
                .placeholder(R.drawable.fc_default_channel_avatar)
                .error(R.drawable.fc_default_channel_avatar);
        unJoinedChannelRoundAvatarOptions = RequestOptions.circleCropTransform()
                .placeholder(R.drawable.fc_default_channel_avatar)
                .error(R.drawable.fc_default_channel_avatar);
    }
}

package com.syvonix.finochat.repository.image.loader.implement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.syvonix.finochat.repository.image.loader.ImageOptions;
import com.syvonix.finochat.repository.image.loader.interfaces.IUserAvatarLoader;
import com.syvonix.finochat.sdk.FinoChatOption;
import com.syvonix.finochat.sdkcommon.R;
import com.syvonix.finochat.services.ServiceFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.model.User;
import org.gallarel.androidsdk.rest.model.login.Credentials;

public class UserAvatarLoader implements IUserAvatarLoader {

    /**
     * Profiles endpoint prefix; getUrl appends the user id and the avatar query to it.
     */
    private static String BASE_URL;

    static {
        reset();
    }

    /**
     * Strips one trailing slash from the API URL, then appends the API prefix, "platform/apps/",
     * the app type and "/profiles/". For example, API URL "X/", prefix "P" and app type "T" give
     * "XPplatform/apps/T/profiles/". BASE_URL reflects the options as of the last call, and the
     * static block makes the first call at class load.
     */
    public static void reset() {
        FinoChatOption option = ServiceFactory.getInstance().getOptions();
        String url = option.getApiURL();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        BASE_URL = url + option.getApiPrefix()
                + "platform/apps/" + option.getAppType() + "/profiles/";
    }

    @Override
    public String getUrl(String userId) {
        // Format 2 falls to the default case, the 800 by 800 avatar.
        return getUrl(userId, 2);
    }

    public MXSession getSession() {
        return ServiceFactory.getInstance().getSessionManager().getCurrentSession();
    }

    @Override
    public String getUrl(String userId, int format) {
        // The session must be non-null here, because it is dereferenced right away.
        final MXSession session = getSession();
        User user = session.getDataHandler().getStore().getUser(userId);
        if (user != null && !TextUtils.isEmpty(user.avatar_url) && user.avatar_url.startsWith("mxc://")) {
            return session.getMediasCache().downloadableUrl(user.avatar_url, -1, -1);
        } else {
            Credentials credentials = session.getCredentials();
            // The query starts with '&' because it follows the width, height and method
            // parameters. For example, format 0 with user id u1 gives BASE_URL +
            // "u1/avatar?width=100&height=100&method=scale&access_token=...&jwt=...". Format 1
            // asks for 300 by 300, and any other value asks for 800 by 800.
            String query = "&access_token=" + credentials.accessToken
                    + "&jwt=" + credentials.authorization;
            switch (format) {
                case 0:
                    return BASE_URL + userId + "/avatar?width=100&height=100&method=scale" + query;
                case 1:
                    return BASE_URL + userId + "/avatar?width=300&height=300&method=scale" + query;
                default:
                    return BASE_URL + userId + "/avatar?width=800&height=800&method=scale" + query;
            }
        }
    }

    @Override
    public void loadByUserId(Context context, String userId, ImageView imageView,
                             boolean isRound) {
        if (!isValidContext(imageView.getContext())) {
            return;
        }
        final MXSession session = getSession();
        if (session == null) {
            return;
        }
        User user = session.getDataHandler().getStore().getUser(userId);
        RequestOptions options;
        if (isRound) {
            // With a non-empty avatar_url, the options carry that URL through signature(). Otherwise the
            // shared set built with the login timestamp is used as is.
            if (user != null && !TextUtils.isEmpty(user.avatar_url)) {
                // autoClone() on the shared set makes signature() return a copy, so the per-user
                // key does not stay on the set that other loads use.
                ImageOptions.userRoundAvatarOptions.autoClone();
                options = ImageOptions.userRoundAvatarOptions
                        .signature(new com.bumptech.glide.signature.ObjectKey(user.avatar_url));
            } else {
                options = ImageOptions.userRoundAvatarOptions;
            }
        } else {
            if (user != null && !TextUtils.isEmpty(user.avatar_url)) {
                ImageOptions.userAvatarOptions.autoClone();
                options = ImageOptions.userAvatarOptions.signature(new com.bumptech.glide.signature.ObjectKey(user.avatar_url));
            } else {
                options = ImageOptions.userAvatarOptions;
            }
        }
        // The URL is always the format 2 one whatever isRound is; only the options differ.
        String url = getUrl(userId, 2);
        Glide.with(imageView.getContext()).load(url)
                .apply(options)
                .into(imageView);
    }

    @Override
    public void loadByUrl(Context context, String userId, String url, ImageView view) {
        final MXSession session = getSession();
        if (session == null) {
            return;
        }
        User user = session.getDataHandler().getStore().getUser(userId);
        // The key choice matches the square branch of loadByUserId, but the image comes from the
        // given url rather than from getUrl.
        RequestOptions options = (user != null && !TextUtils.isEmpty(user.avatar_url)) ?
                ImageOptions.userAvatarOptions.signature(new com.bumptech.glide.signature.ObjectKey(user.avatar_url))
                : ImageOptions.userAvatarOptions;

        Glide.with(view.getContext()).load(url)
                .apply(options)
                .into(view);

    }

    @Override
    public <T> void loadObject(Context context, T model, ImageView view, boolean isRound) {
        if (!isValidContext(view.getContext())) {
            return;
        }

        // Objects and files use the room sets, so loads that have not finished or have failed show
        // the group default icon.
        RequestOptions options = isRound ? ImageOptions.roomRoundAvatarOptions : ImageOptions.roomAvatarOptions;

        Glide.with(view.getContext()).load(model)
                .apply(options)
                .into(view);
    }

    @Override
    public boolean isValidContext(Context context) {
        // A destroyed Activity or a null context is rejected, and any other context passes.
        // Stopping here keeps Glide.with from being called on a destroyed Activity, which Glide
        // refuses.
        if (context instanceof Activity) {
            if (((Activity) context).isDestroyed()) {
                return false;
            }
        } else if (context == null) {
            return false;
        }
        return true;
    }

    @Override
    public void loadFile(Context context, File file, ImageView view, boolean isRound) {
        if (!isValidContext(view.getContext())) {
            return;
        }

        RequestOptions options = isRound ? ImageOptions.roomRoundAvatarOptions : ImageOptions.roomAvatarOptions;

        Glide.with(view.getContext()).load(file)
                .apply(options)
                .into(view);
    }

    @Override
    public void loadByUserId(Context context, String userId, ImageView imageView) {
        loadByUserId(context, userId, imageView, false);
    }

    @Override
    public Bitmap getBitmapSync(Context context, String url, int size) throws ExecutionException, InterruptedException {
        if (!isValidContext(context)) {
            return null;
        }

        // get() blocks the calling thread until a size-by-size bitmap is ready, and a failed load
        // surfaces as ExecutionException. No options are applied, so there is no placeholder or
        // error fallback.
        RequestBuilder<Bitmap> bitmapRequestBuilder = Glide.with(context).asBitmap();
        bitmapRequestBuilder.load(url);

        return bitmapRequestBuilder.submit(size, size).get();
    }

    @Override
    public void loadByUrl(Context context, String url, ImageView imageView) {
        if (!isValidContext(imageView.getContext())) {
            return;
        }

        Glide.with(imageView.getContext()).load(url)
            .apply(ImageOptions.userAvatarOptions)
            .into(imageView);
    }

    @Override
    public Bitmap getUserBitmap(Context context, String userId, int size, boolean round) throws ExecutionException, InterruptedException {
        final MXSession session = getSession();
        if (!isValidContext(context) || session == null) {
            return null;
        }

        User user = session.getDataHandler().getStore().getUser(userId);
        // The round or square set is chosen first, and then keyed by avatar_url when one is
        // stored.
        BaseRequestOptions baseRequestOption = round ? (user != null && !TextUtils.isEmpty(user.avatar_url)) ?
                ImageOptions.userRoundAvatarOptions.signature(new com.bumptech.glide.signature.ObjectKey(user.avatar_url))
                : ImageOptions.userRoundAvatarOptions
                : user != null && !TextUtils.isEmpty(user.avatar_url) ?
                ImageOptions.userAvatarOptions.signature(new com.bumptech.glide.signature.ObjectKey(user.avatar_url))
                : ImageOptions.userAvatarOptions;

        // def_avatar is handed to the options through error() on top of the chosen set.
        Drawable defaultAvatar = ContextCompat.getDrawable(context, R.drawable.def_avatar);
        RequestBuilder<Bitmap> bitmapRequestBuilder = Glide.with(context).asBitmap();
        // getUrl(userId) gives the 800 by 800 form, which Glide then decodes at size by size.
        bitmapRequestBuilder.load(getUrl(userId));

        // The cast is needed because the raw BaseRequestOptions type makes the chained calls
        // return raw types.
        return (Bitmap) bitmapRequestBuilder.apply(baseRequestOption.error(defaultAvatar)).submit(size, size).get();
    }
}

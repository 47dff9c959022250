package org.gallarel.androidsdk.util;

import android.net.Uri;

import org.gallarel.androidsdk.HomeServerConnectionConfig;

/**
 * Turns mxc:// content URIs into the homeserver's download and thumbnail URLs.
 */
public class ContentManager {
    public static final String MATRIX_CONTENT_URI_SCHEME = "mxc://";

    public static final String METHOD_CROP = "crop";
    public static final String METHOD_SCALE = "scale";

    private static final String URI_PREFIX_CONTENT_API = "/_matrix/media/r0/";

    private final HomeServerConnectionConfig mHsConfig;

    public ContentManager(HomeServerConnectionConfig hsConfig) {
        mHsConfig = hsConfig;
    }

    private String getBaseUrl() {
        String base = mHsConfig.getHomeserverUri().toString();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * @return the upload URL of the media repository
     */
    public String getUploadUrl() {
        return getBaseUrl() + URI_PREFIX_CONTENT_API + "upload";
    }

    /**
     * @return the download URL of a content URI; other URLs are returned as they are
     */
    public String getDownloadableUrl(String contentUrl, boolean isEncrypted) {
        return getDownloadableUrl(contentUrl, isEncrypted, false);
    }

    /**
     * @param thumbnail true for the server's default thumbnail of the media
     */
    public String getDownloadableUrl(String contentUrl, boolean isEncrypted, boolean thumbnail) {
        if (contentUrl == null || !contentUrl.startsWith(MATRIX_CONTENT_URI_SCHEME)) {
            return contentUrl;
        }
        String mediaServerAndId = contentUrl.substring(MATRIX_CONTENT_URI_SCHEME.length());
        if (thumbnail && !isEncrypted) {
            return getBaseUrl() + URI_PREFIX_CONTENT_API + "thumbnail/" + mediaServerAndId + "?width=800&height=600&method=" + METHOD_SCALE;
        }
        return getBaseUrl() + URI_PREFIX_CONTENT_API + "download/" + mediaServerAndId;
    }

    /**
     * @return the thumbnail URL of a content URI at that size
     */
    public String getDownloadableThumbnailUrl(String contentUrl, int width, int height, String method) {
        if (contentUrl == null || !contentUrl.startsWith(MATRIX_CONTENT_URI_SCHEME)) {
            return contentUrl;
        }
        String mediaServerAndId = contentUrl.substring(MATRIX_CONTENT_URI_SCHEME.length());
        return getBaseUrl() + URI_PREFIX_CONTENT_API + "thumbnail/" + mediaServerAndId
                + "?width=" + width + "&height=" + height + "&method=" + Uri.encode(method);
    }

    public String getAccessToken() {
        return mHsConfig.getCredentials() == null ? null : mHsConfig.getCredentials().accessToken;
    }
}

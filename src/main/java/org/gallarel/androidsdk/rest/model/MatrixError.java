package org.gallarel.androidsdk.rest.model;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A Matrix error answer: {"errcode": "M_FORBIDDEN", "error": "..."}, with the HTTP status and
 * reason of the response that carried it.
 */
public class MatrixError {
    public static final String FORBIDDEN = "M_FORBIDDEN";

    // the error codes of the Matrix client-server API
    private static final Set<String> mSupportedErrorCodes = new HashSet<>(Arrays.asList(FORBIDDEN, "M_UNKNOWN",
            "M_UNKNOWN_TOKEN", "M_MISSING_TOKEN", "M_BAD_JSON", "M_NOT_JSON", "M_NOT_FOUND", "M_LIMIT_EXCEEDED",
            "M_USER_IN_USE", "M_ROOM_IN_USE", "M_BAD_PAGINATION", "M_UNAUTHORIZED", "M_TOO_LARGE"));

    public String errcode;
    public String error;

    // the HTTP status and reason of the response
    public Integer mStatus;
    public String mReason;

    // the raw body of the error response
    public String mErrorBodyAsString;

    public MatrixError() {
    }

    public MatrixError(String errcode, String error) {
        this.errcode = errcode;
        this.error = error;
    }

    /**
     * @return the error text for the user: the server's text, else the error code
     */
    public String getLocalizedMessage() {
        if (!TextUtils.isEmpty(error)) {
            return error;
        }
        if (!TextUtils.isEmpty(errcode)) {
            return errcode;
        }
        return "";
    }

    public String getMessage() {
        return getLocalizedMessage();
    }

    /**
     * @return true if the error code is one this SDK knows
     */
    public boolean isSupportedErrorCode() {
        return mSupportedErrorCodes.contains(errcode);
    }

}

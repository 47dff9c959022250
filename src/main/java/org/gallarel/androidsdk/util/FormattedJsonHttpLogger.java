/*
 * Implements OkHttp's HttpLoggingInterceptor.Logger, with a helper that writes multi-line text
 * through OkHttp's platform logger.
 */
package org.gallarel.androidsdk.util;

import okhttp3.internal.platform.Platform;
import okhttp3.logging.HttpLoggingInterceptor;

public class FormattedJsonHttpLogger implements HttpLoggingInterceptor.Logger {

    private static final String LOG_TAG = "FormattedJsonHttpLogger";

    private static final int INDENT_SPACE = 2;

    @Override
    public synchronized void log(String message) {
    }

    private void logJson(String jsonString) {
        // Log each line separately
        final String[] lines = jsonString.split("\n");
        for (final String line : lines) {
            // Each line is a separate log call at level 4, with no throwable.
            Platform.get().log(4, line, null);
        }
    }
}

package org.gallarel.androidsdk.util;

import o.n0.l.e_2;
import o.o0.a;

public class FormattedJsonHttpLogger implements a.b {

    private static final String LOG_TAG = "FormattedJsonHttpLogger";

    private static final int INDENT_SPACE = 2;

    @Override
    public synchronized void log(String message) {
    }

    private void logJson(String jsonString) {
        // Log each line separately
        final String[] lines = jsonString.split("\n");
        for (final String line : lines) {
            e_2.c().a(4, line, null);
        }
    }
}

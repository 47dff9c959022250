package com.syvonix.finochat.utils;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;

import java.security.SecureRandom;

public class Utils {

    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Whether the touch lies outside the view's area on screen (raw screen coordinates).
     */
    public static boolean isEventOutSideView(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x < location[0] || x > location[0] + view.getWidth()
                || y < location[1] || y > location[1] + view.getHeight();
    }

    /**
     * length random letters and digits, e.g. "a8Kx2Q" for 6.
     */
    public static String getRandomChar(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Keeps the input at most max characters long.
     */
    public static InputFilter getLengthFilter(int max) {
        return new InputFilter.LengthFilter(max);
    }

    /**
     * Drops line breaks from what is typed or pasted.
     */
    public static InputFilter getNewlineFilter() {
        return (source, start, end, dest, dstart, dend) -> {
            String text = source.subSequence(start, end).toString();
            if (text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
                // null keeps the input as it is
                return null;
            }
            return text.replace("\r", "").replace("\n", "");
        };
    }

    /**
     * The text with every occurrence of key (ignoring case) in the given colour.
     */
    public static CharSequence highLight(int color, String text, String key) {
        if (text == null) {
            return "";
        }
        SpannableString spannable = new SpannableString(text);
        if (key == null || key.isEmpty()) {
            return spannable;
        }
        int index = 0;
        while (index + key.length() <= text.length()) {
            if (text.regionMatches(true, index, key, 0, key.length())) {
                spannable.setSpan(new ForegroundColorSpan(color), index, index + key.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index += key.length();
            } else {
                index++;
            }
        }
        return spannable;
    }
}

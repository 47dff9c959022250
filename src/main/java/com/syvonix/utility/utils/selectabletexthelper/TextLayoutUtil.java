package com.syvonix.utility.utils.selectabletexthelper;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

public class TextLayoutUtil {

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The text offset nearest to the point (x, y) in the text view's own coordinates, or -1 before
     * the text is laid out.
     */
    public static int getPreciseOffset(TextView textView, int x, int y) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return -1;
        }
        int line = layout.getLineForVertical(y - textView.getTotalPaddingTop() + textView.getScrollY());
        return layout.getOffsetForHorizontal(line, x - textView.getTotalPaddingLeft() + textView.getScrollX());
    }
}

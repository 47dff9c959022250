// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.widget.EmoticonsIndicatorView), which no registry serves.
package sj.keyboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import sj.keyboard.data.PageSetEntity;

/**
 * One dot per page of the current set, the current page's dot dark; hidden for sets without indicator.
 */
public class EmoticonsIndicatorView extends LinearLayout {

    private static final int DOT_DP = 6;
    private static final int DOT_MARGIN_DP = 4;

    public EmoticonsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void playTo(int position, PageSetEntity pageSetEntity) {
        show(position, pageSetEntity);
    }

    public void playBy(int startPosition, int nextPosition, PageSetEntity pageSetEntity) {
        show(nextPosition, pageSetEntity);
    }

    private void show(int position, PageSetEntity pageSetEntity) {
        if (pageSetEntity == null || !pageSetEntity.isShowIndicator()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        float density = getResources().getDisplayMetrics().density;
        int dot = (int) (DOT_DP * density);
        int margin = (int) (DOT_MARGIN_DP * density);
        while (getChildCount() < pageSetEntity.getPageCount()) {
            View view = new View(getContext());
            LayoutParams params = new LayoutParams(dot, dot);
            params.setMargins(margin, 0, margin, 0);
            addView(view, params);
        }
        while (getChildCount() > pageSetEntity.getPageCount()) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(i == position ? Color.DKGRAY : Color.LTGRAY);
            getChildAt(i).setBackground(drawable);
        }
    }
}

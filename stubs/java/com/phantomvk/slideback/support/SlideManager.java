// Stand-in for phantomVK SlideBack 0.2.4 (com.phantomvk.slideback:slideback-support, served by no registry):
// SlideManager lets the user drag an activity's content from the left edge to the right to finish it.
// The activity turns translucent (Activity.setTranslucent, API 30+) once its enter animation is done, so the
// activity below shows through while dragging.
package com.phantomvk.slideback.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlideManager {

    private final Activity activity;
    private final Conductor conductor;
    private SlideLayout slideLayout;
    private boolean entered;

    public SlideManager(Activity activity) {
        this.activity = activity;
        this.conductor = activity instanceof Conductor ? (Conductor) activity : null;
    }

    private boolean isDisabled() {
        return conductor != null && conductor.slideBackDisable();
    }

    /**
     * Called from Activity.onContentChanged(): moves the decor view's content into a layout that follows the
     * drag, and gives it the window background so that the window itself can be transparent.
     */
    public void onContentChanged() {
        if (isDisabled() || slideLayout != null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        content.setBackground(a.getDrawable(0));
        a.recycle();
        decor.removeView(content);
        slideLayout = new SlideLayout(activity);
        slideLayout.addView(content);
        decor.addView(slideLayout);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Called from Activity.onEnterAnimationComplete(). */
    public void onEnterAnimationComplete() {
        entered = true;
        setTranslucent(true);
    }

    /**
     * Called from Activity.onPause(): the activity below need not draw while another one covers this one. A
     * finishing activity stays translucent, so the one below shows while this one leaves.
     */
    public void onPause() {
        if (!activity.isFinishing()) setTranslucent(false);
    }

    /** Called from Activity.onResume(). */
    public void onResume() {
        if (entered) setTranslucent(true);
    }

    private void setTranslucent(boolean translucent) {
        if (!isDisabled() && slideLayout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(translucent);
        }
    }

    private class SlideLayout extends FrameLayout {
        private final int edgeSize;
        private final int touchSlop;
        private float downX;
        private boolean dragging;

        SlideLayout(Activity activity) {
            super(activity);
            edgeSize = (int) (20 * getResources().getDisplayMetrics().density);
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (downX <= edgeSize && ev.getX() - downX > touchSlop) dragging = true;
                    break;
            }
            return dragging || super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!dragging) {
                // Reached when no child took the touch that began at the edge.
                if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || ev.getX() - downX <= touchSlop) return downX <= edgeSize;
                dragging = true;
            }
            View content = getChildAt(0);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    content.setTranslationX(Math.max(0, ev.getX() - downX));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && content.getTranslationX() > getWidth() / 3f) {
                        content.animate().translationX(getWidth()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                activity.finish();
                                activity.overridePendingTransition(0, 0);
                            }
                        }).start();
                    } else {
                        content.animate().translationX(0).setListener(null).start();
                    }
                    break;
            }
            return true;
        }
    }

    public interface Conductor {
        /** Returns true to turn sliding back off for the activity. */
        boolean slideBackDisable();
    }
}

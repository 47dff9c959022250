// Stand-in for bakumon StatusLayoutManager 1.0.4 (me.bakumon.statuslayoutmanager:library, served by no registry):
// shows a loading or empty layout in place of a content view, at its index and with its layout params in the
// content view's parent, and puts the content view back on showSuccessLayout().
package me.bakumon.statuslayoutmanager.library;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class StatusLayoutManager {

    private final View contentLayout;
    private final int emptyLayoutId;
    private View emptyLayout;
    private View loadingLayout;
    private final int defaultLayoutsBackgroundColor;
    private View currentLayout;

    private StatusLayoutManager(Builder builder) {
        contentLayout = builder.contentLayout;
        emptyLayoutId = builder.emptyLayoutId;
        emptyLayout = builder.emptyLayout;
        defaultLayoutsBackgroundColor = builder.defaultLayoutsBackgroundColor;
        currentLayout = contentLayout;
    }

    public View getEmptyLayout() {
        if (emptyLayout == null) {
            emptyLayout = emptyLayoutId != 0
                    ? LayoutInflater.from(contentLayout.getContext()).inflate(emptyLayoutId, null)
                    : defaultLayout(new FrameLayout(contentLayout.getContext()));
        }
        return emptyLayout;
    }

    public void showLoadingLayout() {
        if (loadingLayout == null) {
            FrameLayout layout = new FrameLayout(contentLayout.getContext());
            layout.addView(new ProgressBar(contentLayout.getContext()),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadingLayout = defaultLayout(layout);
        }
        replaceLayout(loadingLayout);
    }

    public void showEmptyLayout() {
        replaceLayout(getEmptyLayout());
    }

    public void showSuccessLayout() {
        replaceLayout(contentLayout);
    }

    private View defaultLayout(View layout) {
        layout.setBackgroundColor(defaultLayoutsBackgroundColor);
        return layout;
    }

    private void replaceLayout(View layout) {
        ViewGroup parent = (ViewGroup) currentLayout.getParent();
        if (layout == currentLayout || parent == null) return;
        int index = parent.indexOfChild(currentLayout);
        ViewGroup.LayoutParams params = currentLayout.getLayoutParams();
        parent.removeViewAt(index);
        if (layout.getParent() != null) ((ViewGroup) layout.getParent()).removeView(layout);
        parent.addView(layout, index, params);
        currentLayout = layout;
    }

    public static final class Builder {
        private final View contentLayout;
        private int emptyLayoutId;
        private View emptyLayout;
        private int defaultLayoutsBackgroundColor = Color.TRANSPARENT;

        public Builder(View contentLayout) {
            this.contentLayout = contentLayout;
        }

        /** The background colour of the default layouts only, not of a layout given to the builder. */
        public Builder setDefaultLayoutsBackgroundColor(int color) {
            defaultLayoutsBackgroundColor = color;
            return this;
        }

        public Builder setEmptyLayout(int emptyLayoutId) {
            this.emptyLayoutId = emptyLayoutId;
            return this;
        }

        public Builder setEmptyLayout(View emptyLayout) {
            this.emptyLayout = emptyLayout;
            return this;
        }

        public StatusLayoutManager build() {
            return new StatusLayoutManager(this);
        }
    }
}

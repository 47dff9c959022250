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

    private final View mContentLayout;
    private final int mEmptyLayoutId;
    private View mEmptyLayout;
    private View mLoadingLayout;
    private final int mDefaultLayoutsBackgroundColor;
    private View mCurrentLayout;

    private StatusLayoutManager(Builder builder) {
        mContentLayout = builder.mContentLayout;
        mEmptyLayoutId = builder.mEmptyLayoutId;
        mEmptyLayout = builder.mEmptyLayout;
        mDefaultLayoutsBackgroundColor = builder.mDefaultLayoutsBackgroundColor;
        mCurrentLayout = mContentLayout;
    }

    public View getEmptyLayout() {
        // A missing empty layout is a blank FrameLayout in the default background colour, whereas
        // the library's own default empty layout shows a picture with a line of text.
        if (mEmptyLayout == null) {
            mEmptyLayout = mEmptyLayoutId != 0
                    ? LayoutInflater.from(mContentLayout.getContext()).inflate(mEmptyLayoutId, null)
                    : defaultLayout(new FrameLayout(mContentLayout.getContext()));
        }
        return mEmptyLayout;
    }

    public void showLoadingLayout() {
        if (mLoadingLayout == null) {
            FrameLayout layout = new FrameLayout(mContentLayout.getContext());
            layout.addView(new ProgressBar(mContentLayout.getContext()),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            mLoadingLayout = defaultLayout(layout);
        }
        replaceLayout(mLoadingLayout);
    }

    public void showEmptyLayout() {
        replaceLayout(getEmptyLayout());
    }

    public void showSuccessLayout() {
        replaceLayout(mContentLayout);
    }

    private View defaultLayout(View layout) {
        layout.setBackgroundColor(mDefaultLayoutsBackgroundColor);
        return layout;
    }

    private void replaceLayout(View layout) {
        ViewGroup parent = (ViewGroup) mCurrentLayout.getParent();
        if (layout == mCurrentLayout || parent == null) return;
        int index = parent.indexOfChild(mCurrentLayout);
        ViewGroup.LayoutParams params = mCurrentLayout.getLayoutParams();
        parent.removeViewAt(index);
        if (layout.getParent() != null) ((ViewGroup) layout.getParent()).removeView(layout);
        parent.addView(layout, index, params);
        mCurrentLayout = layout;
    }

    public static final class Builder {
        private final View mContentLayout;
        private int mEmptyLayoutId;
        private View mEmptyLayout;
        private int mDefaultLayoutsBackgroundColor = Color.TRANSPARENT;

        public Builder(View contentLayout) {
            mContentLayout = contentLayout;
        }

        /** The background colour of the default layouts only, not of a layout given to the builder. */
        public Builder setDefaultLayoutsBackgroundColor(int color) {
            mDefaultLayoutsBackgroundColor = color;
            return this;
        }

        public Builder setEmptyLayout(int emptyLayoutId) {
            mEmptyLayoutId = emptyLayoutId;
            return this;
        }

        public Builder setEmptyLayout(View emptyLayout) {
            mEmptyLayout = emptyLayout;
            return this;
        }

        public StatusLayoutManager build() {
            return new StatusLayoutManager(this);
        }
    }
}

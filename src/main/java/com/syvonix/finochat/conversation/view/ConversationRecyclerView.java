/*
 * A vertical list whose layout manager can turn off vertical scrolling, swallows exceptions thrown
 * while laying out children, and smooth-scrolls at a fixed speed. setAdapter installs a new
 * ScrollStateLinearLayoutManager and removes the item animator. setScrollEnabled does nothing
 * until setAdapter has run at least once.
 */
package com.syvonix.finochat.conversation.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ConversationRecyclerView extends RecyclerView {
    private ScrollStateLinearLayoutManager mLayoutManager;

    public ConversationRecyclerView(Context context) {
        super(context);
    }

    public ConversationRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Each call replaces the layout manager, so a scroll-disabled state set earlier goes back
        // to enabled.
        mLayoutManager = new ScrollStateLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        setLayoutManager(mLayoutManager);
        setItemAnimator(null);
        super.setAdapter(adapter);
    }

    public void setScrollEnabled(boolean enable) {
        if (mLayoutManager != null) {
            mLayoutManager.setScrollEnabled(enable);
        }
    }

    public class ScrollStateLinearLayoutManager extends LinearLayoutManager {
        private boolean isScrollEnabled = true;
        private float density;

        ScrollStateLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            density = 0.1f * context.getResources().getDisplayMetrics().density; //设置smoothScrollToPosition的滑动速度
        }

        void setScrollEnabled(boolean enabled) {
            isScrollEnabled = enabled;
        }

        @Override
        public boolean canScrollVertically() {
            // Returns false while disabled, so the list reports that it cannot scroll vertically
            // whatever the superclass would say.
            return isScrollEnabled && super.canScrollVertically();
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // 捕获布局时抛出的异常
            try {
                // On failure the stack trace is printed and the layout pass ends without
                // rethrowing.
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller smoothScroller = new androidx.recyclerview.widget.LinearSmoothScroller(recyclerView.getContext()) {

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // The density field is 0.1 times the display density, so this gives 0.1 ms per
                    // pixel when both densities match. For example, 0.3 / 3 = 0.1, so 1000 px
                    // takes about 100 ms.
                    return ScrollStateLinearLayoutManager.this.density / displayMetrics.density; //返回滑动一个pixel需要多少毫秒
                }

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // Uses the layout manager to compute the scroll direction toward the target.
                    return ScrollStateLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }
            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }
}

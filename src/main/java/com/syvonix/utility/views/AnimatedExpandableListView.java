/*
 * The *WithAnimation methods record a GroupInfo in the adapter for the group being opened or
 * closed. While that GroupInfo exists, the adapter reports a single child of its own view type for
 * the group. That child is a DummyView holding all of the real rows, measured and laid out outside
 * the list, and a ValueAnimator moves its layout height between 0 and their total while its
 * drawing is clipped to that height. When the animator ends, the GroupInfo is removed and the
 * group is either collapsed or refreshed, so the real rows come back. setAdapter links the adapter
 * back to this list so the end of a collapse can close the group.
 */
package com.syvonix.utility.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups can open and close with their rows sliding in and out. Its
 * adapter extends AnimatedExpandableListAdapter and gives its rows through getRealChildView and
 * getRealChildrenCount. While a group animates, its rows are drawn by one growing or shrinking row.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * This is the duration, in milliseconds, of each open or close animation.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * This stays null unless the adapter is an AnimatedExpandableListAdapter; the WithAnimation
     * methods then only open or close the group.
     */
    private AnimatedExpandableListAdapter mAdapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AnimatedExpandableListAdapter) {
            mAdapter = (AnimatedExpandableListAdapter) adapter;
            // With this back link, the adapter can close the group once its shrink animation ends.
            mAdapter.mListView = this;
        }
    }

    /**
     * Opens the group, its rows sliding in below it; a group whose header is off screen opens at
     * once.
     */
    public boolean expandGroupWithAnimation(int groupPosition) {
        // The animation is recorded before expandGroup, so when the list asks for the group's
        // children it gets the single animating row. Groups with no rows skip the animation, since
        // there would be nothing to draw.
        if (mAdapter != null && !isGroupExpanded(groupPosition) && isGroupHeaderVisible(groupPosition)
                && mAdapter.getRealChildrenCount(groupPosition) > 0) {
            mAdapter.startAnimation(groupPosition, true);
        }
        return expandGroup(groupPosition);
    }

    /**
     * Closes the group, its rows sliding away under it; a group whose header is off screen closes at
     * once.
     */
    public boolean collapseGroupWithAnimation(int groupPosition) {
        if (mAdapter == null || !isGroupExpanded(groupPosition) || !isGroupHeaderVisible(groupPosition)
                || mAdapter.getRealChildrenCount(groupPosition) == 0) {
            return collapseGroup(groupPosition);
        }
        // The group's GroupInfo now makes it report one shrinking row in place of its real rows.
        mAdapter.startAnimation(groupPosition, false);
        // The group stays open until the animation ends, its rows swapped for the shrinking one.
        mAdapter.notifyDataSetChanged();
        return true;
    }

    private boolean isGroupHeaderVisible(int groupPosition) {
        // The group's packed position is turned into its row in the flat list, which is then
        // checked against the rows on screen.
        int flatPosition = getFlatListPosition(getPackedPositionForGroup(groupPosition));
        return flatPosition >= getFirstVisiblePosition() && flatPosition <= getLastVisiblePosition();
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * These are two view types, so the list recycles real rows and animating rows separately;
         * getChildTypeCount returns 2 to match.
         */
        private static final int CHILD_TYPE_REAL = 0;
        private static final int CHILD_TYPE_ANIMATING = 1;

        /**
         * The key is the group position. An entry is present only while that group animates, and
         * it switches the group's children to the animating row.
         */
        private final SparseArray<GroupInfo> mGroupInfos = new SparseArray<>();
        private AnimatedExpandableListView mListView;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * This replaces any earlier entry for the group. An animator for the replaced entry then
         * finds it stale when it ends and does nothing.
         */
        private void startAnimation(int groupPosition, boolean expanding) {
            GroupInfo info = new GroupInfo();
            info.expanding = expanding;
            mGroupInfos.put(groupPosition, info);
        }

        private void stopAnimation(int groupPosition) {
            mGroupInfos.remove(groupPosition);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // An animating group shows one row, which draws all of its rows.
            return mGroupInfos.get(groupPosition) != null ? 1 : getRealChildrenCount(groupPosition);
        }

        @Override
        public final int getChildTypeCount() {
            return 2;
        }

        @Override
        public final int getChildType(int groupPosition, int childPosition) {
            return mGroupInfos.get(groupPosition) != null ? CHILD_TYPE_ANIMATING : CHILD_TYPE_REAL;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            GroupInfo info = mGroupInfos.get(groupPosition);
            if (info == null) {
                return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            }
            // The animating row is built once per animation. Later calls reuse it and give it
            // params carrying the current animated height, so a relayout keeps that height.
            if (info.dummyView == null) {
                info.dummyView = createDummyView(groupPosition, info, parent);
            }
            info.dummyView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, info.height));
            return info.dummyView;
        }

        /**
         * Lays out all of the group's rows into one view and starts its height on the way between
         * 0 and theirs.
         */
        private DummyView createDummyView(final int groupPosition, final GroupInfo info, ViewGroup parent) {
            final DummyView dummyView = new DummyView(parent.getContext());
            int width = parent.getWidth();
            int totalHeight = 0;
            int count = getRealChildrenCount(groupPosition);
            for (int i = 0; i < count; i++) {
                // A null convertView makes every row freshly created; the last row gets
                // isLastChild true.
                View child = getRealChildView(groupPosition, i, i == count - 1, null, parent);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // Rows with a fixed positive height are measured at that exact height; all others
                // are measured UNSPECIFIED, at their natural height.
                int heightSpec = lp != null && lp.height > 0
                        ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
                child.layout(0, 0, width, child.getMeasuredHeight());
                dummyView.addRow(child);
                totalHeight += child.getMeasuredHeight();
            }

            // For example, three rows of 50 px total 150: opening animates 0 to 150, and closing
            // animates 150 to 0.
            int from = info.expanding ? 0 : totalHeight;
            int to = info.expanding ? totalHeight : 0;
            info.height = from;
            ValueAnimator animator = ValueAnimator.ofInt(from, to);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(animation -> {
                info.height = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = dummyView.getLayoutParams();
                // Params are null until the list has taken the row; getChildView then supplies
                // params carrying info.height.
                if (params != null) {
                    params.height = info.height;
                    dummyView.requestLayout();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // If the group has started a newer animation, this ending one is stale and
                    // leaves that animation alone.
                    if (mGroupInfos.get(groupPosition) != info) {
                        return;
                    }
                    stopAnimation(groupPosition);
                    // The entry is removed first, so the real rows are counted again. A close then
                    // finishes by collapsing the group, and an open refreshes the list so the real
                    // rows replace the animating one.
                    if (!info.expanding && mListView != null) {
                        mListView.collapseGroup(groupPosition);
                    } else {
                        notifyDataSetChanged();
                    }
                }
            });
            // The animator is posted, so it starts only after the row has been handed to the list.
            dummyView.post(animator::start);
            return dummyView;
        }
    }

    /**
     * This is the state of one animating group, from startAnimation until its animator ends.
     */
    private static class GroupInfo {
        boolean expanding;
        // the animating row's current height
        int height;
        DummyView dummyView;
    }

    /**
     * The row of an animating group: draws the group's rows one under another, cut at its height.
     */
    private static class DummyView extends View {

        /**
         * Each row was laid out at (0, 0) at the list's width; onDraw stacks them by moving down
         * by each row's height in turn.
         */
        private final List<View> mRows = new ArrayList<>();

        DummyView(Context context) {
            super(context);
        }

        void addRow(View row) {
            mRows.add(row);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Clipping at the row's current height shows only the part reached so far. For
            // example, a height of 60 over rows of 50 px shows the first row and 10 px of the
            // second.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            for (View row : mRows) {
                row.draw(canvas);
                canvas.translate(0, row.getHeight());
            }
            canvas.restore();
        }
    }
}

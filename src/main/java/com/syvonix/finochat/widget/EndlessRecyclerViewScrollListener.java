package com.syvonix.finochat.widget;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Asks for the next page when the list is scrolled to within visibleThreshold rows of its end.
 * Pages count from 0 (the first, loaded by the caller); the first request is for page 1.
 */
public class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount, RecyclerView view);
    }

    private static final int STARTING_PAGE_INDEX = 0;

    private final RecyclerView.LayoutManager mLayoutManager;
    private final OnLoadMoreListener mListener;
    private final int mVisibleThreshold;
    private int mCurrentPage = STARTING_PAGE_INDEX;
    // the item count when the last page was asked for
    private int mPreviousTotalItemCount = 0;
    // true from a request until its items arrive
    private boolean mLoading = true;
    private boolean mHasMoreData = true;
    private boolean mEnabled = true;

    public EndlessRecyclerViewScrollListener(RecyclerView.LayoutManager layoutManager, OnLoadMoreListener listener) {
        this(layoutManager, listener, 5);
    }

    public EndlessRecyclerViewScrollListener(RecyclerView.LayoutManager layoutManager, OnLoadMoreListener listener,
                                             int visibleThreshold) {
        mLayoutManager = layoutManager;
        mListener = listener;
        // A grid's threshold counts rows, so it is taken once per column.
        if (layoutManager instanceof GridLayoutManager) {
            visibleThreshold *= ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            visibleThreshold *= ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        mVisibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (!mEnabled || !mHasMoreData) {
            return;
        }
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItemPosition = getLastVisibleItemPosition();

        // The list shrank (it was reloaded): start over.
        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = STARTING_PAGE_INDEX;
            mPreviousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                mLoading = true;
            }
        }
        // The requested items have arrived.
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }
        if (!mLoading && lastVisibleItemPosition + mVisibleThreshold > totalItemCount) {
            mCurrentPage++;
            mLoading = true;
            mListener.onLoadMore(mCurrentPage, totalItemCount, view);
        }
    }

    private int getLastVisibleItemPosition() {
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            int max = 0;
            for (int position : positions) {
                max = Math.max(max, position);
            }
            return max;
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            // GridLayoutManager is a LinearLayoutManager too
            return ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }
        return 0;
    }

    /**
     * For a list loaded anew from its first page: paging starts over with more data expected, switched on or off
     * as the caller left it.
     */
    public void resetState() {
        mCurrentPage = STARTING_PAGE_INDEX;
        mPreviousTotalItemCount = 0;
        mLoading = true;
        mHasMoreData = true;
    }

    public boolean isHasMoreData() {
        return mHasMoreData;
    }

    /**
     * False once a page comes back empty: no more pages are asked for until resetState.
     */
    public void setHasMoreData(boolean hasMoreData) {
        mHasMoreData = hasMoreData;
    }

    /**
     * Switches paging off (or on again); resetState leaves it as it is.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}

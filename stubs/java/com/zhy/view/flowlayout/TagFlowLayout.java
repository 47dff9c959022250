// Stand-in for hongyang FlowLayout 1.0.3 (com.zhy:flowlayout-lib, served by no registry): TagFlowLayout shows
// the views of a TagAdapter in wrapping rows; a tap toggles the tag's selection (reported to the adapter and
// shown through the checked state) and then reaches the OnTagClickListener.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * Unlike the library's TagFlowLayout, tap selections are not saved with the instance state, so
 * after the activity is recreated only the adapter's selected list shows as checked.
 */
public class TagFlowLayout extends FlowLayout {

    private TagAdapter<?> mAdapter;
    private OnTagClickListener mOnTagClickListener;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        mOnTagClickListener = onTagClickListener;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        mAdapter = adapter;
        adapter.setOnDataChangedListener(this::changeAdapter);
        changeAdapter();
    }

    public TagAdapter<?> getAdapter() {
        return mAdapter;
    }

    // Selections made by taps last until the adapter reports a change; then the adapter's selected list applies.
    private void changeAdapter() {
        removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View tagView = getView(mAdapter, i);
            TagView container = new TagView(getContext());
            container.setLayoutParams(tagView.getLayoutParams() != null
                    ? generateLayoutParams(tagView.getLayoutParams()) : generateDefaultLayoutParams());
            tagView.setDuplicateParentStateEnabled(true);
            container.addView(tagView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(container);
            if (mAdapter.getPreCheckedList().contains(i)) setChecked(container, i, true);
            final int position = i;
            // Any number of tags may be selected here. The library's TagFlowLayout can cap that
            // through its max_select setting, where a limit of one makes a tap move the single
            // selection.
            container.setOnClickListener(v -> {
                setChecked(container, position, !container.isChecked());
                if (mOnTagClickListener != null) mOnTagClickListener.onTagClick(container, position, this);
            });
        }
    }

    private <T> View getView(TagAdapter<T> adapter, int position) {
        return adapter.getView(this, position, adapter.getItem(position));
    }

    private void setChecked(TagView container, int position, boolean checked) {
        container.setChecked(checked);
        if (checked) {
            mAdapter.onSelected(position, container.getChildAt(0));
        } else {
            mAdapter.unSelected(position, container.getChildAt(0));
        }
    }

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private static class TagView extends FrameLayout implements Checkable {
        private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
        private boolean checked;

        TagView(Context context) {
            super(context);
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            int[] states = super.onCreateDrawableState(extraSpace + 1);
            if (checked) mergeDrawableStates(states, CHECKED_STATE_SET);
            return states;
        }

        @Override
        public void setChecked(boolean checked) {
            if (this.checked != checked) {
                this.checked = checked;
                refreshDrawableState();
            }
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }
    }
}

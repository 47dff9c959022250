// Stand-in for hongyang FlowLayout 1.0.3 (com.zhy:flowlayout-lib, served by no registry): TagAdapter gives
// TagFlowLayout one view per item and hears which tags get selected or unselected.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {

    private final List<T> mDatas;
    private final Set<Integer> mCheckedPositions = new HashSet<>();
    private Runnable mOnDataChanged;

    public TagAdapter(List<T> datas) {
        mDatas = datas;
    }

    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public T getItem(int position) {
        return mDatas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Called when the tag at position becomes selected; view is the one getView returned. */
    public void onSelected(int position, View view) {
    }

    public void unSelected(int position, View view) {
    }

    /** Makes these positions the selected ones and lays the tags out again. */
    public void setSelectedList(Set<Integer> set) {
        mCheckedPositions.clear();
        if (set != null) mCheckedPositions.addAll(set);
        notifyDataChanged();
    }

    Set<Integer> getPreCheckedList() {
        return mCheckedPositions;
    }

    void setOnDataChangedListener(Runnable listener) {
        mOnDataChanged = listener;
    }

    public void notifyDataChanged() {
        if (mOnDataChanged != null) mOnDataChanged.run();
    }
}

// Stand-in for header-decor 0.2.8 (ca.barrenechea.header-decor:header-decor, served by no registry): the adapter
// that StickyHeaderDecoration asks for each item's header id and header view.
package ca.barrenechea.widget.recyclerview.decoration;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {

    /** Items with the same header id form a group under one header. */
    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T viewholder, int position);
}

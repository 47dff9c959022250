// Stand-in for kennyc BottomSheet 2.4.1 (com.kennyc:bottomsheet, served by no registry): a Material
// BottomSheetDialog showing either a given view, or a title, its menu items as a list or a grid, and an optional
// negative button. A tapped item is reported to the BottomSheetListener and closes the sheet.
package com.kennyc.bottomsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class BottomSheet extends BottomSheetDialog {

    private static final int DISMISS_EVENT_MANUAL = -3;
    private static final int DISMISS_EVENT_ITEM_SELECTED = -4;

    private final Builder mBuilder;
    /** The menu's adapter; the app reaches this field by reflection to redraw changed item titles. */
    private BaseAdapter adapter;
    private int mDismissEvent = DISMISS_EVENT_MANUAL;

    private BottomSheet(Builder builder) {
        super(builder.mStyle != 0 ? new ContextThemeWrapper(builder.mContext, builder.mStyle) : builder.mContext);
        mBuilder = builder;
        setCancelable(mBuilder.mCancelable);
        setContentView(mBuilder.mView != null ? mBuilder.mView : createMenuView());
        setOnShowListener(dialog -> {
            if (mBuilder.mListener != null) mBuilder.mListener.onSheetShown(this, null);
        });
        setOnDismissListener(dialog -> {
            if (mBuilder.mListener != null) mBuilder.mListener.onSheetDismissed(this, null, mDismissEvent);
            mDismissEvent = DISMISS_EVENT_MANUAL;
        });
    }

    private View createMenuView() {
        Context context = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (mBuilder.mTitle != null && mBuilder.mTitle.length() > 0) {
            TextView title = new TextView(context);
            title.setText(mBuilder.mTitle);
            title.setPadding(padding, padding, padding, padding);
            layout.addView(title);
        }
        GridView grid = new GridView(context);
        grid.setNumColumns(mBuilder.mIsGrid ? mBuilder.mColumnCount : 1);
        grid.setAdapter(adapter = new MenuAdapter());
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (mBuilder.mListener != null) mBuilder.mListener.onSheetItemSelected(this, mBuilder.mMenuItems.get(position), null);
            mDismissEvent = DISMISS_EVENT_ITEM_SELECTED;
            dismiss();
        });
        layout.addView(grid);
        if (mBuilder.mNegativeButton != null) {
            TextView negative = new TextView(context);
            negative.setText(mBuilder.mNegativeButton);
            negative.setGravity(Gravity.CENTER);
            negative.setPadding(padding, padding, padding, padding);
            negative.setOnClickListener(v -> {
                mDismissEvent = DialogInterface.BUTTON_NEGATIVE;
                dismiss();
            });
            layout.addView(negative);
        }
        return layout;
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBuilder.mMenuItems.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return mBuilder.mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getItemId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            MenuItem item = getItem(position);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(mBuilder.mIsGrid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(mBuilder.mIsGrid ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(item.getIcon());
                row.addView(icon);
            }
            TextView title = new TextView(context);
            title.setText(item.getTitle());
            title.setPadding(mBuilder.mIsGrid ? 0 : padding, 0, 0, 0);
            row.addView(title);
            return row;
        }
    }

    public static class Builder {
        private final Context mContext;
        private final List<MenuItem> mMenuItems = new ArrayList<>();
        private int mStyle;
        private String mTitle;
        private boolean mIsGrid;
        private int mColumnCount = 3;
        private String mNegativeButton;
        private boolean mCancelable = true;
        private View mView;
        private BottomSheetListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        /** A theme overlay for the sheet. */
        public Builder setStyle(int style) {
            mStyle = style;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMenuItems(List<? extends MenuItem> menuItems) {
            mMenuItems.addAll(menuItems);
            return this;
        }

        public Builder addMenuItem(MenuItem item) {
            mMenuItems.add(item);
            return this;
        }

        /** Shows the items in a grid instead of a list. */
        public Builder grid() {
            mIsGrid = true;
            return this;
        }

        /** The number of grid columns; 3 if not set. */
        public Builder setColumnCount(int columnCount) {
            mColumnCount = columnCount;
            return this;
        }

        /** A button under the items that closes the sheet. */
        public Builder setNegativeButton(String negativeButton) {
            mNegativeButton = negativeButton;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /** Shows this view instead of a menu. */
        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            mListener = listener;
            return this;
        }

        public BottomSheet create() {
            return new BottomSheet(this);
        }

        public BottomSheet show() {
            BottomSheet sheet = create();
            sheet.show();
            return sheet;
        }
    }
}

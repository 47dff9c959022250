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

    private final Builder builder;
    /** The menu's adapter; the app reaches this field by reflection to redraw changed item titles. */
    private BaseAdapter adapter;
    private int dismissEvent = DISMISS_EVENT_MANUAL;

    private BottomSheet(Builder builder) {
        super(builder.style != 0 ? new ContextThemeWrapper(builder.context, builder.style) : builder.context);
        this.builder = builder;
        setCancelable(builder.cancelable);
        setContentView(builder.view != null ? builder.view : createMenuView());
        setOnShowListener(dialog -> {
            if (builder.listener != null) builder.listener.onSheetShown(this, null);
        });
        setOnDismissListener(dialog -> {
            if (builder.listener != null) builder.listener.onSheetDismissed(this, null, dismissEvent);
            dismissEvent = DISMISS_EVENT_MANUAL;
        });
    }

    private View createMenuView() {
        Context context = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (builder.title != null && builder.title.length() > 0) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setPadding(padding, padding, padding, padding);
            layout.addView(title);
        }
        GridView grid = new GridView(context);
        grid.setNumColumns(builder.isGrid ? builder.columnCount : 1);
        grid.setAdapter(adapter = new MenuAdapter());
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (builder.listener != null) builder.listener.onSheetItemSelected(this, builder.menuItems.get(position), null);
            dismissEvent = DISMISS_EVENT_ITEM_SELECTED;
            dismiss();
        });
        layout.addView(grid);
        if (builder.negativeButton != null) {
            TextView negative = new TextView(context);
            negative.setText(builder.negativeButton);
            negative.setGravity(Gravity.CENTER);
            negative.setPadding(padding, padding, padding, padding);
            negative.setOnClickListener(v -> {
                dismissEvent = DialogInterface.BUTTON_NEGATIVE;
                dismiss();
            });
            layout.addView(negative);
        }
        return layout;
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return builder.menuItems.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return builder.menuItems.get(position);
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
            row.setOrientation(builder.isGrid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(builder.isGrid ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(item.getIcon());
                row.addView(icon);
            }
            TextView title = new TextView(context);
            title.setText(item.getTitle());
            title.setPadding(builder.isGrid ? 0 : padding, 0, 0, 0);
            row.addView(title);
            return row;
        }
    }

    public static class Builder {
        private final Context context;
        private final List<MenuItem> menuItems = new ArrayList<>();
        private int style;
        private String title;
        private boolean isGrid;
        private int columnCount = 3;
        private String negativeButton;
        private boolean cancelable = true;
        private View view;
        private BottomSheetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /** A theme overlay for the sheet. */
        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMenuItems(List<MenuItem> menuItems) {
            this.menuItems.addAll(menuItems);
            return this;
        }

        public Builder addMenuItem(MenuItem item) {
            menuItems.add(item);
            return this;
        }

        /** Shows the items in a grid instead of a list. */
        public Builder grid() {
            isGrid = true;
            return this;
        }

        /** The number of grid columns; 3 if not set. */
        public Builder setColumnCount(int columnCount) {
            this.columnCount = columnCount;
            return this;
        }

        /** A button under the items that closes the sheet. */
        public Builder setNegativeButton(String negativeButton) {
            this.negativeButton = negativeButton;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Shows this view instead of a menu. */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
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

/*
 * A long press on the TextView makes its text spannable, selects all of it, marks the range with a
 * single background-color span and records it in the shared SelectionInfo. Two CursorHandle popups
 * sit under the selection's edges, and a menu popup sits above or below it. Dragging a handle
 * turns the touch point into a text offset and calls select again, which moves the span and tells
 * the listener. The mSelecting flag gates scroll repositioning, handle dragging and reshowing the
 * menu. cancelSelect clears that flag along with the span, the range and all three popups.
 */
package com.syvonix.utility.utils.selectabletexthelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvonix.utility.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Text selection on a TextView: a long press selects all of its text, two handles change the
 * selection, and a menu over it offers "copy" and the builder's menu texts to the listener.
 */
public class SelectableTextHelper {

    private static final int DEFAULT_SELECTED_COLOR = 0xFFAFE1F4;
    private static final int DEFAULT_HANDLE_COLOR = 0xFF1379D6;
    /**
     * This is the side of the square handle before dp2px; for example, 24dp at a density of 2
     * gives 48 px.
     */
    private static final float DEFAULT_HANDLE_SIZE_DP = 24;

    private final TextView mTextView;
    private final Context mContext;
    private final int mSelectedColor;
    private final int mCursorHandleColor;
    /**
     * This is in pixels. It is the handle popup's width and height, the amount the start handle is
     * shifted left, and the gap left under the last line when the menu goes below it.
     */
    private final int mCursorHandleSize;
    private final OnSelectListener mSelectListener;
    /**
     * The copy string always comes first, then the builder's texts. createOperateWindow builds one
     * TextView per entry once, at construction.
     */
    private final List<String> mMenuTexts = new ArrayList<>();
    /**
     * There is one instance for the helper's life; getSelectionInfo hands out this same object, so
     * callers see its fields change in place.
     */
    private final SelectionInfo mSelectionInfo = new SelectionInfo();

    private final CursorHandle mStartHandle;
    private final CursorHandle mEndHandle;
    private final PopupWindow mOperateWindow;
    /**
     * This is the TextView's text after selectAll has made it spannable. It is null until the
     * first long press, and the span is added to and removed from it.
     */
    private Spannable mSpannable;
    /**
     * The same span object marks every range, so at most one highlight exists; it is null while
     * nothing is selected.
     */
    private BackgroundColorSpan mSpan;
    /**
     * This is true from selectAll until cancelSelect. The scroll listener, the handle drag and the
     * menu's reshow on touch-up all check it.
     */
    private boolean mSelecting;

    /**
     * This runs on every scroll in the view tree. It re-places the handles and the menu from the
     * text's new window position, so they stay on the selected text.
     */
    private final ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = () -> {
        if (mSelecting) {
            showHandles();
            showOperateWindow();
        }
    };

    /**
     * Each setter returns the builder for chaining, and build passes it to the private
     * constructor. Options that are not set keep the DEFAULT_ constants, with no listener and no
     * extra menu texts.
     */
    public static class Builder {
        private final TextView mTextView;
        private int mSelectedColor = DEFAULT_SELECTED_COLOR;
        private int mCursorHandleColor = DEFAULT_HANDLE_COLOR;
        private float mCursorHandleSizeInDp = DEFAULT_HANDLE_SIZE_DP;
        private OnSelectListener mSelectListener;
        private List<String> mMenuTexts;

        public Builder(TextView textView) {
            mTextView = textView;
        }

        public Builder setSelectedColor(int selectedColor) {
            mSelectedColor = selectedColor;
            return this;
        }

        public Builder setCursorHandleSizeInDp(float cursorHandleSizeInDp) {
            mCursorHandleSizeInDp = cursorHandleSizeInDp;
            return this;
        }

        public Builder setCursorHandleColor(int cursorHandleColor) {
            mCursorHandleColor = cursorHandleColor;
            return this;
        }

        public Builder setSelectListener(OnSelectListener selectListener) {
            mSelectListener = selectListener;
            return this;
        }

        /**
         * Menu entries after "copy"; null for none.
         */
        public Builder setMenuTexts(List<String> menuTexts) {
            mMenuTexts = menuTexts;
            return this;
        }

        public SelectableTextHelper build() {
            return new SelectableTextHelper(this);
        }
    }

    private SelectableTextHelper(Builder builder) {
        mTextView = builder.mTextView;
        mContext = mTextView.getContext();
        mSelectedColor = builder.mSelectedColor;
        mCursorHandleColor = builder.mCursorHandleColor;
        // The handle size is converted once here; every later placement uses pixels.
        mCursorHandleSize = TextLayoutUtil.dp2px(mContext, builder.mCursorHandleSizeInDp);
        mSelectListener = builder.mSelectListener;
        mMenuTexts.add(mContext.getString(R.string.copy));
        if (builder.mMenuTexts != null) {
            mMenuTexts.addAll(builder.mMenuTexts);
        }
        // The boolean picks the start or end handle, which changes its corner shape, its
        // horizontal shift and which edge dragging moves.
        mStartHandle = new CursorHandle(mContext, true);
        mEndHandle = new CursorHandle(mContext, false);
        mOperateWindow = createOperateWindow();

        // Returning true marks the long press as handled by this listener.
        mTextView.setOnLongClickListener(v -> {
            selectAll();
            return true;
        });
        // The scroll listener is tied to attachment because it is registered on the view tree the
        // TextView belongs to while attached.
        mTextView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                mTextView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                mTextView.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
                // The popups cannot outlive the window they are shown over.
                cancelSelect();
            }
        });
        // The attach callback only reports later attachments, so a view that is already attached
        // registers here.
        if (mTextView.isAttachedToWindow()) {
            mTextView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
        }
    }

    public SelectionInfo getSelectionInfo() {
        return mSelectionInfo;
    }

    /**
     * Clears a selection, if one is shown: TRUE when it did, null when there was none (so the
     * caller handles back itself).
     */
    public Boolean onBackPressed() {
        if (!mSelecting) {
            return null;
        }
        cancelSelect();
        return Boolean.TRUE;
    }

    /**
     * Removes the selection, its handles and its menu.
     */
    public void cancelSelect() {
        mSelecting = false;
        // Before any long press both fields are null, so cancelSelect can run at any time, such as
        // on detach or on a menu tap.
        if (mSpannable != null && mSpan != null) {
            mSpannable.removeSpan(mSpan);
        }
        mSpan = null;
        // The range is reset to 0..0 with null content, which is the state SelectionInfo describes
        // as nothing selected.
        mSelectionInfo.mStart = 0;
        mSelectionInfo.mEnd = 0;
        mSelectionInfo.mSelectionContent = null;
        mStartHandle.dismiss();
        mEndHandle.dismiss();
        mOperateWindow.dismiss();
    }

    private void selectAll() {
        CharSequence text = mTextView.getText();
        // Empty text has nothing to select, and without a layout there are no line or offset
        // positions for the handles or the menu.
        if (text.length() == 0 || mTextView.getLayout() == null) {
            return;
        }
        // Setting the text with the SPANNABLE buffer type makes getText return a Spannable; text
        // that is already spannable is left as it is.
        if (!(text instanceof Spannable)) {
            mTextView.setText(text, TextView.BufferType.SPANNABLE);
        }
        mSpannable = (Spannable) mTextView.getText();
        mSelecting = true;
        // The whole text is selected: for "hello" the range is 0..5.
        select(0, mSpannable.length());
        showHandles();
        showOperateWindow();
    }

    /**
     * The caller must keep 0 <= start <= end <= length, or subSequence fails. selectAll and
     * CursorHandle.move are the callers.
     */
    private void select(int start, int end) {
        mSelectionInfo.mStart = start;
        mSelectionInfo.mEnd = end;
        mSelectionInfo.mSelectionContent = mSpannable.subSequence(start, end).toString();
        if (mSpan == null) {
            mSpan = new BackgroundColorSpan(mSelectedColor);
        }
        // Setting a span that is already attached moves it, so the highlight follows the new
        // range. INCLUSIVE_EXCLUSIVE makes text inserted at the start join the highlight, while
        // text inserted at the end does not.
        mSpannable.setSpan(mSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (mSelectListener != null) {
            // The listener hears about every range change, including the initial select-all.
            mSelectListener.onTextSelected(mSelectionInfo.mSelectionContent);
        }
    }

    private void showHandles() {
        mStartHandle.show(mSelectionInfo.mStart);
        mEndHandle.show(mSelectionInfo.mEnd);
    }

    /**
     * The menu is measured here with UNSPECIFIED, so showOperateWindow can read its width and
     * height to place it before it has ever been shown.
     */
    private PopupWindow createOperateWindow() {
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#333333"));
        background.setCornerRadius(TextLayoutUtil.dp2px(mContext, 6));
        content.setBackground(background);
        int paddingH = TextLayoutUtil.dp2px(mContext, 14);
        int paddingV = TextLayoutUtil.dp2px(mContext, 8);
        for (String menu : mMenuTexts) {
            TextView item = new TextView(mContext);
            item.setText(menu);
            item.setTextColor(Color.WHITE);
            item.setTextSize(14);
            item.setPadding(paddingH, paddingV, paddingH, paddingV);
            item.setOnClickListener(v -> {
                // The content is read before cancelSelect, which sets it to null; the listener
                // still gets the text that was selected when the entry was tapped.
                CharSequence selected = mSelectionInfo.mSelectionContent;
                cancelSelect();
                if (mSelectListener != null) {
                    mSelectListener.onMenuSelected(menu, selected);
                }
            });
            content.addView(item);
        }
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // With clipping off, the popup is shown at the computed coordinates even when they reach
        // past the screen edge.
        window.setClippingEnabled(false);
        return window;
    }

    /**
     * Above the selection's first line, or under its last one when there is no room above.
     */
    private void showOperateWindow() {
        Layout layout = mTextView.getLayout();
        if (layout == null) {
            return;
        }
        int[] location = new int[2];
        mTextView.getLocationInWindow(location);
        View content = mOperateWindow.getContentView();
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int margin = TextLayoutUtil.dp2px(mContext, 8);
        int startLine = layout.getLineForOffset(mSelectionInfo.mStart);
        int endLine = layout.getLineForOffset(mSelectionInfo.mEnd);
        // This is the window y of the text's first line: the view's top plus its top padding,
        // minus how far its text is scrolled.
        int textTop = location[1] + mTextView.getTotalPaddingTop() - mTextView.getScrollY();
        int x = location[0] + mTextView.getTotalPaddingLeft()
                + (int) layout.getPrimaryHorizontal(mSelectionInfo.mStart) - mTextView.getScrollX();
        // The menu's bottom sits one margin above the first selected line. For example, with
        // textTop 100, line top 0, a height of 40 and a 16 px margin, y = 44; with textTop 30, y =
        // -26, which moves the menu below.
        int y = textTop + layout.getLineTop(startLine) - height - margin;
        if (y < 0) {
            // Below the last line, the menu also skips the handle's height, because the handles
            // hang under that line.
            y = textTop + layout.getLineBottom(endLine) + mCursorHandleSize + margin;
        }
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // x is clamped so the menu fits the screen's width. For example, a 300 px wide menu on a
        // 1080 px screen has x of at most 780, and a negative x becomes 0.
        x = Math.max(0, Math.min(x, screenWidth - width));
        // update moves a menu that is already showing; showAtLocation is only used for the first
        // placement.
        if (mOperateWindow.isShowing()) {
            mOperateWindow.update(x, y, -1, -1);
        } else {
            mOperateWindow.showAtLocation(mTextView, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * A selection handle under the text: a dot with its pointed corner at the selection's edge
     * (top right for the start, top left for the end). Dragging it moves that edge.
     */
    private class CursorHandle extends View {
        private final boolean mIsStart;
        private final PopupWindow mWindow;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // where in the handle the finger went down
        private int mDownX;
        private int mDownY;

        CursorHandle(Context context, boolean isStart) {
            super(context);
            mIsStart = isStart;
            mPaint.setColor(mCursorHandleColor);
            // The popup is exactly one handle square, with this view as its content, so the
            // handle's touches reach onTouchEvent.
            mWindow = new PopupWindow(this, mCursorHandleSize, mCursorHandleSize, false);
            mWindow.setClippingEnabled(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle fills the square, and the rectangle fills one quarter of it to square off
            // a corner. With a 48 px size, the start handle's rectangle covers x 24..48 and y
            // 0..24.
            float radius = mCursorHandleSize / 2f;
            canvas.drawCircle(radius, radius, radius, mPaint);
            if (mIsStart) {
                canvas.drawRect(radius, 0, mCursorHandleSize, radius, mPaint);
            } else {
                canvas.drawRect(0, 0, radius, radius, mPaint);
            }
        }

        void show(int offset) {
            Layout layout = mTextView.getLayout();
            if (layout == null) {
                return;
            }
            int[] location = new int[2];
            mTextView.getLocationInWindow(location);
            int line = layout.getLineForOffset(offset);
            // The start handle is moved left by its size, so its top right corner lands at the
            // offset's x; the end handle's top left corner lands there. Both hang from the bottom
            // of the offset's line.
            int x = location[0] + mTextView.getTotalPaddingLeft() - mTextView.getScrollX()
                    + (int) layout.getPrimaryHorizontal(offset) - (mIsStart ? mCursorHandleSize : 0);
            int y = location[1] + mTextView.getTotalPaddingTop() - mTextView.getScrollY()
                    + layout.getLineBottom(line);
            if (mWindow.isShowing()) {
                mWindow.update(x, y, -1, -1);
            } else {
                mWindow.showAtLocation(mTextView, Gravity.NO_GRAVITY, x, y);
            }
        }

        void dismiss() {
            mWindow.dismiss();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = (int) event.getX();
                    mDownY = (int) event.getY();
                    // The menu is hidden while the handle is dragged, and it comes back on
                    // ACTION_UP or ACTION_CANCEL.
                    mOperateWindow.dismiss();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Raw screen coordinates are used because the handle's own popup moves during
                    // the drag, which makes view-local coordinates shift under the finger.
                    move((int) event.getRawX(), (int) event.getRawY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mSelecting) {
                        showOperateWindow();
                    }
                    break;
            }
            // Every event is consumed, so the handle keeps receiving the whole gesture.
            return true;
        }

        /**
         * Moves this edge to the text under the handle's pointed corner; the selection keeps at
         * least one character.
         */
        private void move(int rawX, int rawY) {
            if (!mSelecting) {
                return;
            }
            int[] location = new int[2];
            mTextView.getLocationOnScreen(location);
            // rawX minus mDownX is the handle's screen left edge; adding the size for the start
            // handle gives its pointed corner. Subtracting the TextView's screen left turns that
            // into the view's coordinates.
            int cornerX = rawX - mDownX + (mIsStart ? mCursorHandleSize : 0) - location[0];
            // The handle hangs under its line, so the line is found half a line above the handle.
            int y = rawY - mDownY - location[1] - mTextView.getLineHeight() / 2;
            // The offset is -1 while the text has no layout, and the drag step is then ignored.
            int offset = TextLayoutUtil.getPreciseOffset(mTextView, cornerX, y);
            if (offset < 0) {
                return;
            }
            int start = mSelectionInfo.mStart;
            int end = mSelectionInfo.mEnd;
            if (mIsStart) {
                // The start edge cannot reach the end. For example, with end 5 and offset 7, start
                // becomes 4.
                start = Math.min(offset, end - 1);
            } else {
                // The end edge cannot reach the start. For example, with start 2 and offset 1, end
                // becomes 3.
                end = Math.max(offset, start + 1);
            }
            // Moves that stay on the same offsets do not re-set the span or call the listener
            // again.
            if (start != mSelectionInfo.mStart || end != mSelectionInfo.mEnd) {
                select(start, end);
                showHandles();
            }
        }
    }
}

/*
 * Draws a vertical column of index letters and maps touches back to them. The letters live in
 * mLetters: add removes duplicates, and when mSorted is set they are kept ordered by rank. onDraw
 * and dispatchTouchEvent use the same getCellHeight and getTop geometry, so a touch's y lands on
 * the letter drawn there. mChoose marks the highlighted letter; it is set while touching and
 * cleared on up or cancel, each time followed by invalidate. Changing the letter list does not
 * redraw the view by itself.
 */
package com.syvonix.finochat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The letter index beside a list: touching or dragging over a letter reports it to the listener and
 * shows it large in the text view set with setTextView.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    // the tallest a letter's cell gets, in dp, so a few letters stay together in the middle
    private static final int MAX_CELL_HEIGHT_DP = 20;

    private final List<String> mLetters = new ArrayList<>();
    /**
     * One shared Paint; onDraw switches its colour and typeface for each letter.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener mListener;
    private TextView mTextDialog;
    private boolean mSorted;
    // the index of the letter under the finger, -1 while untouched
    private int mChoose = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // An 11 sp size, so the letters follow the user's font scale.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    /**
     * The view that shows the touched letter; hidden while the bar is not touched.
     */
    public void setTextView(TextView textDialog) {
        mTextDialog = textDialog;
    }

    public boolean isSorted() {
        return mSorted;
    }

    /**
     * Sorted letters show in index order ("↑" first, then A to Z, then any other sign); otherwise in
     * the order they were added.
     */
    public void setSorted(boolean sorted) {
        mSorted = sorted;
        if (sorted) {
            // Sorting right away also reorders letters that were added before sorting was switched
            // on.
            sort();
        }
    }

    /**
     * Adds a letter unless it is there already; invalidate shows the change.
     */
    public void add(String letter) {
        if (letter == null || letter.isEmpty() || mLetters.contains(letter)) {
            return;
        }
        mLetters.add(letter);
        if (mSorted) {
            // Sorting again after each add keeps the list in order, so addAll sorts once for every
            // new letter.
            sort();
        }
    }

    public void addAll(Collection<String> letters) {
        for (String letter : letters) {
            add(letter);
        }
    }

    public void clear() {
        mLetters.clear();
        // Clearing the highlight stops an old index from marking a letter of the next list.
        mChoose = -1;
    }

    private void sort() {
        Collections.sort(mLetters, (a, b) -> {
            int result = Integer.compare(rank(a), rank(b));
            // Ties within a rank fall back to String.compareTo. For example, ["#", "B", "↑", "A"]
            // sorts to ["↑", "A", "B", "#"].
            return result != 0 ? result : a.compareTo(b);
        });
    }

    private static int rank(String letter) {
        if ("↑".equals(letter)) {
            return 0;
        }
        // add never stores empty strings, so there is always a first character.
        char c = letter.charAt(0);
        // Strings of more than one character and lowercase letters, such as "AB" or "a", get rank
        // 2.
        if (letter.length() == 1 && c >= 'A' && c <= 'Z') {
            return 1;
        }
        return 2;
    }

    private float getCellHeight() {
        if (mLetters.isEmpty()) {
            return 0;
        }
        float maxCellHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_CELL_HEIGHT_DP,
                getResources().getDisplayMetrics());
        // Cells share the height, capped at 20 dp. With a 400 px view and 5 letters, 80 px is
        // capped to 60 px at density 3; with 27 letters each cell is about 14.8 px.
        return Math.min((float) getHeight() / mLetters.size(), maxCellHeight);
    }

    private float getTop(float cellHeight) {
        // Centres the column vertically: (400 - 60 * 5) / 2 = 50 px from the top.
        return (getHeight() - cellHeight * mLetters.size()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellHeight = getCellHeight();
        float top = getTop(cellHeight);
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // ascent is negative, so this puts the baseline where the glyph box between ascent and
        // descent is centred in the cell.
        float baselineOffset = (cellHeight - metrics.ascent - metrics.descent) / 2;
        for (int i = 0; i < mLetters.size(); i++) {
            boolean chosen = i == mChoose;
            mPaint.setColor(chosen ? Color.parseColor("#4285f4") : Color.parseColor("#666666"));
            mPaint.setTypeface(chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // The x value is the view's centre because the Paint uses Paint.Align.CENTER.
            canvas.drawText(mLetters.get(i), getWidth() / 2f, top + cellHeight * i + baselineOffset, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mLetters.isEmpty()) {
            // With no letters the event is not consumed, so the touch goes on to other views.
            return false;
        }
        float cellHeight = getCellHeight();
        // Uses the same geometry as onDraw. With top 50 and cells of 60, y = 175 gives floor(125 /
        // 60) = 2. floor rather than an int cast makes a y just above the top give -1 instead of
        // 0, so it fails the range check below.
        int index = (int) Math.floor((event.getY() - getTop(cellHeight)) / cellHeight);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mChoose = -1;
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                // Covers down and move events. The listener and the large letter change only when
                // the finger reaches a different letter, not on every move. Indexes outside the
                // column are ignored.
                if (index != mChoose && index >= 0 && index < mLetters.size()) {
                    String letter = mLetters.get(index);
                    if (mListener != null) {
                        mListener.onTouchingLetterChanged(letter);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(letter);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    mChoose = index;
                    invalidate();
                }
                break;
        }
        // Consuming the down event means the following move and up events are also delivered to
        // this view.
        return true;
    }
}

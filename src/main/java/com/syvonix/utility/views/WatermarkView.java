package com.syvonix.utility.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Covers its area with the watermark (a name) and a description under it, repeated in slanted
 * rows. It takes no touches, so what lies under it stays usable.
 */
public class WatermarkView extends View {

    private static final float ROTATION = -30f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mWatermark = "";
    private String mDescription = "";
    private int mTextColor = 0x1A000000;

    public WatermarkView(Context context) {
        this(context, null);
    }

    public WatermarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public String getWatermark() {
        return mWatermark;
    }

    public void setWatermark(String watermark) {
        mWatermark = watermark == null ? "" : watermark;
        invalidate();
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description == null ? "" : description;
        invalidate();
    }

    public int getTextColor() {
        return mTextColor;
    }

    /**
     * An ARGB colour; its alpha sets how faint the marks are.
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (TextUtils.isEmpty(mWatermark) && TextUtils.isEmpty(mDescription)) {
            return;
        }
        mPaint.setColor(mTextColor);
        float lineHeight = mPaint.getFontSpacing();
        float textWidth = Math.max(mPaint.measureText(mWatermark), mPaint.measureText(mDescription));
        float stepX = textWidth + lineHeight * 4;
        float stepY = lineHeight * 6;
        int width = getWidth();
        int height = getHeight();
        // The rows are drawn over the diagonal, so the rotated pattern still reaches every corner.
        float diagonal = (float) Math.hypot(width, height);

        canvas.save();
        canvas.rotate(ROTATION, width / 2f, height / 2f);
        int row = 0;
        for (float y = (height - diagonal) / 2; y < (height + diagonal) / 2; y += stepY, row++) {
            // Every other row is shifted by half a step, so the marks interleave.
            float offset = row % 2 == 0 ? 0 : stepX / 2;
            for (float x = (width - diagonal) / 2 + offset; x < (width + diagonal) / 2; x += stepX) {
                canvas.drawText(mWatermark, x, y, mPaint);
                canvas.drawText(mDescription, x, y + lineHeight, mPaint);
            }
        }
        canvas.restore();
    }
}

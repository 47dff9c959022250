/*
 * Draws a filled right triangle across the whole view, in a fixed color, and rebuilds its path
 * whenever the view's size changes. The path goes from the top-left corner to the top-right, then
 * down to the bottom-right, and closes, so the long edge runs from top-left to bottom-right.
 */
package com.syvonix.finochat.conversation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleView extends View {
    private Paint mPaint;
    /**
     * Stays empty until onSizeChanged runs, so nothing is drawn before the first layout.
     */
    private Path mPath = new Path();

    public TriangleView(Context context) {
        super(context);
        //抗锯齿
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        mPaint.setColor(Color.parseColor("#c5dbff"));
        mPaint.setStyle(Paint.Style.FILL);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //抗锯齿
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        mPaint.setColor(Color.parseColor("#c5dbff"));
        mPaint.setStyle(Paint.Style.FILL);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //抗锯齿
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        mPaint.setColor(Color.parseColor("#c5dbff"));
        mPaint.setStyle(Paint.Style.FILL);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        //根据坐标，连接3个点
        super.onDraw(canvas);
        canvas.drawPath(mPath,mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no moveTo, the path starts at (0,0) after the reset. Example: w=20 and h=10 give
        // the corners (0,0), (20,0) and (20,10).
        mPath.reset();//重置path
        //Y轴为 0
        mPath.lineTo(w,0);
        // y轴为 H
        mPath.lineTo(w,h);
        mPath.close();//闭合
    }
}

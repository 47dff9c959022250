// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.widget.AutoHeightLayout, obfuscated
// sj.keyboard.widget.b), which no registry serves. The fork also reports the virtual navigation bar.
package sj.keyboard.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import sj.keyboard.utils.EmoticonsKeyboardUtils;

/**
 * Watches the window for the soft keyboard and the virtual navigation bar, and keeps the keyboard's last
 * height, so that a panel can take the keyboard's place at the same height.
 */
public abstract class AutoHeightLayout extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    protected Context mContext;
    protected int mScreenHeight;
    protected int mMaxParentHeight;
    protected int mSoftKeyboardHeight;
    protected boolean mIsSoftKeyboardPop = false;
    protected int mVirtualNavBarHeight = 0;

    public AutoHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        Point realSize = new Point();
        display().getRealSize(realSize);
        mScreenHeight = realSize.y;
        mSoftKeyboardHeight = EmoticonsKeyboardUtils.getDefKeyboardHeight(context);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxParentHeight != 0) {
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMaxParentHeight, heightMode));
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onGlobalLayout() {
        Point realSize = new Point();
        Point size = new Point();
        display().getRealSize(realSize);
        display().getSize(size);
        mScreenHeight = realSize.y;
        int navBarHeight = Math.max(0, realSize.y - size.y);
        if (navBarHeight != mVirtualNavBarHeight) {
            mVirtualNavBarHeight = navBarHeight;
            if (navBarHeight > 0) {
                onVirtualNavBarPopped(navBarHeight);
            } else {
                onVirtualNavBarClosed();
            }
        }

        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int keyboardHeight = mScreenHeight - r.bottom - navBarHeight;
        boolean popped = keyboardHeight > mScreenHeight / 5;
        if (popped && (!mIsSoftKeyboardPop || keyboardHeight != mSoftKeyboardHeight)) {
            mIsSoftKeyboardPop = true;
            onSoftKeyboardPopped(keyboardHeight);
        } else if (!popped && mIsSoftKeyboardPop) {
            mIsSoftKeyboardPop = false;
            onSoftKeyboardClosed();
        }
    }

    private Display display() {
        return ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public boolean isSoftKeyboardPopped() {
        return mIsSoftKeyboardPop;
    }

    public void updateMaxParentHeight(int maxParentHeight) {
        mMaxParentHeight = maxParentHeight;
    }

    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public int getVirtualNavBarHeight() {
        return mVirtualNavBarHeight;
    }

    public void onSoftKeyboardPopped(int height) {
        if (mSoftKeyboardHeight != height) {
            mSoftKeyboardHeight = height;
            EmoticonsKeyboardUtils.setDefKeyboardHeight(mContext, height);
            onSoftKeyboardHeightChanged(height);
        }
    }

    public void onSoftKeyboardClosed() {
    }

    public void onVirtualNavBarPopped(int navBarHeight) {
    }

    public void onVirtualNavBarClosed() {
    }

    public abstract void onSoftKeyboardHeightChanged(int height);
}

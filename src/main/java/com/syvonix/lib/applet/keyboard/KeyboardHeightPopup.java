/*
 * Estimates soft keyboard height with an invisible, zero-width, full-height popup that resizes
 * with the input method. On every global layout its visible frame is checked. handleGlobalLayout
 * compares the frame bottom with a baseline saved while the frame stayed near full height. A
 * shrink over a third of the screen is sent to the listener with the orientation, and no change
 * sends 0. show needs the content view attached to a window. close drops the listener before
 * dismissing, so later layouts notify nothing.
 */
package com.syvonix.lib.applet.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.core.ext.ContextKt;
import com.syvonix.lib.applet.client.FinAppTrace;

/**
 * 监听键盘高度的浮层。使用 PopupWindow 监听键盘高度，可通过 {@code InputListener} 获取键盘高度
 * 使用方法：
 * KeyboardHeightPopup popup = new KeyboardHeightPopup ( activity );
 * popup . setListener ( inputListener );
 * popup . show ();
 * .
 * popup . close ();
 */

public class KeyboardHeightPopup extends PopupWindow {
    private View popupView;
    private Activity activity;
    private View anchorView;
    /**
     * Includes the status bar; one third of this value is the threshold that separates a keyboard
     * from smaller layout changes.
     */
    private int screenHeight;
    private int portraitHeight;
    private int landscapeHeight;
    /**
     * Starts at 0, so the first layout gives a negative difference, which takes the baseline
     * branch and records the real bottom.
     */
    private int lastWindowBottom;
    private InputListener listener;

    public KeyboardHeightPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.fin_applet_popup_window, null, false);
        setContentView(popupView);

        // Resize mode together with INPUT_METHOD_NEEDED makes the popup shrink when the keyboard
        // opens, which is what the frame comparison measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(INPUT_METHOD_NEEDED);

        anchorView = activity.findViewById(android.R.id.content);

        // Zero width lets the window span the full height while drawing nothing across the screen.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        screenHeight = ContextKt.getScreenHeight(activity) + ContextKt.getStatusBarHeightInPixel(activity);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (popupView != null) {
                    handleGlobalLayout();
                }
            }
        });
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void handleGlobalLayout() {
        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);
        // get the current orientation of the device
        int orientation = getOrientation();
        int currentWindowBottom = rect.bottom;
        // Example: baseline 2340 and frame bottom 1500 give 840; with screenHeight 2400 the
        // threshold is 800, so 840 is reported.
        int keyboardHeight = lastWindowBottom - currentWindowBottom;
        FinAppTrace.d("KeyboardHeightProvider", "handleOnGlobalLayout : " + lastWindowBottom + " & " + currentWindowBottom + " & " + keyboardHeight);
        // if more than 1/3 of the screen, its probably a keyboard

        if (keyboardHeight > screenHeight / 3) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                portraitHeight = keyboardHeight;

                notifyKeyboardHeight(portraitHeight, orientation);
            } else {
                landscapeHeight = keyboardHeight;
                notifyKeyboardHeight(landscapeHeight, orientation);
            }
        } else {
            // Only small or negative changes move the baseline, so it tracks the keyboard-free
            // bottom; a shrink under the threshold updates it without notifying.
            lastWindowBottom = currentWindowBottom;
            if (keyboardHeight == 0) {
                notifyKeyboardHeight(0, orientation);
            }
        }
    }


    public void close() {
        listener = null;
        dismiss();
    }

    public void show() {
        // Does nothing if already showing or if the content view has no window yet, so a call made
        // too early must be repeated later.
        if (!isShowing() && anchorView.getWindowToken() != null) {
            // A transparent background keeps the popup invisible.
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    private void notifyKeyboardHeight(int keyboardHeight, int orientation) {
        // The listener field is read once into a local, so a close clearing it cannot leave a null
        // between the check and the call.
        InputListener localListener = listener;
        if (localListener != null) {
            localListener.onKeyboardHeightChanged(keyboardHeight, orientation);
        }
    }

}

// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.utils.EmoticonsKeyboardUtils), which no registry serves.
package sj.keyboard.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Opens and closes the soft keyboard and remembers its last height.
 */
public class EmoticonsKeyboardUtils {

    private static final String PREFERENCES = "EmoticonsKeyboard";
    private static final String KEY_KEYBOARD_HEIGHT = "keyboard_height";
    private static final int DEF_KEYBOARD_HEIGHT_DP = 300;

    private static int sDefKeyboardHeight = -1;

    public static boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    public static void openSoftKeyboard(EditText et) {
        if (et == null) {
            return;
        }
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, 0);
    }

    public static void closeSoftKeyboard(Context context) {
        if (!(context instanceof Activity) || ((Activity) context).getCurrentFocus() == null) {
            return;
        }
        View view = ((Activity) context).getCurrentFocus();
        view.clearFocus();
        closeSoftKeyboard(view);
    }

    public static void closeSoftKeyboard(View view) {
        if (view == null || view.getWindowToken() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The last height the soft keyboard had, or 300 dp before it was first seen.
     */
    public static int getDefKeyboardHeight(Context context) {
        if (sDefKeyboardHeight < 0) {
            int def = (int) (DEF_KEYBOARD_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
            sDefKeyboardHeight = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getInt(KEY_KEYBOARD_HEIGHT, def);
        }
        return sDefKeyboardHeight;
    }

    public static void setDefKeyboardHeight(Context context, int height) {
        if (sDefKeyboardHeight != height) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_KEYBOARD_HEIGHT, height).apply();
        }
        sDefKeyboardHeight = height;
    }

    public static int getKeyBoardHeight(Context context) {
        return getDefKeyboardHeight(context);
    }
}

// Stand-in for emoticon.keyboard.utils.EmoticonUtils (an unpublished keyboard module that no registry serves).
// It shares the soft keyboard handling and remembered height of the keyboard stand-in (sj.keyboard).
package emoticon.keyboard.utils;

import android.content.Context;
import android.widget.EditText;

import sj.keyboard.utils.EmoticonsKeyboardUtils;

public class EmoticonUtils {

    /**
     * Focuses the field and opens the soft keyboard for it.
     */
    public static void show(EditText editText) {
        EmoticonsKeyboardUtils.openSoftKeyboard(editText);
    }

    /**
     * The height the soft keyboard had when last seen.
     */
    public static int getLastKeyboardHeight(Context context) {
        return EmoticonsKeyboardUtils.getDefKeyboardHeight(context);
    }
}

// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.widget.EmoticonsEditText), which no registry serves.
package sj.keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The input field of the keyboard; tells its listener of the back key before the soft keyboard handles it.
 */
public class EmoticonsEditText extends EditText {

    private OnBackKeyClickListener onBackKeyClickListener;

    public EmoticonsEditText(Context context) {
        super(context);
    }

    public EmoticonsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoticonsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && onBackKeyClickListener != null) {
            onBackKeyClickListener.onBackKeyClick();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void setOnBackKeyClickListener(OnBackKeyClickListener listener) {
        onBackKeyClickListener = listener;
    }

    public interface OnBackKeyClickListener {

        void onBackKeyClick();
    }
}

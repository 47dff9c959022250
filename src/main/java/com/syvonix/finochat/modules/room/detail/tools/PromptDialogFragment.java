/*
 * Shows a prompt with a title, message, cancel and confirm buttons, filled from fragment arguments
 * stored under the ARG_KEY_ constants. onCreateView inflates the layout, and initView finds the
 * four text views and subscribes to their clicks. onStart then dims the backdrop and initData
 * copies the arguments into the views, so the arguments must be set before the dialog starts.
 * Either button dismisses the dialog and then reports through the optional EventCallback: true for
 * confirm, false for cancel.
 */
package com.syvonix.finochat.modules.room.detail.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syvonix.finochat.modules.base.BaseDialogFragment;
import com.syvonix.finochat.sdkcommon.R;

import com.jakewharton.rxbinding3.view.RxView;

import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.jetbrains.anko.DimensionsKt;

/**
 * 包含：标题（最大行数，字号），
 * 描述，
 * 取消
 * 确定（字体颜色能够设置）
 */
public class PromptDialogFragment extends BaseDialogFragment {

    public static final String ARG_KEY_TITLE = "ARG_KEY_TITLE";

    public static final String ARG_KEY_MESSAGE = "ARG_KEY_MESSAGE";

    public static final String ARG_KEY_CANCEL = "ARG_KEY_CANCEL";

    public static final String ARG_KEY_CONFIRM = "ARG_KEY_CONFIRM";

    /**
     * Expects a color resource id, not a color value; 0 leaves the layout's color.
     */
    public static final String ARG_KEY_CONFIRM_TEXT_COLOR = "ARG_KEY_CONFIRM_TEXT_COLOR";

    /**
     * Read as a size in pixels, not sp.
     */
    public static final String ARG_KEY_TITLE_TEXT_SIZE = "ARG_KEY_TITLE_TEXT_SIZE";

    public static final String ARG_KEY_TITLE_TEXT_MAX_LINES = "ARG_KEY_TITLE_TEXT_MAX_LINES";

    private TextView mTxtTitle;
    private TextView mTxtMessage;
    private TextView mTxtCancel;
    private TextView mTxtConfirm;

    /**
     * Null means a button tap only dismisses the dialog.
     */
    private EventCallback mEventCallback;

    public void setEventCallback(EventCallback eventCallback) {
        this.mEventCallback = eventCallback;
    }

    @SuppressLint("CheckResult")
    private void initView(View root) {
        mTxtTitle = root.findViewById(R.id.tv_title);
        mTxtMessage = root.findViewById(R.id.tv_message);
        // Lets a long message scroll inside its own view.
        mTxtMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        mTxtCancel = root.findViewById(R.id.tv_cancel);
        mTxtConfirm = root.findViewById(R.id.tv_confirm);

        // throttleFirst drops taps that come within one second of an accepted tap, so a double tap
        // dismisses and reports only once.
        RxView.clicks(mTxtCancel)
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(v -> {
                    // The dialog closes before the callback runs.
                    dismiss();
                    if (mEventCallback != null) {
                        mEventCallback.onClose(false);
                    }
                });
        RxView.clicks(mTxtConfirm)
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(v -> {
                    dismiss();
                    if (mEventCallback != null) {
                        mEventCallback.onClose(true);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar has to be removed before any content is added to the dialog, so this call
        // comes before inflating.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.dialog_fragment_prompt, container, false);
        initView(root);
        return root;
    }

    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            Context context = getContext();
            if (context == null) {
                // Falls back to the title view's context when the fragment has none.
                context = mTxtTitle.getContext();
            }
            mTxtTitle.setText(bundle.getString(ARG_KEY_TITLE));
            // The default is 18dp converted to pixels, because the size is applied in pixel units.
            mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    bundle.getInt(ARG_KEY_TITLE_TEXT_SIZE, DimensionsKt.dip(getContext(), 18)));
            mTxtTitle.setMaxLines(
                    bundle.getInt(ARG_KEY_TITLE_TEXT_MAX_LINES, 1));
            mTxtMessage.setText(bundle.getString(ARG_KEY_MESSAGE));
            String cancel = bundle.getString(ARG_KEY_CANCEL);
            // A missing label falls back to the cancel or confirm string resource.
            if (cancel == null) {
                cancel = context.getString(R.string.cancel);
            }
            mTxtCancel.setText(cancel);
            String confirm = bundle.getString(ARG_KEY_CONFIRM);
            if (confirm == null) {
                confirm = context.getString(R.string.confirm);
            }
            mTxtConfirm.setText(confirm);
            // getInt returns 0 for an absent key, so 0 means no override.
            int confirmTextColor = bundle.getInt(ARG_KEY_CONFIRM_TEXT_COLOR);
            if (confirmTextColor != 0) {
                mTxtConfirm.setTextColor(
                        ContextCompat.getColor(
                                context,
                                confirmTextColor));
            }

        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // 0.2 dims the screen behind the dialog only lightly.
            layoutParams.dimAmount = 0.2f;
            window.setAttributes(layoutParams);
        }
        // Called on every start, so the texts and styles are set again each time the dialog comes
        // back into view.
        initData();
    }

    /**
     * 用户点击之后的回调
     */
    public interface EventCallback {
        /**
         * @param confirmed 选择是否，true 表示肯定答复
         */
        void onClose(boolean confirmed);
    }

}

/*
 * Shows a confirmation dialog for forwarding a shared message, given as JSON in the arguments, to
 * one target room, with an optional extra text note. onCreateView reads the room id and content,
 * looks up the current session and room, and only then wires the buttons in initView. Confirm
 * closes the dialog and sends the shared event. If the note is not blank, the note is sent as a
 * second text event after the first succeeds. The outcome is reported through SendResultCallback
 * on the main thread.
 */
package com.syvonix.finochatmessage.chat.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.syvonix.finochat.components.utils.gson.GsonKt;
import com.syvonix.finochat.model.share.SharedMessageContent;
import com.syvonix.finochat.modules.base.BaseDialogFragment;
import com.syvonix.finochat.repository.image.loader.ImageLoaders;
import com.syvonix.finochat.repository.matrix.RoomUtils;
import com.syvonix.finochat.repository.message.MessageSendService;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatmessage.R;
import com.google.gson.JsonObject;
import com.jakewharton.rxbinding2.view.RxView;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.message.Message;

public class ShareContentDialogFragment extends BaseDialogFragment {

    /**
     * Argument keys: the target room id and the shared message as a JSON string.
     */
    public static final String ARG_KEY_TO_ROOM_ID = "ARG_KEY_TO_ROOM_ID";
    public static final String ARG_KEY_SHARE = "ARG_KEY_SHARE";

    private Room mToRoom;
    private MXSession mSession;

    private String mToRoomId;
    private String content;

    private MessageSendService mMessageSendService;
    private EditText mEdtLeaveMessage;

    private SendResultCallback mSendResultCallback;

    /**
     * Parses the stored JSON into SharedMessageContent and wraps its inner content object in a
     * message-type event from the current user to the target room. If parsing gives null, the
     * event is built with null content.
     */
    private Event buildEvent() {
        SharedMessageContent sharedMessageContent = GsonKt.getGson().fromJson(content, SharedMessageContent.class);
        JsonObject contentJsonObject = null;
        if (sharedMessageContent != null) {
            contentJsonObject = sharedMessageContent.getContent();
        }
        return new Event(Event.EVENT_TYPE_MESSAGE, contentJsonObject, mSession.getCredentials().userId, mToRoomId);
    }

    /**
     * A null message gives a null event, so an empty note produces no Message.
     */
    private Event buildEvent(Message message) {
        if (message == null) {
            return null;
        }
        return new Event(message, mSession.getCredentials().userId, mToRoomId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Hides the dialog's title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_fragment_forward, container, false);
        Bundle arguments = getArguments();
        // With no arguments, or empty content below, the layout is returned without initView. Its
        // buttons then have no click handlers and nothing can be sent.
        if (arguments == null) {
            return view;
        }
        mToRoomId = arguments.getString(ARG_KEY_TO_ROOM_ID);
        content = arguments.getString(ARG_KEY_SHARE);
        if (TextUtils.isEmpty(content)) {
            return view;
        }
        mSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        mToRoom = mSession != null ? mSession.getDataHandler().getRoom(mToRoomId) : null;
        if (mSession != null && mToRoom != null) {
            mMessageSendService = new MessageSendService(mSession, mToRoom);
            // With no data store, the buttons are also left unwired, even though the send service
            // was already created.
            if (mSession.getDataHandler().getStore() == null) {
                return view;
            }
            initView(view);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Dims the screen behind the dialog to 20%.
            params.dimAmount = 0.2f;
            window.setAttributes(params);
        }
    }

    private void initView(View view) {

        TextView tvRoomName = view.findViewById(R.id.tv_room_name); // 昵称
        tvRoomName.setText(RoomUtils.getRoomDisplayName(getActivity(), mSession, mToRoom));
        TextView tvNodeMessageContent = view.findViewById(R.id.tv_message_content);
        tvNodeMessageContent.setText("转发");
        TextView tvBtnCancel = view.findViewById(R.id.tv_cancel);
        tvBtnCancel.setText(getString(R.string.cancel));
        TextView tvBtnConfirm = view.findViewById(R.id.tv_confirm);
        tvBtnConfirm.setText(getString(R.string.confirm));
        ImageView imgAvatar = view.findViewById(R.id.iv_room_avatar);  // 头像
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ImageLoaders.roomAvatarLoader().load(activity,
                    mSession,
                    mToRoom,
                    imgAvatar);
        }


        mEdtLeaveMessage = view.findViewById(R.id.edt_leave_message);

        // throttleFirst drops repeat taps within one second of the first, so one burst of taps
        // closes or sends once. bindToLifecycle ends each subscription with the fragment's
        // lifecycle.
        RxView.clicks(tvBtnCancel)
                .compose(this.bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(o -> dismiss());

        RxView.clicks(tvBtnConfirm)
                .compose(this.bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(v -> forward());
    }

    private void forward() {
        // The dialog closes before sending starts, so the send result reaches the caller only
        // through mSendResultCallback, not through this view.
        dismiss();
        sendEvents();
    }

    private void sendEvents() {
        // The note decides how many sends happen. For example, " hi " trims to "hi", so
        // isLastEvent is false: the shared event goes first, and the note follows once it
        // succeeds. A blank note makes the shared event the last one.
        String leaveMessage = mEdtLeaveMessage.getText().toString().trim();
        boolean isLastEvent = TextUtils.isEmpty(leaveMessage);
        Event event = buildEvent();
        sendEvent(event, isLastEvent);
    }

    private Message buildLeaveMessage() {
        // The note is read again here, after the first send succeeds, not when confirm was tapped.
        String content = mEdtLeaveMessage.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        Message message = new Message();
        message.msgtype = Message.MSGTYPE_TEXT;
        message.body = content;
        // Clears the field once its text has been taken into the message.
        mEdtLeaveMessage.setText("");
        return message;
    }

    private void sendEvent(Event event, boolean isLastEvent) {
        mMessageSendService.sendEvent(event, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                // Success is reported only after the final event in the chain is sent.
                if (isLastEvent) {
                    showSuccess();
                } else {
                    // Sends the note as the second event, flagged as last so its success ends the
                    // chain. A failure here reports this second event.
                    sendEvent(buildEvent(buildLeaveMessage()), true);
                }
            }

            @Override
            public void onNetworkError(Exception e) {
                onError();
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onError();
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError();
            }

            private void onError() {
                // Every failure kind is reported the same way, with the event that failed and an
                // empty error message.
                showError(event, "");
            }
        });
    }

    private void showError(final Event mLastEditedEvent, final String errorMessage) {
        if (mSendResultCallback != null) {
            // The send callback may arrive off the main thread, so observeOn moves the listener
            // call onto the main thread.
            Observable.just(mLastEditedEvent)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(event -> {
                        mSendResultCallback.onFailure(event, errorMessage);
                    });
        }
    }

    private void showSuccess() {
        if (mSendResultCallback != null) {
            Observable.just(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(integer ->
                            mSendResultCallback.onSuccess());
        }
    }

    /**
     * With no callback set, send results are silently dropped.
     */
    public void setSendResultCallback(SendResultCallback callback) {
        mSendResultCallback = callback;
    }

    /**
     * Receives the forward result: success once, or failure with the event that failed.
     */
    public interface SendResultCallback {
        void onSuccess();

        void onFailure(Event event, String errorMessage);
    }
}

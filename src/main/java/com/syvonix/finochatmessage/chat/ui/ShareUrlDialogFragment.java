/*
 * Shows a confirm dialog for forwarding a shared link into one room, then sends the link as Matrix
 * events. onCreateView reads the target room ID and the SharedUrl from the arguments and resolves
 * the session, room and send service. Only when all of these are present does it call initView,
 * which fills in the room name, avatar and preview text and wires the buttons. Confirm dismisses
 * the dialog and calls sendEvents, which sends the "m.url" event first; if the leave-message box
 * had text, it sends a plain text event after the first one succeeds. Outcomes go to the optional
 * SendResultCallback on the main thread.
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

import androidx.fragment.app.FragmentActivity;

import com.syvonix.finochat.model.share.SharedUrl;
import com.syvonix.finochat.modules.base.BaseDialogFragment;
import com.syvonix.finochat.repository.image.loader.ImageLoaders;
import com.syvonix.finochat.repository.matrix.RoomUtils;
import com.syvonix.finochat.repository.message.MessageSendService;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatmessage.R;

import com.jakewharton.rxbinding2.view.RxView;

import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.message.Message;
import org.gallarel.androidsdk.rest.model.message.UrlInfo;
import org.gallarel.androidsdk.rest.model.message.UrlMessage;

public class ShareUrlDialogFragment extends BaseDialogFragment {

    /**
     * Argument keys the caller puts in the fragment's Bundle: the room ID as a String and the
     * SharedUrl as a Parcelable. Without both, the dialog is never wired.
     */
    public static final String ARG_KEY_TO_ROOM_ID = "ARG_KEY_TO_ROOM_ID";
    public static final String ARG_KEY_SHARE = "ARG_KEY_SHARE";

    private Room mToRoom;
    private String mToRoomId;
    private MXSession mSession;
    private SharedUrl mSharedUrl;

    private MessageSendService mMessageSendService;
    /**
     * Optional; while it is null, send results reach no one.
     */
    private SendResultCallback mSendResultCallback;

    private EditText mEdtLeaveMessage;

    /**
     * Receives the outcome of the forward. onFailure gets the event whose send failed and, from
     * this class, an empty error string.
     */
    public interface SendResultCallback {
        void onSuccess();

        void onFailure(Event event, String error);
    }

    /**
     * Wraps a message as an event from the current user into the target room, and passes null
     * through for a null message.
     */
    private Event buildEvent(Message message) {
        if (message == null) {
            return null;
        }
        return new Event(message, mSession.getCredentials().userId, mToRoomId);
    }

    /**
     * Reads the trimmed box text, so whitespace-only input counts as empty and yields null. It
     * clears the box once the message is built, so a second call returns null.
     */
    private Message buildLeaveMessage() {
        String leaveMessage = mEdtLeaveMessage.getText().toString().trim();
        if (TextUtils.isEmpty(leaveMessage)) {
            return null;
        }
        Message message = new Message();
        message.msgtype = Message.MSGTYPE_TEXT;
        message.body = leaveMessage;
        mEdtLeaveMessage.setText("");
        return message;
    }

    /**
     * Maps the SharedUrl into an "m.url" message. The description doubles as the plain body, and
     * info.domain and info.url both carry the link itself.
     */
    public UrlMessage buildUrlMessage() {
        UrlMessage urlMessage = new UrlMessage();
        urlMessage.msgtype = "m.url";
        urlMessage.body = mSharedUrl.getDescription();
        urlMessage.info = new UrlInfo();
        urlMessage.info.title = mSharedUrl.getTitle();
        urlMessage.info.description = mSharedUrl.getDescription();
        urlMessage.info.domain = mSharedUrl.getUrl();
        urlMessage.info.url = mSharedUrl.getUrl();
        urlMessage.info.image = mSharedUrl.getImageUrl();
        urlMessage.info.source = mSharedUrl.getSource();

        return urlMessage;
    }

    private Message buildSharedMessage() {
        return buildUrlMessage();
    }

    /**
     * Dismisses before sending. Sending goes on through the callbacks after the dialog closes, and
     * results reach the caller only through SendResultCallback.
     */
    private void forward() {
        dismiss();
        sendEvents();
    }

    /**
     * Picks the preview line by fallback: the title, else the description, else the URL. For
     * example, an empty title with the description "News" shows "News".
     */
    private String getSharedContent() {
        String title = mSharedUrl.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = mSharedUrl.getDescription();
        }
        if (TextUtils.isEmpty(title)) {
            title = mSharedUrl.getUrl();
        }
        return title;
    }

    private void initView(View root) {
        ((TextView) root.findViewById(R.id.tv_room_name)).setText(RoomUtils.getRoomDisplayName(getActivity(),
                mSession, mToRoom));
        ((TextView) root.findViewById(R.id.tv_message_content)).setText(getSharedContent());

        TextView tvCancel = root.findViewById(R.id.tv_cancel);
        tvCancel.setText(getString(R.string.cancel));

        TextView tvConfirm = root.findViewById(R.id.tv_confirm);
        tvConfirm.setText(getString(R.string.confirm));

        ImageView ivRoomAvatar = root.findViewById(R.id.iv_room_avatar);
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            ImageLoaders.roomAvatarLoader().load(activity, mSession, mToRoom, ivRoomAvatar);
        }

        mEdtLeaveMessage = root.findViewById(R.id.edt_leave_message);

        // throttleFirst keeps only the first tap in each one-second window, so a double tap on
        // confirm cannot start two forwards.
        RxView.clicks(tvCancel)
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(o -> dismiss());

        RxView.clicks(tvConfirm)
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(o -> forward());
    }

    /**
     * Sends one event through MessageSendService. When isLastEvent is false, success builds the
     * leave message from the box and sends it as the last event, so the text is read only after
     * the URL event succeeds. All three failure kinds report the event that failed, so a failed
     * URL event ends the chain before any text is sent.
     */
    private void sendEvent(Event event, boolean isLastEvent) {
        mMessageSendService.sendEvent(event, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                if (isLastEvent) {
                    showSuccess();
                } else {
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
                ShareUrlDialogFragment.this.showError(event, "");
            }
        });
    }

    /**
     * isLastEvent is true exactly when the trimmed box is empty. For example, "  " sends only the
     * URL event, while "hi" sends the URL event and then "hi".
     */
    private void sendEvents() {
        Event eventSharedMessage = buildEvent(buildSharedMessage());
        sendEvent(eventSharedMessage, TextUtils.isEmpty(mEdtLeaveMessage.getText().toString().trim()));
    }

    private void showError(Event event, String error) {
        if (mSendResultCallback != null) {
            // observeOn moves delivery to the main thread, whichever thread the ApiCallback ran
            // on.
            Single.just(event).observeOn(AndroidSchedulers.mainThread()).subscribe(ev -> mSendResultCallback.onFailure(ev, error));
        }
    }

    private void showSuccess() {
        if (mSendResultCallback != null) {
            Single.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> mSendResultCallback.onSuccess());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the default dialog title bar before the content is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = inflater.inflate(R.layout.dialog_fragment_forward, container, false);
        Bundle bundle = getArguments();
        if (bundle == null) {
            return contentView;
        }

        mToRoomId = bundle.getString(ARG_KEY_TO_ROOM_ID);
        mSharedUrl = bundle.getParcelable(ARG_KEY_SHARE);

        // Each guard below returns the inflated layout without calling initView, which leaves the
        // texts unset and the buttons without handlers.
        if (TextUtils.isEmpty(mToRoomId)
                || mSharedUrl == null
                || mSharedUrl.getUrl().isEmpty()) {
            return contentView;
        }

        mSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        if (mSession == null) {
            return contentView;
        }
        mToRoom = mSession.getDataHandler().getRoom(mToRoomId);
        if (mToRoom == null) {
            return contentView;
        }

        mMessageSendService = new MessageSendService(mSession, mToRoom);

        if (mSession.getDataHandler().getStore() == null) {
            return contentView;
        }

        initView(contentView);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        if(window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // 0.2 only lightly dims what lies behind the dialog, on the platform's scale from 0
            // (no dim) to 1 (fully dark).
            layoutParams.dimAmount = 0.2f;
            window.setAttributes(layoutParams);
        }
    }

    public void setSendResultCallback(SendResultCallback sendResultCallback) {
        mSendResultCallback = sendResultCallback;
    }

}

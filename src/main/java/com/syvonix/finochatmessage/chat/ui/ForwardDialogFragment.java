/*
 * Confirmation dialog for forwarding either a stored chat message or a knowledge item into a
 * target room, showing the room's name and avatar, a text preview and an optional leave-message
 * box. Arguments supply the user, source room, target room and forward content; if any is missing
 * or cannot be resolved, the view is returned without wiring, so its buttons do nothing.
 * Confirming closes the dialog and sends through one of two paths: when the net-disk feature is
 * on, a ForwardMultiReq is built and sent first, and media URLs are replaced by the net-disk
 * result; otherwise the event goes straight to the room. After the forwarded event succeeds, a
 * non-empty leave message is sent as a second text event, and the result is reported once through
 * SendResultCallback on the main thread.
 */
package com.syvonix.finochatmessage.chat.ui;

import android.annotation.SuppressLint;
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

import com.syvonix.finochat.model.forward.Forward;
import com.syvonix.finochat.model.forward.KnowledgeForward;
import com.syvonix.finochat.model.forward.MessageForward;
import com.syvonix.finochat.model.space.ForwardMultiReq;
import com.syvonix.finochat.model.space.SecurityWall;
import com.syvonix.finochat.modules.base.BaseDialogFragment;
import com.syvonix.finochat.repository.SessionKt;
import com.syvonix.finochat.repository.image.loader.ImageLoaders;
import com.syvonix.finochat.repository.matrix.MessageFlagKt;
import com.syvonix.finochat.repository.matrix.RoomUtils;
import com.syvonix.finochat.repository.message.MessageSendService;
import com.syvonix.finochat.repository.netdisk.NetdiskService;
import com.syvonix.finochat.rest.BaseNetDiskApiKt;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatmessage.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.jakewharton.rxbinding2.view.RxView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.data.store.IMXStore;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.message.FileMessage;
import org.gallarel.androidsdk.rest.model.message.LocationMessage;
import org.gallarel.androidsdk.rest.model.message.MediaMessage;
import org.gallarel.androidsdk.rest.model.message.Message;
import org.gallarel.androidsdk.rest.model.message.UrlInfo;
import org.gallarel.androidsdk.rest.model.message.UrlMessage;
import org.gallarel.androidsdk.util.JsonUtils;

/**
 * description: 转发弹框
 */
@SuppressLint("CheckResult")
public class ForwardDialogFragment extends BaseDialogFragment {

    public static final String ARG_KEY_USER_ID = "ARG_KEY_USER_ID";
    public static final String ARG_KEY_FROM_ROOM_ID = "ARG_KEY_FROM_ROOM_ID";
    public static final String ARG_KEY_TO_ROOM_ID = "ARG_KEY_TO_ROOM_ID";
    public static final String ARG_KEY_FORWARD_CONTENT = "ARG_KEY_FORWARD_CONTENT";

    private MXSession mSession;
    private IMXStore mStore;
    private Room mToRoom;
    private String mFromRoomId; // 转发源房间
    private String mToRoomId; // 转发目标房间
    /**
     * Parcelable content whose type string decides whether it is cast to MessageForward or
     * KnowledgeForward.
     */
    private Forward mForward;
    private EditText mEdtLeaveMessage;

    /**
     * Sends events into the target room; built only after the session, rooms and store resolve.
     */
    private MessageSendService mMessageSendService;

    /**
     * Optional; when null, send results are not reported anywhere.
     */
    private SendResultCallback mSendResultCallback;

    public interface SendResultCallback {
        void onSuccess();

        /**
         * In the shown code path is always passed as an empty string.
         */
        void onFailure(Event event, String path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_fragment_forward, container, false);
        // Each early return below leaves initView uncalled, so the dialog shows its raw layout
        // with no listeners.
        Bundle arguments = getArguments();
        if (arguments == null) {
            return view;
        }
        String userId = arguments.getString(ARG_KEY_USER_ID);
        mFromRoomId = arguments.getString(ARG_KEY_FROM_ROOM_ID);
        mToRoomId = arguments.getString(ARG_KEY_TO_ROOM_ID);
        mForward = arguments.getParcelable(ARG_KEY_FORWARD_CONTENT);
        if (TextUtils.isEmpty(userId) ||
                TextUtils.isEmpty(mFromRoomId) ||
                TextUtils.isEmpty(mToRoomId) ||
                mForward == null) {
            return view;
        }
        mSession = ServiceFactory.getInstance().getSessionManager().getSession(userId);
        if (mSession == null) {
            return view;
        }
        Room fromRoom = mSession.getDataHandler().getRoom(mFromRoomId);
        mToRoom = mSession.getDataHandler().getRoom(mToRoomId);
        if (mSession == null || fromRoom == null || mToRoom == null) {
            return view;
        }
        mStore = mSession.getDataHandler().getStore();
        if (mStore == null) {
            return view;
        }
        mMessageSendService = new MessageSendService(mSession, mToRoom);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // A dim of 0.2 darkens the screen behind the dialog only slightly.
            params.dimAmount = 0.2f;
            window.setAttributes(params);
        }
    }

    private void initView(@NonNull View view) {
        TextView roomName = view.findViewById(R.id.tv_room_name);
        roomName.setText(RoomUtils.getRoomDisplayName(getActivity(), mSession, mToRoom));

        TextView messageContent = view.findViewById(R.id.tv_message_content);
        // Null content from getMessageContent leaves the preview line empty.
        messageContent.setText(getMessageContent());

        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        tvCancel.setText(getString(R.string.cancel));
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        tvConfirm.setText(getString(R.string.confirm));

        ImageView avatar = view.findViewById(R.id.iv_room_avatar);
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            ImageLoaders.roomAvatarLoader().load(activity, mSession, mToRoom, avatar);
        }

        mEdtLeaveMessage = view.findViewById(R.id.edt_leave_message);

        // throttleFirst drops further taps within one second of the first, so a fast double tap
        // cannot forward twice; bindToLifecycle ends the click streams with the fragment.
        RxView.clicks(tvCancel)
                .compose(this.bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    dismiss();
                });
        RxView.clicks(tvConfirm)
                .compose(this.bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    forward();
                });
    }

    private void forward() {
        // The dialog closes before sending, so outcomes are seen only through SendResultCallback.
        dismiss();

        if (SessionKt.getFinoFeature().isNetDisk()) {
            forwardToNetDisk();
        } else {
            sendEvents();
        }
    }

    private void forwardToNetDisk() {
        Message message = buildForwardMessage();
        // A null message (missing source event or unsupported type) ends the forward silently,
        // with no callback.
        if (message == null) {
            return;
        }
        // 网盘对文件、图片等消息的处理和普通房间不一致，其他的消息是一样的
        Event event = buildEvent(message);
        // The request may need network lookups for media files, so it is built asynchronously on
        // the io scheduler before the forward call.
        Single<ForwardMultiReq> reqObservable = reqSingle(event, message);
        if (reqObservable == null) {
            return;
        }

        reqObservable.subscribeOn(Schedulers.io()).subscribe(r -> {
            forwardToNetDisk(event, message, r);
        }, throwable -> {
            showError(event, "");
        });
    }

    /**
     * For media messages, fetches the file's security-wall data and public flag for the same URL
     * and zips the two replies into one request; isDecrypted is true exactly when a wall object
     * came back. Other messages get a request with no URL, both flags false and no wall. In both
     * cases the event content is serialized with Gson and the target list holds only mToRoomId.
     */
    private Single<ForwardMultiReq> reqSingle(Event event, Message message) {
        List<String> roomId = new ArrayList<>();
        roomId.add(mToRoomId);
        Gson gson = new GsonBuilder().create();
        if (message instanceof MediaMessage) {
            String url = ((MediaMessage) message).getUrl();
            return BaseNetDiskApiKt.getBaseNetDiskApi().getSecurityWall(url).zipWith(
                    BaseNetDiskApiKt.getBaseNetDiskApi().isPublic(url),
                    (body, publicFile) -> {
                        boolean ispublic = publicFile.getPublic();
                        SecurityWall wall = body.getSecurityWall();
                        boolean isDecrypted = wall == null ? false : true;
                        return new ForwardMultiReq(
                                mSession.getMyUserId(),
                                message.msgtype,
                                gson.toJson(event.getContent()),
                                url,
                                ServiceFactory.getInstance().
                                        getSessionManager().
                                        getCurrentSession().
                                        getMyUserId(),
                                mFromRoomId, null, ispublic,
                                isDecrypted, roomId, new ArrayList<>(),
                                wall);
                    });
        } else {
            return Single.just(new ForwardMultiReq(
                    mSession.getMyUserId(),
                    message.msgtype,
                    gson.toJson(event.getContent()),
                    null,
                    ServiceFactory.getInstance().
                            getSessionManager().
                            getCurrentSession().
                            getMyUserId(),
                    mFromRoomId, null, false,
                    false, roomId, new ArrayList<>(),
                    null));
        }
    }

    /**
     * Sends the request to the net disk and, on success, posts the event into the room; any
     * failure is reported through showError with the original event.
     */
    private void forwardToNetDisk(Event event, Message message, ForwardMultiReq req) {
        NetdiskService.forwardMultiple(req).subscribeOn(Schedulers.io()).subscribe(res -> {
            if (message instanceof MediaMessage) {
                List<String> successRoom = res.getSuccessRoom();
                // For media, no successful room means nothing is posted and no callback fires.
                if (successRoom.size() < 1) {
                    return;
                }
                // 有安全墙的文件，消息加上flag 2
                if (req.getSecurityWall() != null) {
                    // Flag 2 is added only when the request carried a security wall, so the posted
                    // message records that the file is walled.
                    MessageFlagKt.addFlag(message, 2);
                }
                // 用返回的successRes替换url
                List<String> successRes = res.getSuccessRes();
                ((MediaMessage) message).setUrl(null, successRes.get(0));
                event.updateContent(JsonUtils.toJson(message));
                // isLastEvent is true when the trimmed leave message is empty, meaning success can
                // be reported right after this event.
                sendEvent(event, TextUtils.isEmpty(mEdtLeaveMessage.getText().toString().trim()));
            } else {
                sendEvent(event, TextUtils.isEmpty(mEdtLeaveMessage.getText().toString().trim()));
            }
        }, throwable -> {
            showError(event, "");
        });

    }

    /**
     * Direct path used when the net-disk feature is off: the stored content is forwarded
     * unchanged.
     */
    private void sendEvents() {
        Message message = buildForwardMessage();
        if (message != null) {
            sendEvent(buildEvent(message), TextUtils.isEmpty(mEdtLeaveMessage.getText().toString().trim()));
        }
    }

    /**
     * Chains the forward and the leave message. Example with leave text "hi": the forward is sent
     * with isLastEvent false, its success sends "hi" with isLastEvent true, and that success calls
     * showSuccess. With empty or whitespace-only text, the forward is sent with isLastEvent true
     * and success is reported at once. A failure of either event reports that event through
     * showError.
     */
    private void sendEvent(final Event event, final boolean isLastEvent) {
        mMessageSendService.sendEvent(event, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                // 如果有留言，发送留言消息
                if (isLastEvent) {
                    showSuccess();
                } else if (!mEdtLeaveMessage.getText().toString().isEmpty()) {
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
                showError(event, "");
            }
        });
    }

    private Event buildEvent(Message message) {
        // The event is attributed to the session's own user id and addressed to the target room.
        return new Event(message, mSession.getCredentials().userId, mToRoomId);
    }

    /**
     * Both result methods hop to the main thread through a one-item Single, because they are
     * reached from io-scheduler subscribers and send callbacks.
     */
    private void showSuccess() {
        if (mSendResultCallback != null) {
            Single.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> {
                mSendResultCallback.onSuccess();
            });
        }
    }

    private void showError(Event event, String path) {
        if (mSendResultCallback != null) {
            Single.just(event).observeOn(AndroidSchedulers.mainThread()).subscribe(errorEvent -> {
                mSendResultCallback.onFailure(errorEvent, path);
            });
        }
    }

    @Nullable
    private Message buildForwardMessage() {
        Message message = null;
        // Looks up the original event by id in the source room's store; only m.room.message events
        // are rebuilt, using the converter that matches their msgtype.
        if ("FORWARD_TYPE_MESSAGE".equals(mForward.type)) {
            MessageForward messageForward = (MessageForward) mForward;
            Event event = mStore.getEvent(messageForward.eventId, mFromRoomId);
            if (event == null) {
                return null;
            }
            if ("m.room.message".equals(event.getType())) {
                String msgType = JsonUtils.getMessageMsgType(event.getContent());
                // Replaced by an empty string because switching on a null String throws a
                // NullPointerException; an empty or unlisted msgtype leaves message null.
                if (msgType == null) {
                    msgType = "";
                }
                switch (msgType) {
                    case "m.text":
                    case "m.alert":
                    case "m.emote":
                        message = JsonUtils.toMessage(event.getContent());
                        break;
                    case "m.image":
                        message = JsonUtils.toImageMessage(event.getContent());
                        break;
                    case "m.video":
                        message = JsonUtils.toVideoMessage(event.getContent());
                        break;
                    case "m.audio":
                        message = JsonUtils.toAudioMessage(event.getContent());
                        break;
                    case "m.file":
                        message = JsonUtils.toFileMessage(event.getContent());
                        break;
                    case "m.url":
                        message = JsonUtils.toUrlMessage(event.getContent());
                        break;
                    case "m.location":
                        message = JsonUtils.toLocationMessage(event.getContent());
                        break;
                }
            }
        } else if ("FORWARD_TYPE_KNOWLEDGE".equals(mForward.type)) {
            KnowledgeForward knowledgeForward = (KnowledgeForward) mForward;
            // Knowledge items become a new m.url message rather than a copy of a stored event.
            message = buildUrlMessage(knowledgeForward);
        }
        return message;
    }

    private Message buildLeaveMessage() {
        // The box is read trimmed and then cleared, so later reads of it find it empty.
        String leaveMessage = mEdtLeaveMessage.getText().toString().trim();
        Message message = new Message();
        message.msgtype = "m.text";
        message.body = leaveMessage;
        mEdtLeaveMessage.setText("");
        return message;
    }

    /**
     * Copies every knowledge field into UrlInfo; body comes from the knowledge body, not from its
     * URL.
     */
    private UrlMessage buildUrlMessage(KnowledgeForward knowledgeForward) {
        UrlMessage urlMessage = new UrlMessage();
        urlMessage.msgtype = "m.url";
        urlMessage.body = knowledgeForward.body;
        urlMessage.info = new UrlInfo();
        urlMessage.info.title = knowledgeForward.title;
        urlMessage.info.description = knowledgeForward.description;
        urlMessage.info.domain = knowledgeForward.domain;
        urlMessage.info.url = knowledgeForward.url;
        urlMessage.info.image = knowledgeForward.image;
        urlMessage.info.source = knowledgeForward.source;
        return urlMessage;
    }

    @Nullable
    private String getMessageContent() {
        String content = null;
        if ("FORWARD_TYPE_MESSAGE".equals(mForward.type)) {
            MessageForward messageForward = (MessageForward) mForward;
            Event event = mStore.getEvent(messageForward.eventId, mFromRoomId);
            if (event == null) {
                return null;
            }
            if ("m.room.message".equals(event.getType())) {
                String msgType = JsonUtils.getMessageMsgType(event.getContent());
                if (msgType == null) {
                    msgType = "";
                }
                switch (msgType) {
                    case "m.text":
                    case "m.alert":
                    case "m.emote":
                        Message message = JsonUtils.toMessage(event.getContent());
                        content = message.dsbody();
                        break;
                    case "m.image":
                        content = "[" + getString(R.string.message_type_picture) + "]";
                        break;
                    case "m.video":
                        content = "[" + getString(R.string.message_type_video) + "]";
                        break;
                    case "m.audio":
                        content = "[" + getString(R.string.message_type_audio) + "]";
                        break;
                    case "m.file":
                        FileMessage fileMessage = JsonUtils.toFileMessage(event.getContent());
                        content = "[" + getString(R.string.file) + "]" + fileMessage.body;
                        break;
                    case "m.url":
                        UrlMessage urlMessage = JsonUtils.toUrlMessage(event.getContent());
                        content = urlMessage.info == null ? "" : urlMessage.info.title;
                        break;
                    case "m.location":
                        LocationMessage locationMessage = JsonUtils.toLocationMessage(event.getContent());
                        content = locationMessage.body;
                        break;
                }
            }
        } else if ("FORWARD_TYPE_KNOWLEDGE".equals(mForward.type)) {
            KnowledgeForward knowledgeForward = (KnowledgeForward) mForward;
            // Knowledge items preview as their title alone.
            content = knowledgeForward.title;
        }
        return content;
    }

    public void setSendResultCallback(SendResultCallback sendResultCallback) {
        this.mSendResultCallback = sendResultCallback;
    }

}

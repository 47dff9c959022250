/*
 * Shows a confirmation dialog for sharing the files in a SharedFile to one room or to several
 * rooms, then uploads them and posts the resulting messages. onCreateView reads the arguments,
 * resolves the target rooms and binds the views, and the confirm button calls send, which starts a
 * FileUploader for one room. Each uploader's listener counts finished files and starts the next
 * room's uploader once the current room has all of them. When every file has reached every room,
 * it dismisses the dialog, finishes the activity and opens the home screen. Uploaded events are
 * sent directly, or forwarded through NetdiskService when the share carries a SpaceFile. The
 * counters and room queue are shared by all uploaders, which only works because rooms are handled
 * one after another.
 */
package com.syvonix.finochatmessage.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.model.share.SharedFile;
import com.syvonix.finochat.model.space.ForwardMultiReq;
import com.syvonix.finochat.model.space.SpaceFile;
import com.syvonix.finochat.model.space.UploadFile;
import com.syvonix.finochat.modules.base.BaseDialogFragment;
import com.syvonix.finochat.repository.image.loader.ImageLoaders;
import com.syvonix.finochat.repository.matrix.MessageFlagKt;
import com.syvonix.finochat.repository.matrix.RoomUtils;
import com.syvonix.finochat.repository.message.MessageSendService;
import com.syvonix.finochat.repository.netdisk.NetdiskService;
import com.syvonix.finochat.repository.upload.FileUploadListener;
import com.syvonix.finochat.repository.upload.FileUploader;
import com.syvonix.finochat.repository.upload.SharedDataItem;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.AppUtils;
import com.syvonix.finochat.utils.Log;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.select.adapter.ChatAvatarsAdapter;
import com.google.gson.GsonBuilder;

import com.jakewharton.rxbinding2.view.RxView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.jetbrains.anko.ToastsKt;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.message.MediaMessage;
import org.gallarel.androidsdk.rest.model.message.Message;
import org.gallarel.androidsdk.util.JsonUtils;

import retrofit2.HttpException;

/**
 * Expects the shared file under ARG_KEY_SHARE and either one room id or a list of room ids in its
 * arguments; without them the layout is returned without initView, so no send can start.
 */
@SuppressLint("CheckResult")
public class ShareFileDialogFragment extends BaseDialogFragment {
    public static final String ARG_KEY_SHARE = "ARG_KEY_SHARE";
    public static final String ARG_KEY_TO_ROOM_ID = "ARG_KEY_TO_ROOM_ID";
    /**
     * Takes precedence over ARG_KEY_TO_ROOM_ID when both are present, because onCreateView checks
     * the list first.
     */
    public static final String ARG_KEY_TO_ROOM_IDS = "ARG_KEY_TO_ROOM_IDS";
    private static final String TAG = "ShareFileDialogFragment";

    private SendResultCallback mSendResultCallback;
    private SharedFile sharedFile;
    private Room mToRoom;
    private String mToRoomId;
    private MXSession mSession;
    private EditText mEdtLeaveMessage;
    private RelativeLayout rlMessageBoard;
    private LinearLayout rlProgress;
    private TextView tvProgress;
    /**
     * Files finished across all rooms; it is compared against uploadUserNum times the file count
     * to detect the end of the whole send.
     */
    private int uploadedCount = 0;
    /**
     * Files finished for the room currently uploading; it is reset to zero when it reaches the
     * file count, which is what triggers the next room.
     */
    private int singleUserUploadedCount = 0;
    /**
     * Number of target rooms: the size of the id list in multi-room mode, otherwise one.
     */
    private int uploadUserNum = 1;
    private Activity activity;
    /**
     * Set once any upload reports the failed status and never cleared here, so the progress text
     * keeps showing the error afterwards.
     */
    private boolean existUploadError = false;
    private ArrayList<String> mToRoomIds;
    /**
     * Created only in multi-room mode; initView uses its presence to choose between the avatar
     * strip and the single room header.
     */
    private ChatAvatarsAdapter selectedChatAvatarsAdapter;
    /**
     * Rooms still waiting for an upload, consumed from the end; null in single-room mode.
     */
    ArrayList<Room> mRoomList;

    /**
     * Returns the trimmed text of the leave-message box as a plain text message, or null when the
     * box is blank or holds only whitespace, so an empty message is never sent.
     */
    private Message buildLeaveMessage() {
        String content = mEdtLeaveMessage.getText().toString().trim();

        if (TextUtils.isEmpty(content)) {
            return null;
        }
        Message message = new Message();
        message.msgtype = Message.MSGTYPE_TEXT;
        message.body = content;
        return message;
    }

    /**
     * Wraps the message in an event from the current user addressed to mToRoomId; a null message
     * yields null, matching the blank case of buildLeaveMessage.
     */
    private Event buildEvent(Message message) {
        if (message == null) {
            return null;
        }
        return new Event(message, mSession.getCredentials().userId, mToRoomId);
    }

    /**
     * Builds an uploader for one room whose listener drives the whole send: it updates progress,
     * advances to the next room and ends the flow. The MessageSendService is made here so events
     * from this uploader go to the same room.
     */
    private FileUploader createFileUploader(final Activity activity, Room room) {
        final FileUploader fileUploader = new FileUploader(getContext(), room);
        final MessageSendService mMessageSendService = new MessageSendService(mSession, room);

        FileUploadListener listener = new FileUploadListener() {
            @Override
            public void onProgressChanged(String tag, int uploadPercentage) {
                Log.e(TAG, "onProgressChanged " + tag + ", " + uploadPercentage);
                updateProgress(fileUploader);
            }

            @Override
            public void onStatusChanged(String tag, int status) {
                Log.e(TAG, "onStatusChanged " + tag + ", " + status);
                // 5: upload finished
                if (status == 5) {
                    uploadedCount++;
                    singleUserUploadedCount++;
                    Log.e(TAG, "onStatusChanged uploadedCount == " + uploadedCount);
                    // All files for this room are done, so the per-room counter is reset and the
                    // next queued room is started. Starting it inside this callback is what keeps
                    // rooms from uploading in parallel.
                    if (singleUserUploadedCount == sharedFile.getSharedData().size()) {
                        singleUserUploadedCount = 0;
                        if (mRoomList != null && mRoomList.size() > 0) {
                            // Rooms are taken from the end of the list, so ids [A, B, C] are
                            // uploaded in the order C, B, A.
                            int index = mRoomList.size() - 1;
                            startFileUploader(mRoomList.get(index), sharedFile.getSharedData());
                            mRoomList.remove(index);
                        }
                    }
                    // Completion check over all rooms: for example, 3 rooms with 2 files each
                    // finish when uploadedCount reaches 6.
                    if (uploadedCount == uploadUserNum * sharedFile.getSharedData().size()) {
                        mEdtLeaveMessage.setText("");
                        dismiss();
                        // The activity is finished and the home screen opened only when an
                        // activity was captured; otherwise the dialog is just dismissed.
                        if (activity != null) {
                            activity.finish();
                            Intent intent = AppUtils.getHomeIntent(activity);
                            startActivity(intent);
                        }
                    }
                }
                // Runs on every status change, including right after the per-room counter was
                // reset above.
                updateProgress(fileUploader);
            }

            @Override
            public void onEventAvailable(final Event event, final ArrayList<String> urls) {
                // Without a SpaceFile the uploaded event is sent as it is. With one, only message
                // events whose content parses to a MediaMessage go through the forward call, and
                // any other event is not sent.
                SpaceFile spaceFile = sharedFile.getSpaceFile();
                if (spaceFile == null) {
                    sendEvent(event, mMessageSendService, activity);
                } else {
                    if (Event.EVENT_TYPE_MESSAGE.equals(event.getType())) {
                        Message message = JsonUtils.toMessage(event.getContent());
                        if (message instanceof MediaMessage) {
                            if (sharedFile.getSecurityWall() != null) {
                                // Flag 2 is added to the media message only when the share has a
                                // security wall.
                                MessageFlagKt.addFlag(message, 2);
                            }

                            sendForward(spaceFile, urls, event, (MediaMessage) message, activity, mMessageSendService);
                        }
                    }
                }
            }
        };
        fileUploader.setListener(listener);
        return fileUploader;
    }

    private void sendForward(SpaceFile spaceFile,
                             ArrayList<String> urls,
                             Event event,
                             MediaMessage message,
                             Activity activity,
                             MessageSendService mMessageSendService) {
        boolean traceable = sharedFile.isTraceable();

        // Asks the netdisk service to forward the file for the given urls. The request carries the
        // message as JSON with its url, the space file's owner and public setting, the traceable
        // flag and the security wall.
        NetdiskService.forwardMultiple(
                new ForwardMultiReq(
                        mSession.getMyUserId(),
                        message.msgtype,
                        new GsonBuilder().create().toJson(message),
                        message.getUrl(),
                        ServiceFactory.getInstance().getSessionManager().getCurrentSession().getMyUserId(),
                        null,
                        spaceFile.getOwner(),
                        spaceFile.getPublic(),
                        traceable,
                        urls,
                        new ArrayList<>(),
                        sharedFile.getSecurityWall())
        ).subscribeOn(Schedulers.io())
                .doOnSuccess((forwardMultiRsp) -> {
                    // Runs on the io thread. The same message and event are rewritten for each
                    // index, taking the i-th success resource as the new url before each send.
                    for (int i = 0; i < forwardMultiRsp.getSuccessRoom().size(); i++) {
                        message.setUrl(null, forwardMultiRsp.getSuccessRes().get(i));
                        event.updateContent(JsonUtils.toJson(message));
                        sendEvent(event, mMessageSendService, activity);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                }, throwable -> {
                    // Falls back to the session manager's context when the fragment is no longer
                    // added, as happens once the dialog has been dismissed.
                    Context context = isAdded() ? getContext() : ServiceFactory.getInstance().getSessionManager().getContext();
                    if (throwable instanceof HttpException) {
                        // HTTP 410 Gone shows the error_delete text; every other failure, HTTP or
                        // not, shows send_failure.
                        if (((HttpException) (throwable)).code() == HttpURLConnection.HTTP_GONE) {
                            ToastsKt.toast(context, context.getString(R.string.error_delete));
                        } else {
                            ToastsKt.toast(context, context.getString(R.string.send_failure));
                        }
                    } else {
                        ToastsKt.toast(context, context.getString(R.string.send_failure));
                    }
                });

    }

    /**
     * Sends one event through the room's send service and reports the outcome through the callback
     * below.
     */
    private void sendEvent(Event event, MessageSendService mMessageSendService, Activity activity) {
        mMessageSendService.sendEvent(event, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                // Shows the success toast only if every file for every room has finished when this
                // send succeeds; earlier successes show nothing.
                if (uploadedCount == sharedFile.getSharedData().size() * uploadUserNum) {
                    // Uses the fragment's own strings while it is attached, otherwise the session
                    // manager's context, since the dialog may already be dismissed.
                    if (isAdded() && getFragmentManager() != null) {
                        ToastsKt.toast(activity, getString(R.string.send_ok));
                    } else {
                        Context context = ServiceFactory.getInstance().getSessionManager().getContext();
                        ToastsKt.toast(context, context.getString(R.string.send_ok));
                    }
                }
            }

            @Override
            public void onNetworkError(Exception e) {
                onError();
            }

            @Override
            public void onMatrixError(MatrixError matrixError) {
                onError();
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError();
            }

            // All three failure kinds report the same event to the result callback with an empty
            // message.
            private void onError() {
                showError(event, "");
            }
        });
    }

    /**
     * Sends the leave message to this service's room if the user typed one; a blank box sends
     * nothing.
     */
    private void sendLeaveEvent(MessageSendService mMessageSendService, Activity activity) {
        Message leaveMessage = buildLeaveMessage();
        if (leaveMessage != null) {
            Event event = buildEvent(leaveMessage);
            sendEvent(event, mMessageSendService, activity);
        }
    }

    /**
     * Binds the board, which shows the target and a preview, plus the leave-message box and the
     * progress panel that replaces the board while sending.
     */
    private void initView(View rootView) {
        rlMessageBoard = rootView.findViewById(R.id.rlMessageBoard);
        rlMessageBoard.setVisibility(View.VISIBLE);
        TextView tvRoomName = rootView.findViewById(R.id.tv_room_name);
        TextView tvMessage = rootView.findViewById(R.id.tv_message_content);
        tvMessage.setText(getMessageContent());
        TextView tvCancel = rootView.findViewById(R.id.tv_cancel);
        tvCancel.setText(getString(R.string.cancel));
        TextView tvConfirm = rootView.findViewById(R.id.tv_confirm);
        tvConfirm.setText(getString(R.string.confirm));
        ImageView ivRoomAvatar = rootView.findViewById(R.id.iv_room_avatar);
        RecyclerView rlReceiverList = rootView.findViewById(R.id.rl_receiver_list);
        // Multi-room mode shows a horizontal strip of the selected chats instead of a single
        // avatar and name.
        if (selectedChatAvatarsAdapter != null) {
            rlReceiverList.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rlReceiverList.setLayoutManager(layoutManager);
            rlReceiverList.setAdapter(selectedChatAvatarsAdapter);
            selectedChatAvatarsAdapter.insertedList(mToRoomIds, true);
            ivRoomAvatar.setVisibility(View.GONE);
            tvRoomName.setVisibility(View.GONE);
        } else {
            tvRoomName.setText(RoomUtils.getRoomDisplayName(activity, mSession, mToRoom));
            if (activity != null) {
                ImageLoaders.roomAvatarLoader().load(activity, mSession, mToRoom, ivRoomAvatar);
            }
            rlReceiverList.setVisibility(View.GONE);
            ivRoomAvatar.setVisibility(View.VISIBLE);
            tvRoomName.setVisibility(View.VISIBLE);
        }
        mEdtLeaveMessage = rootView.findViewById(R.id.edt_leave_message);
        // throttleFirst keeps only the first click in each second, so a double tap on confirm does
        // not start two sends.
        RxView.clicks(tvCancel)
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(o -> dismiss());
        RxView.clicks(tvConfirm)
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(o -> send());

        rlProgress = rootView.findViewById(R.id.rlProgress);
        rlProgress.setVisibility(View.GONE);
        tvProgress = rootView.findViewById(R.id.tvProgress);
        TextView tvCancelBottom = rootView.findViewById(R.id.tvCancel);
        RxView.clicks(tvCancelBottom)
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(o -> dismiss());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is set, which is why
        // it comes first.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.dialog_fragment_send, container, false);
        Bundle bundle = getArguments();
        // Each early return below gives back the bare layout without initView, so the buttons stay
        // unbound and nothing can be sent.
        if (bundle == null) {
            return rootView;
        }
        activity = getActivity();
        sharedFile = bundle.getParcelable(ARG_KEY_SHARE);
        if (sharedFile == null || sharedFile.getSharedData().isEmpty()) {
            return rootView;
        }
        mToRoomId = bundle.getString(ARG_KEY_TO_ROOM_ID);
        mToRoomIds = bundle.getStringArrayList(ARG_KEY_TO_ROOM_IDS);
        mSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        if (mSession == null) {
            return rootView;
        }
        if (mToRoomIds != null) {
            selectedChatAvatarsAdapter = new ChatAvatarsAdapter(activity, mSession);
            uploadUserNum = mToRoomIds.size();
            mRoomList = new ArrayList<>();
            for (String roomId : mToRoomIds) {
                // Rooms are looked up in the order of the id list; the list is later consumed from
                // its end.
                Room room = mSession.getDataHandler().getRoom(roomId);
                mRoomList.add((room));
            }
        } else if (mToRoomId != null) {
            uploadUserNum = 1;
            mToRoom = mSession.getDataHandler().getRoom(mToRoomId);
        } else {
            return rootView;
        }
        if (mSession.getDataHandler().getStore() == null) {
            return rootView;
        }
        initView(rootView);
        return rootView;
    }

    /**
     * Switches the dialog to the progress panel and starts uploading to the first room on an io
     * thread; later rooms are started by the uploader listener.
     */
    private void send() {
        if (activity == null) {
            activity = getActivity();
        }
        rlMessageBoard.setVisibility(View.GONE);
        rlProgress.setVisibility(View.VISIBLE);
        Single.just(sharedFile.getSharedData())
                .subscribeOn(Schedulers.io())
                .subscribe(sharedDataItems -> {
                    // Multi-room mode takes the last room off the queue; the rest follow from
                    // onStatusChanged.
                    if (mToRoomIds != null && mRoomList != null) {
                        int index = mRoomList.size() - 1;
                        startFileUploader(mRoomList.get(index), sharedDataItems);
                        mRoomList.remove(index);
                    } else {
                        startFileUploader(mToRoom, sharedDataItems);
                    }
                }, throwable -> {
                    Log.e(TAG, throwable.getLocalizedMessage());
                });
    }

    /**
     * The leave message is sent to each room before that room's files start uploading, and each
     * room gets its own send service.
     */
    private void startFileUploader(Room mToRoom, ArrayList<SharedDataItem> sharedData) {
        MessageSendService mMessageSendService = new MessageSendService(mSession, mToRoom);
        sendLeaveEvent(mMessageSendService, activity);
        FileUploader fileUploader = createFileUploader(activity, mToRoom);
        fileUploader.startUpload(sharedData);
    }

    private void updateProgress(FileUploader fileUploader) {
        int totalCount = sharedFile.getSharedData().size();
        if (totalCount > 0) {
            List<UploadFile> uploadFileList = fileUploader.getUploadFileList();
            int uploadCount = uploadFileList.size();
            Log.e(TAG, "uploadCount == " + uploadCount);
            int averageProgress = 0;
            if (uploadCount > 0) {
                for (UploadFile uploadFile : uploadFileList) {
                    averageProgress += uploadFile.getProgress();
                    // 4: upload failed
                    if (uploadFile.getStatus() == 4) {
                        existUploadError = true;
                    }
                }
                // The percentage for the current room is the summed progress of the uploader's
                // files plus 100 for each file this room has finished, divided by the room's file
                // count. With 2 files at 50 and 30 and none finished, that is (80 + 0) / 2 = 40
                // percent, using integer division.
                averageProgress = (averageProgress + singleUserUploadedCount * 100) / totalCount;
            }
            Log.e(TAG, "(uploadedCount, averageProgress) == (" + uploadedCount + ", " + averageProgress + ")");
            int progress = averageProgress;
            // Listener callbacks may arrive off the main thread, so the text is set from a Single
            // observed on the main thread.
            Single.just(tvProgress)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tv -> {
                        if (activity != null) {
                            // Once an error has been seen, the error text replaces the progress
                            // line for good.
                            if (existUploadError) {
                                tv.setText(R.string.file_upload_error);
                            } else {
                                tv.setText(activity.getString(R.string.fc_is_sending_with_progress,
                                        activity.getString(R.string.file),
                                        String.valueOf(singleUserUploadedCount),
                                        String.valueOf(totalCount),
                                        progress + "%"));
                            }
                        }
                    });
        }
    }

    private void showSuccess() {
        if (mSendResultCallback != null) {
            Single.just(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(integer -> mSendResultCallback.onSuccess());
        }
    }

    /**
     * Delivers the failed event to the callback on the main thread; does nothing when no callback
     * was set.
     */
    private void showError(Event event, String message) {
        if (mSendResultCallback != null) {
            Single.just(event)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(e -> mSendResultCallback.onFailure(e, message));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Sets the dimming behind the dialog to 20 percent.
            params.dimAmount = 0.2f;
            window.setAttributes(params);
        }
    }

    /**
     * Needs to be set before sending for failures to be reported; without it showError does
     * nothing.
     */
    public void setSendResultCallback(SendResultCallback sendResultCallback) {
        this.mSendResultCallback = sendResultCallback;
    }

    /**
     * Receives send results from this dialog; onFailure gets the event that could not be sent.
     */
    public interface SendResultCallback {
        void onSuccess();

        void onFailure(Event event, String message);
    }

    /**
     * Builds the preview line for the board. Several items show only the bracketed file label. A
     * single item shows a label chosen from its MIME prefix followed by its file name, so an
     * image/png named a.png gives the bracketed picture label then a.png. A null item gives an
     * empty string, and a missing MIME type gives the bare file label.
     */
    private String getMessageContent() {
        String result;
        ArrayList<SharedDataItem> sharedData = sharedFile.getSharedData();
        if (sharedData.isEmpty()) {
            return "";
        }
        if (sharedData.size() > 1) {
            return "[" + getString(R.string.file) + "]";
        }
        SharedDataItem sharedDataItem = sharedData.get(0);
        if (sharedDataItem == null) {
            return "";
        }

        String mimeType = sharedDataItem.getMimeType(getContext());
        if (mimeType == null || mimeType.isEmpty()) {
            return "[" + getString(R.string.file) + "]";
        }

        String fileName = sharedDataItem.getFileName(getContext());
        if (mimeType.startsWith("image/")) {
            result = "[" + getString(R.string.message_type_picture) + "]" + fileName;
        } else if (mimeType.startsWith("video/")) {
            result = "[" + getString(R.string.message_type_video) + "]" + fileName;
        } else {
            result = "[" + getString(R.string.file) + "]" + fileName;
        }
        return result;
    }
}

/*
 * A banner above a room that shows an ongoing Jitsi conference: the joined count, their avatars,
 * and actions to join or, for the owner, to hang up. initRoomInfo must supply the session and room
 * before refresh does anything. onActivityResume refreshes and subscribes to WidgetsManager
 * updates, and onActivityPause unsubscribes. refresh fetches the latest active Jitsi widget,
 * notifies ICallClickListener when it changes, and fades the banner in or out based on the
 * widget's data. Tapping the info row fades in a join prompt, and its cancel and join rows fade it
 * out again.
 */
package com.syvonix.finochatmessage.chat.ui.call.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.modules.room.detail.adapter.RoomDetailAvatarsAdapter;
import com.syvonix.finochat.repository.matrix.RoomExtKt;
import com.syvonix.finochat.repository.widgets.Widget;
import com.syvonix.finochat.repository.widgets.WidgetsManager;
import com.syvonix.finochat.sdkcommon.R;
import com.syvonix.finochat.services.ICallsManager;
import com.syvonix.finochat.services.ServiceFactory;

import com.jakewharton.rxbinding2.view.RxView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.util.Log;

public class VectorOngoingConferenceCallView extends RelativeLayout {

    private static final String LOG_TAG = VectorOngoingConferenceCallView.class.getSimpleName();

    private ICallClickListener mCallClickListener;
    private RelativeLayout rlConferenceInfo;
    private TextView tvConferenceInfo;
    private RecyclerView rvAvatars;
    private RoomDetailAvatarsAdapter adapter;
    private RelativeLayout rlWhetherJoinTip;
    private View dividerJoin;
    private RelativeLayout rlHangUp;

    private MXSession mSession;

    private Room mRoom;

    /**
     * Called from refresh whenever the active widget reference changes, including to or from null.
     */
    public interface ICallClickListener {
        void onActiveWidgetUpdate();
    }

    public VectorOngoingConferenceCallView(Context context) {
        super(context);
        initView();
    }

    public VectorOngoingConferenceCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VectorOngoingConferenceCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private Widget mActiveWidget;

    public Widget getActiveWidget() {
        return mActiveWidget;
    }

    /**
     * Ignores the widget it is passed and calls refresh, which queries WidgetsManager for the
     * latest active widget again.
     */
    private final WidgetsManager.onWidgetUpdateListener mWidgetListener = widget -> refresh();

    public void setCallClickListener(ICallClickListener clickListener) {
        mCallClickListener = clickListener;
    }

    /**
     * Must run before the hang-up row is tapped, since that handler reads both fields without a
     * null check.
     */
    public void initRoomInfo(MXSession session, Room room) {
        mSession = session;
        mRoom = room;
    }

    /**
     * Stops refreshes on widget updates while paused; onActivityResume refreshes before it
     * registers the listener again.
     */
    public void onActivityPause() {
        WidgetsManager.removeListener(mWidgetListener);
    }

    public void onActivityResume() {
        refresh();
        WidgetsManager.addListener(mWidgetListener);
    }

    @SuppressLint("CheckResult")
    private void initView() {
        View.inflate(getContext(), R.layout.fc_ongoing_conference_call, this);
        rlConferenceInfo = findViewById(R.id.rlConferenceInfo);
        rlWhetherJoinTip = findViewById(R.id.rlWhetherJoinTip);
        // Each click subscription here ignores further taps for two seconds. The prompt appears
        // only when the room can be entered and no call floating window is showing. Its height is
        // stored as maxHeight once the fade-in ends.
        RxView.clicks(rlConferenceInfo).throttleFirst(2L, TimeUnit.SECONDS).subscribe(v -> {
            if (!RoomExtKt.canEnter(mRoom)) {
                return;
            }
            ICallsManager callsManager = ServiceFactory.getInstance().getCallsManager();
            if (callsManager != null && callsManager.isFloatingWindowShowing()) {
                return; // 悬浮窗存在
            }
            rlWhetherJoinTip.setVisibility(View.VISIBLE);
            rlWhetherJoinTip.animate().alpha(1.0f).withEndAction(() -> {
                maxHeight = rlWhetherJoinTip.getHeight();
                Log.d(LOG_TAG, "minHeight : " + minHeight + ", maxHeight : " + maxHeight);
            });
        }, throwable -> Log.e(LOG_TAG, "Click ConferenceInfo : " + throwable.getLocalizedMessage()));

        RxView.clicks((TextView) findViewById(R.id.tvCancel)).throttleFirst(2L, TimeUnit.SECONDS).subscribe(v -> {
            rlWhetherJoinTip.animate().alpha(0.0f).withEndAction(() -> rlWhetherJoinTip.setVisibility(View.GONE));
        }, throwable -> Log.e(LOG_TAG, "Click tvCancel : " + throwable.getLocalizedMessage()));

        dividerJoin = findViewById(R.id.dividerJoin);
        // The prompt fades out first, so it closes even when the checks below block the join.
        RxView.clicks((RelativeLayout) findViewById(R.id.rlJoin)).throttleFirst(2L, TimeUnit.SECONDS).subscribe(v -> {
            rlWhetherJoinTip.animate().alpha(0.0f).withEndAction(() -> rlWhetherJoinTip.setVisibility(View.GONE));
            if (!RoomExtKt.canEnter(mRoom)) {
                return;
            }
            ICallsManager callsManager = ServiceFactory.getInstance().getCallsManager();
            if (callsManager != null && callsManager.isFloatingWindowShowing()) {
                return; // 悬浮窗存在
            }
            joinJitsiCall();
        }, throwable -> Log.e(LOG_TAG, "Click rlJoin : " + throwable.getLocalizedMessage()));

        rlHangUp = findViewById(R.id.rlHangUp);
        // refresh shows this row only to the widget owner; the handler passes this room's ID and
        // the current user ID to the calls manager.
        RxView.clicks(rlHangUp).throttleFirst(2L, TimeUnit.SECONDS).subscribe(v -> {
            ICallsManager callsManager = ServiceFactory.getInstance().getCallsManager();
            if (callsManager != null) {
                callsManager.hangUpJitSiCall(mRoom.getRoomId(), mSession.getMyUserId());
            }
        }, throwable -> Log.e(LOG_TAG, "Click rlHangUp : " + throwable.getLocalizedMessage()));

        tvConferenceInfo = findViewById(R.id.tvConferenceInfo);

        // The avatar list scrolls horizontally. The adapter below casts the context to Activity,
        // so this view must be inflated with an Activity context.
        rvAvatars = findViewById(R.id.rvAvatars);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rvAvatars.setLayoutManager(linearLayoutManager);

        // Adapter
        adapter = new RoomDetailAvatarsAdapter((Activity) getContext(), 20);
        rvAvatars.setAdapter(adapter);
    }

    /**
     * Passes the current active widget, which stays null until refresh has found one.
     */
    private void joinJitsiCall() {
        ICallsManager callsManager = ServiceFactory.getInstance().getCallsManager();
        if (callsManager != null) {
            callsManager.joinJitsiCall(mActiveWidget);
        }
    }

    /**
     * Heights are recorded when fade-ins end and reset to 0 on hide; in this class they are only
     * logged.
     */
    private int maxHeight;
    private int minHeight;
    /**
     * The widget is compared by reference, so a new Widget object for the same call still counts
     * as a change. The banner shows only when the data has a non-null owner and non-empty members
     * and joinedMembers lists. For example, an owner with two members, one of them joined, shows a
     * count of 1.
     */
    public void refresh() {
        if (mRoom == null || mSession == null) {
            return;
        }
        Widget widget = WidgetsManager.getSharedInstance().getLatestActiveJitsiWidget(mSession, mRoom);
        if (mActiveWidget != widget) {
            mActiveWidget = widget;
            // notify parent object
            if (null != mCallClickListener) {
                try {
                    mCallClickListener.onActiveWidgetUpdate();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "## refresh() : onActiveWidgetUpdate failed " + e.getMessage());
                }
            }
        }

        boolean show = false;

        if (mActiveWidget != null) {
            Map<String, Object> widgetData = mActiveWidget.getWidgetContent().data;
            if (widgetData != null) {
                String owner = (String) widgetData.get("owner");
                List members = (List) widgetData.get("members");
                List joinedMembers = (List) widgetData.get("joinedMembers");
                if (owner != null
                        && members != null && !members.isEmpty()
                        && joinedMembers != null && !joinedMembers.isEmpty()) {
                    show = true;
                    tvConferenceInfo.setText(getContext().getString(R.string.fc_ongoing_group_conference_people_number, joinedMembers.size()));
                    adapter.setAll(joinedMembers);
                }
                // Runs whenever widget data exists, even if the banner stays hidden. A null owner
                // never matches a non-null user ID.
                if (TextUtils.equals(mSession.getMyUserId(), owner)) {
                    rlHangUp.setVisibility(View.VISIBLE);
                    dividerJoin.setVisibility(View.GONE);
                } else {
                    rlHangUp.setVisibility(View.GONE);
                    dividerJoin.setVisibility(View.VISIBLE);
                }
            }
        }

        if (show) {
            setVisibility(VISIBLE);
            animate().alpha(1.0f).withEndAction(() -> {
                minHeight = rlConferenceInfo.getHeight();
                Log.d(LOG_TAG, "minHeight : " + minHeight + ", maxHeight : " + maxHeight);
            });
        } else {
            // Fades out on every refresh that finds nothing to show, then removes the view from
            // the layout and clears both heights.
            animate().alpha(0.0f).withEndAction(() -> {
                setVisibility(GONE);
                minHeight = 0;
                maxHeight = 0;
            });
        }

        // Raises the banner above its siblings in the parent on every refresh.
        bringToFront();
    }

}

/*
 * Shows a focusable pop-up menu for one chat room, anchored to a view, that can add the room to or
 * remove it from favorites and can delete it. show fills the inflated layout for the given room,
 * chooses the visible rows from the room topic and options, measures the content and places the
 * window. A row click dismisses the window and reports the room ID to the EventCallback.
 * mIsShowing is set by show and cleared only by the dismiss listener, so calling show again while
 * the window is visible does nothing. The session given at construction is passed back with each
 * action.
 */
package com.syvonix.finochat.conversation.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvonix.finochat.conversation.R;
import com.syvonix.finochat.repository.SessionKt;
import com.syvonix.finochat.repository.matrix.RoomTopic;
import com.syvonix.utility.utils.ContextKt;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;

public class ConversationPopupWindow implements PopupWindow.OnDismissListener {

    private boolean mIsShowing = false;
    private Context mContext;
    private PopupWindow mPopupWindow;
    private int mContentViewHeight; // 内容的高度
    private int mScreenHeight; // 屏幕高度
    private int mXOff;

    private MXSession mSession;

    private EventCallback mEventCallback;

    private View mContentView;

    public ConversationPopupWindow(Context context, MXSession session, EventCallback eventCallback) {
        mContext = context;
        mSession = session;
        mEventCallback = eventCallback;
        mContentView = View.inflate(mContext, R.layout.fc_menu_conversation_item_settings, null); // 布局
        create();
    }

    private void create() {
        // The true argument makes the window focusable. With a transparent background and outside
        // touches enabled, a tap outside dismisses it.
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOnDismissListener(this);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setOutsideTouchable(true);
    }

    /**
     * Dismissal runs onDismiss, which clears the showing flag and notifies the callback.
     */
    public void dismiss() {
        mPopupWindow.dismiss();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    @Override
    public void onDismiss() {
        mIsShowing = false;
        if (mEventCallback != null) {
            mEventCallback.onDismiss();
        }
    }

    public void setEventCallback(EventCallback eventCallback) {
        mEventCallback = eventCallback;
    }

    public void show(Room room, View v, boolean isFavourite) {
        if (mPopupWindow == null) {
            mIsShowing = false;
            create();
        }
        if (mIsShowing) {
            return;
        }
        mIsShowing = true;
        TextView tvFavoutite = (TextView) mContentView.findViewById(R.id.tv_favourite_chat);
        if(!isFavourite){
            tvFavoutite.setText(R.string.favourite_chat);
        }else{
            tvFavoutite.setText(R.string.favourite_chat_cancel);
        }
        // Listeners are set again on every show so they capture the current room and favourite
        // flag. A room that is already a favourite moves to commons, and any other room moves to
        // favorites.
        mContentView.findViewById(R.id.rl_favourite_chat).setOnClickListener(v1 -> {
            mPopupWindow.dismiss();
            if(isFavourite) {
                if (mEventCallback != null) {
                    mEventCallback.moveToCommons(mSession, room.getRoomId());
                }
            }else{
                if (mEventCallback != null) {
                    mEventCallback.moveToFavorites(mSession, room.getRoomId());
                }
            }
        });

        RoomTopic topic = new RoomTopic(room.getTopic());
        // Delete and its divider are hidden for bot customer-service rooms. They are also hidden
        // when dispatch mode is "A" and the room's customer service has type "dispatch".
        if (topic.isBotCustomService() || ("A".equals(SessionKt.getFinoOptions().swan.dispatchMode) && topic.getCustService() != null && topic.getCustService().getType().equals("dispatch"))) {
            mContentView.findViewById(R.id.rl_delete_chat).setVisibility(View.GONE);
            mContentView.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            mContentView.findViewById(R.id.rl_delete_chat).setVisibility(View.VISIBLE);
            mContentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        }
        // Rooms with a swan bot type hide the favourite row. Otherwise the divider copies the
        // delete row's visibility, so it shows only when both rows are visible.
        if (!TextUtils.isEmpty(topic.getSwanBotType())) {
            mContentView.findViewById(R.id.rl_favourite_chat).setVisibility(View.GONE);
            mContentView.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            mContentView.findViewById(R.id.rl_favourite_chat).setVisibility(View.VISIBLE);
            mContentView.findViewById(R.id.divider).setVisibility(mContentView.findViewById(R.id.rl_delete_chat).getVisibility());
        }
        mContentView.findViewById(R.id.rl_delete_chat).setOnClickListener(v1 -> {
            mPopupWindow.dismiss();
            if (mEventCallback != null) {
                mEventCallback.addRoomDeleteTag(mSession, room.getRoomId());
            }
        });
        int screenWidth = ContextKt.screenWidth(mContext);
        mScreenHeight = ContextKt.screenHeight(mContext);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); // 记得提前调用measure测量；不然调用getWidth/Height等于0
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContentView.measure(widthSpec, heightSpec);
        int width = mContentView.getMeasuredWidth();
        mContentViewHeight = mContentView.getMeasuredHeight();
        // Horizontal offset from the anchor is half the screen width minus half the content width.
        // For example, 1080 and 400 give 540 − 200 = 340.
        mXOff = screenWidth / 2 - width / 2;

        // 以下拉方式显示popupwindow
        int[] locations = new int[2];
        int yOff = 0;// 默认向下的偏移为0
        int anchorHeight = v.getHeight();
        v.getLocationInWindow(locations);
        if (locations[1] + anchorHeight + mContentViewHeight > mScreenHeight) { // 如果y坐标+View的高度+内容的高度>屏幕高度
            int extraSpacing = anchorHeight;// 多出来的间距,暂时固定间距为view的高度
            // Example: anchor top at 1800, anchor height 100, content height 300, screen 2000.
            // Since 2200 > 2000, yOff = −(100 + 300) = −400, which puts the window's bottom at the
            // anchor's top.
            yOff = -(extraSpacing + mContentViewHeight); // 则弹窗向上移动

        }


        mPopupWindow.showAsDropDown(v, mXOff, yOff);
    }

    /**
     * Receives dismissal and the room action chosen from the menu. Each action method gets the
     * session given at construction and the room's ID.
     */
    public interface EventCallback {
        void onDismiss();

        void addRoomDeleteTag(MXSession session, String roomId);

        void moveToFavorites(MXSession session, String roomId);

        void moveToCommons(MXSession session, String roomId);
    }
}

/*
 * Binds one member row: the name from RemarkManager, the avatar, the bot and external marks, an
 * optional letter header, an admin or invited label, and a checkbox. The page type and
 * multi-select flag decide whether the checkbox shows. A row whose membership is missing from the
 * allowed set gets an unchecked, disabled checkbox and a disabled item view, and binding stops
 * before a click listener is set. For an allowed row, checkbox changes write the selection back
 * into the wrapper and go to the callback. A row click is routed by page type: person info, owner
 * transfer, select or remind, toggle, or the member message search screen.
 */
package com.syvonix.finochatmessage.detail.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.model.db.Friend;
import com.syvonix.finochat.modules.room.detail.model.RoomMemberWrapper;
import com.syvonix.finochat.repository.contacts.RemarkManager;
import com.syvonix.finochat.repository.image.loader.ImageLoaders;
import com.syvonix.finochat.repository.matrix.ChannelKt;
import com.syvonix.finochat.utils.FederationUtilKt;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.detail.view.RoomMemberMessagesSearchingActivity;

import java.util.Set;

import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.rest.model.RoomMember;

public class RoomMemberViewHolder extends RecyclerView.ViewHolder {

    private TextView tvCatalog;
    private TextView tvName;
    private TextView tvStatus;
    private CheckBox cbSelect;
    private ImageView ivAvatar;
    private TextView external;

    private View dividerBottom;
    private View isBot;

    private EventCallback mEventCallback;

    public RoomMemberViewHolder(View itemView) {
        super(itemView);
        tvCatalog = itemView.findViewById(R.id.tv_catalog);
        tvName = itemView.findViewById(R.id.tv_name);
        tvStatus = itemView.findViewById(R.id.tv_status);
        cbSelect = itemView.findViewById(R.id.cb_select);
        dividerBottom = itemView.findViewById(R.id.divider_bottom);
        ivAvatar = itemView.findViewById(R.id.iv_avatar);
        isBot = itemView.findViewById(R.id.contacts_is_bot);
        external = itemView.findViewById(R.id.external);
    }

    @SuppressLint("CheckResult")
    public void onBind(RoomMemberWrapper wrapper, int pageType, boolean catalogVisible, boolean dividerBottomVisible, boolean enableMultiSelect, Set<String> allowedMemberShips, Room room) {
        if (wrapper == null) return;
        RoomMember roomMember = wrapper.getRoomMember();
        String userId = roomMember.getUserId();
        // This name comes from the member's room data and goes only to the callbacks; the text
        // shown on screen comes from RemarkManager instead.
        String displayName = roomMember.getName(wrapper.getRoom().getDataHandler());

        FederationUtilKt.externalMark(external, userId);

        tvName.setText(RemarkManager.INSTANCE.getDisplayName(userId));

        isBot.setVisibility(Friend.isBot(userId) ? View.VISIBLE : View.INVISIBLE);

        if (catalogVisible) {
            tvCatalog.setVisibility(View.VISIBLE);
            tvCatalog.setText(wrapper.getFirstLetter());
        } else {
            tvCatalog.setVisibility(View.GONE);
        }

        //群内身份
        if (wrapper.getPowerLevel() >= 100) {
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(ChannelKt.getAdminName(room));
            tvStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.color_9b9b9b));
        } else {
            if (TextUtils.equals(roomMember.membership, "invite")) {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.have_been_invited);
                tvStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.color_80b0ff));
            } else {
                tvStatus.setVisibility(View.GONE);
            }
        }
        //加载头像
        ImageLoaders.userAvatarLoader().loadByUserId(itemView.getContext(), userId, ivAvatar);

        dividerBottom.setVisibility(dividerBottomVisible ? View.VISIBLE : View.GONE);
        // Type 3 shows the checkbox only in multi-select mode, while types 4 and 5 always show it.
        if ((pageType == 3 && enableMultiSelect) || pageType == 4 || pageType == 5) {
            cbSelect.setVisibility(View.VISIBLE);
        } else {
            cbSelect.setVisibility(View.GONE);
        }
        // The listener is cleared before setChecked, so restoring the state of a recycled view
        // does not fire the earlier row's listener with another member's id.
        cbSelect.setOnCheckedChangeListener(null);

        // A null set counts as allowing nothing, so every row becomes disabled.
        if (allowedMemberShips != null && allowedMemberShips.contains(roomMember.membership)) {
            cbSelect.setEnabled(true);
            // The checked state comes from the wrapper, so a selection survives scrolling and view
            // recycling.
            cbSelect.setChecked(wrapper.isSelected());
            cbSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                wrapper.setSelected(isChecked);
                if (mEventCallback != null) {
                    mEventCallback.onItemCheckedChanged(userId, isChecked);
                }
            });
        } else {
            cbSelect.setEnabled(false);
            cbSelect.setChecked(false);
            itemView.setEnabled(false);
            return;
        }

        // This re-enables the view, because a recycled view may have been disabled by an earlier
        // bind of a member that was not allowed.
        itemView.setEnabled(true);
        itemView.setOnClickListener(view -> {
            if (pageType == 1) {
                if (mEventCallback != null) {
                    mEventCallback.onGotoPersonInfoPage(userId, displayName);
                }
            } else if (pageType == 2) {//转让群
                if (mEventCallback != null) {
                    mEventCallback.onTransferRoomOwner(userId, displayName);
                }
            } else if (pageType == 3 || pageType == 5) {
                if (enableMultiSelect) {
                    // Toggling the checkbox fires the listener set above, which updates the
                    // wrapper and reports onItemCheckedChanged.
                    cbSelect.setChecked(!cbSelect.isChecked());
                } else {
                    if (mEventCallback != null) {
                        mEventCallback.onSelectRemind(userId, displayName);
                    }
                }

            } else if (pageType == 4) {//群聊 点击需要直接选中 而不是弹出选择框
                TextUtils.equals(roomMember.membership, "invite");
                cbSelect.setChecked(!cbSelect.isChecked());
            } else if (pageType == 6) {
                // This cast requires the row to have been inflated with an Activity context; any
                // other context throws ClassCastException.
                RoomMemberMessagesSearchingActivity.Companion.start((Activity) itemView.getContext(), room.getRoomId(), userId);
            }
        });
    }

    /**
     * RoomMembersAdapter calls this once per holder in onCreateViewHolder, before any bind.
     */
    public void setEventCallback(EventCallback eventCallback) {
        mEventCallback = eventCallback;
    }

    public interface EventCallback {
        void onGotoPersonInfoPage(String userId, String displayName);

        void onTransferRoomOwner(String userId, String displayName);

        void onItemCheckedChanged(String userId, boolean isChecked);

        void onSelectRemind(String userId, String displayName);
    }
}

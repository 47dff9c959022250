/*
 * Feeds a RecyclerView with room members, grouped under letter headers taken from each wrapper's
 * first letter, and passes row events from the view holders to one outside listener. setData
 * refills the list and redraws. onBindViewHolder works out, per row, whether the letter header and
 * bottom divider show, and hands these to the holder with the page type, the multi-select flag,
 * the allowed memberships and the room. Each new holder gets this adapter as its callback, and
 * each event goes on only once setEventCallback has stored a non-null listener.
 */
package com.syvonix.finochatmessage.detail.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.modules.room.detail.model.RoomMemberWrapper;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.detail.model.RoomMemberViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.gallarel.androidsdk.data.Room;

public class RoomMembersAdapter extends RecyclerView.Adapter<RoomMemberViewHolder> implements RoomMemberViewHolder.EventCallback {

    private LayoutInflater mInflater;
    /**
     * setData clears and refills this same list instance, so outside references to it keep seeing
     * the current rows.
     */
    public List<RoomMemberWrapper> mWrappers;
    private EventCallback mEventCallback;
    /**
     * Passed to every bind; RoomMemberViewHolder reads the values 1 to 6 to choose the checkbox
     * visibility and the click action.
     */
    private int mPageType;
    private Room mRoom;
    private Set<String> mAllowedMemberShips;
    /**
     * Starts false; only page type 3 reads it for checkbox visibility, and types 3 and 5 read it
     * to choose between toggling and the remind callback.
     */
    private boolean enableMultiSelect;

    public interface EventCallback {
        void onGotoPersonInfoPage(String userId, String displayName);

        void onTransferRoomOwner(String userId, String displayName);

        void onItemCheckedChanged(String userId, boolean isChecked);

        void onSelectRemind(String userId, String displayName);
    }

    public RoomMembersAdapter(Context context, int pageType, Set<String> allowedMemberShips, Room room) {
        mInflater = LayoutInflater.from(context);
        mWrappers = new ArrayList<>();
        mPageType = pageType;
        mAllowedMemberShips = allowedMemberShips;
        mRoom = room;
    }

    private boolean isCatalogVisible(int pos) {
        // A header shows only on the first row whose letter code matches this row's; with
        // uppercase letters A, A, B the headers appear at rows 0 and 2.
        return pos == getPositionForASCII(getASCIIForPosition(pos));
    }

    private boolean isBottomDividerVisible(int pos) {
        // The divider is hidden on the last row and above a row that starts a new letter group;
        // with A, A, B only row 0 gets one.
        return pos < (mWrappers.size() - 1) && !isCatalogVisible(pos + 1);
    }

    public int getASCIIForPosition(int position) {
        // -1 never equals a char code, so an out-of-range position yields no header match.
        if (mWrappers == null || mWrappers.isEmpty() || position >= mWrappers.size()) {
            return -1;
        }
        return mWrappers.get(position).getFirstLetter().charAt(0);
    }

    /**
     * 得到相应的ASCII的首次出现的位置，如果没有发现就是-1
     */
    public int getPositionForASCII(int ascii) {
        if (mWrappers == null || mWrappers.isEmpty()) {
            return -1;
        }
        // This is a linear scan from the top, so each header check costs time in proportion to the
        // list size.
        for (int i = 0; i < getItemCount(); i++) {
            int c = mWrappers.get(i).getFirstLetter().toUpperCase().charAt(0);
            if (c == ascii)
                return i;
        }
        return -1;
    }

    @Override
    public RoomMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.item_room_member, parent, false);
        RoomMemberViewHolder holder = new RoomMemberViewHolder(v);
        // Every holder reports back to this adapter, which forwards each event to mEventCallback.
        holder.setEventCallback(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RoomMemberViewHolder holder, int position) {
        holder.onBind(mWrappers.get(position), mPageType, isCatalogVisible(position), isBottomDividerVisible(position), enableMultiSelect, mAllowedMemberShips, mRoom);
    }

    @Override
    public int getItemCount() {
        return mWrappers == null ? 0 : mWrappers.size();
    }

    @Override
    public void onGotoPersonInfoPage(String userId, String displayName) {
        if (mEventCallback != null) {
            mEventCallback.onGotoPersonInfoPage(userId, displayName);
        }
    }

    @Override
    public void onSelectRemind(String userId, String displayName) {
        if (mEventCallback != null) {
            mEventCallback.onSelectRemind(userId, displayName);
        }
    }

    @Override
    public void onItemCheckedChanged(String userId, boolean isChecked) {
        if (mEventCallback != null) {
            mEventCallback.onItemCheckedChanged(userId, isChecked);
        }
    }

    @Override
    public void onTransferRoomOwner(String userId, String displayName) {
        if (mEventCallback != null) {
            mEventCallback.onTransferRoomOwner(userId, displayName);
        }
    }

    public void setEnableMultiSelect(boolean enableMultiSelect) {
        this.enableMultiSelect = enableMultiSelect;
        // This redraws every row, because each row's checkbox visibility depends on the flag.
        notifyDataSetChanged();
    }

    public void setEventCallback(EventCallback eventCallback) {
        mEventCallback = eventCallback;
    }

    public void removeItem(String userId) {
        // This removes every row whose user id matches, not just the first, and notifies each
        // removal separately.
        Iterator<RoomMemberWrapper> iterator = mWrappers.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            RoomMemberWrapper wrapper = iterator.next();
            if (TextUtils.equals(wrapper.getRoomMember().getUserId(), userId)) {
                iterator.remove();
                notifyItemRemoved(index);
            }
            index++;
        }
    }

    public void setData(List<RoomMemberWrapper> list) {
        mWrappers.clear();
        // A null list makes addAll throw NullPointerException, and by then the old rows are
        // already cleared.
        mWrappers.addAll(list);
        notifyDataSetChanged();
    }
}

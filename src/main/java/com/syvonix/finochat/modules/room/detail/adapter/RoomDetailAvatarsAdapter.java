/*
 * Keeps an ordered list of member ids and shows each id as a square avatar cell in a RecyclerView.
 * It also keeps an id-to-name map that it only stores and hands back. Callers either replace the
 * whole list with setAll, which redraws every cell, or change one id at a time through
 * addMembersWithName, itemInserted and itemRemove, which keep list and map in step and send
 * item-level notifications. Binding passes the id to the view holder and sets up a click that
 * reports the id and position to the public listener.
 */
package com.syvonix.finochat.modules.room.detail.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.modules.room.detail.model.RoomDetailViewHolder;
import com.syvonix.finochat.sdkcommon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.anko.DimensionsKt;

public class RoomDetailAvatarsAdapter extends RecyclerView.Adapter<RoomDetailViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Adapter positions index straight into this list.
     */
    private ArrayList<String> members = new ArrayList<>();
    private HashMap<String, String> membersWithNameMap = new HashMap<>();
    /**
     * Avatar edge length in pixels, fixed at construction.
     */
    private int mAvatarSize;

    private static final int DEF_AVATAR_SIZE_IN_DP = 36;

    public RoomDetailAvatarsAdapter(Activity activity) {
        this(activity, DEF_AVATAR_SIZE_IN_DP);
    }

    public RoomDetailAvatarsAdapter(Activity activity, int avatarSizeInDp) {
        mInflater = LayoutInflater.from(activity);
        // Anko's dip converts dp to whole pixels by screen density, so the default 36dp becomes
        // 72px at density 2.0.
        mAvatarSize = DimensionsKt.dip(activity, avatarSizeInDp);
    }

    public void setAll(List<String> list) {
        members.clear();
        // A null list leaves the adapter empty instead of failing.
        if (list != null) {
            members.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends without any change notification, so the view catches up only on a later notify.
     */
    public void add(String id) {
        members.add(id);
    }

    public void addAll(List<String> list) {
        members.addAll(list);
    }

    public void addMembersWithName(String id, String member) {
        membersWithNameMap.put(id, member);
        itemInserted(id);
    }

    public void itemInserted(String id) {
        // Duplicate ids are skipped, and a new id goes at the end, so with three items it is
        // announced at position 3.
        if (!members.contains(id)) {
            members.add(id);
            notifyItemInserted(members.size() - 1);
        }
    }

    public void itemRemove(String id) {
        // The name entry is dropped even when the id is not in the list.
        membersWithNameMap.remove(id);
        int index = members.indexOf(id);
        if (index != -1) {
            members.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Keeps the name map and redraws nothing.
     */
    public void clear() {
        members.clear();
    }

    public void clearAll() {
        members.clear();
        membersWithNameMap.clear();
    }

    public void clearAllNotify() {
        clearAll();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public void onBindViewHolder(RoomDetailViewHolder holder, final int position) {
        holder.setAvatar(members.get(position));
        final String memberId = members.get(position);
        // The listener field is read at click time, but the position is the one captured at bind.
        holder.itemView.setOnClickListener((view) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(memberId, position);
            }
        });
    }

    @Override
    public RoomDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = mInflater.inflate(R.layout.item_room_detail_avatar, parent, false);
        ImageView avatar = root.findViewById(R.id.room_member_avatar);
        ViewGroup.LayoutParams layoutParams = avatar.getLayoutParams();
        // Gives width and height the same value, overriding the layout's own size.
        layoutParams.height = layoutParams.width = mAvatarSize;
        return new RoomDetailViewHolder(root);
    }

    public interface OnItemClickListener {
        void onItemClick(String memberId, int position);
    }

    public OnItemClickListener onItemClickListener;

    /**
     * Returns the live list, so edits made through it skip notifications.
     */
    public ArrayList<String> getMembers() {
        return members;
    }

    public HashMap<String, String> getMembersWithNameMap() {
        return membersWithNameMap;
    }
}

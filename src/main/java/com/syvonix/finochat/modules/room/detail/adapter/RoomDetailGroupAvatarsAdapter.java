/*
 * Shows room members as avatar cells with a name under each, backed by an ordered id list that
 * sets positions and counts. The field called members is an id-to-name map, and membersId is the
 * list. setAll replaces the list and redraws every cell. addMembersWithName, itemInserted and
 * itemRemove change one id at a time, keep list and map together, and notify only that item. The
 * name drawn in each cell is looked up through RemarkManager for the id, not read from the stored
 * map, which the adapter only keeps for callers.
 */
package com.syvonix.finochat.modules.room.detail.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.modules.room.detail.model.RoomDetailGroupViewHolder;
import com.syvonix.finochat.repository.contacts.RemarkManager;
import com.syvonix.finochat.sdkcommon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.anko.DimensionsKt;

public class RoomDetailGroupAvatarsAdapter extends RecyclerView.Adapter<RoomDetailGroupViewHolder> {

    private static final int DEF_AVATAR_SIZE_IN_DP = 40;
    private LayoutInflater mInflater;
    private ArrayList<String> membersId = new ArrayList<>();
    /**
     * Id-to-name map, not the list; binding never reads it.
     */
    private HashMap<String, String> members = new HashMap<>();
    private int mAvatarSize;

    public RoomDetailGroupAvatarsAdapter(Activity activity) {
        this(activity, DEF_AVATAR_SIZE_IN_DP);
    }

    public RoomDetailGroupAvatarsAdapter(Activity activity, int avatarSizeInDp) {
        mInflater = LayoutInflater.from(activity);
        // dp to pixels through Anko, e.g. the default 40dp at density 3.0 gives 120px.
        mAvatarSize = DimensionsKt.dip(activity, avatarSizeInDp);
    }

    public void setAll(List<String> list) {
        membersId.clear();
        if (list != null) {
            membersId.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void add(String id) {
        // Appends with no notification, so cells update only after a later notify.
        membersId.add(id);
    }

    public void addAll(List<String> list) {
        membersId.addAll(list);
    }

    public void addMembersWithName(String id, String member) {
        // A second call for the same id replaces the name, while itemInserted keeps the id from
        // appearing twice.
        members.put(id, member);
        itemInserted(id);
    }

    public void itemInserted(String id) {
        // Linear contains check; a new id lands at the end and is announced at the old size, e.g.
        // index 5 when five ids were held.
        if (!membersId.contains(id)) {
            membersId.add(id);
            notifyItemInserted(membersId.size() - 1);
        }
    }

    public void itemRemove(String id) {
        // The name is removed even if the id is not in the list.
        members.remove(id);
        int index = membersId.indexOf(id);
        if (index != -1) {
            membersId.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void clear() {
        // Names stay and no cells are redrawn.
        membersId.clear();
    }

    public void clearAll() {
        membersId.clear();
        members.clear();
    }

    public void clearAllNotify() {
        clearAll();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return membersId.size();
    }

    @Override
    public void onBindViewHolder(RoomDetailGroupViewHolder holder, final int position) {
        holder.setAvatar(membersId.get(position));
        // Name is looked up per id with "" passed as the second argument.
        holder.setName(RemarkManager.INSTANCE.globalDisplayName(membersId.get(position), ""));
        final String memberId = membersId.get(position);
        holder.itemView.setOnClickListener((view) -> {
            // The listener is checked when clicked, so it can be set after binding.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(memberId, position);
            }
        });
    }

    @Override
    public RoomDetailGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = mInflater.inflate(R.layout.item_room_detail_avatar_group, parent, false);
        ImageView avatar = root.findViewById(R.id.room_member_avatar);
        ViewGroup.LayoutParams layoutParams = avatar.getLayoutParams();
        // Same value for both sides makes the avatar square regardless of the layout.
        layoutParams.height = layoutParams.width = mAvatarSize;
        return new RoomDetailGroupViewHolder(root);
    }

    public interface OnItemClickListener {
        void onItemClick(String memberId, int position);
    }

    public OnItemClickListener onItemClickListener;

    /**
     * Returns the live list; changes through it skip notifications.
     */
    public ArrayList<String> getMembers() {
        return membersId;
    }

    public HashMap<String, String> getMembersWithNameMap() {
        return members;
    }
}

/*
 * Shows the assist items of one conversation message as a list of clickable text rows. `refresh`
 * takes a `ConvoMessage` whose layout must be an `AssistLayout`, copies its items into the backing
 * list and redraws every row. A tap on a row passes both the remembered message and the tapped
 * item to the registered listener. The message and the listener are shared state that is read when
 * a row is tapped, not when it is bound.
 */
package com.syvonix.finochatmessage.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.model.convo.assist.AssistItem;
import com.syvonix.finochatmessage.model.convo.assist.AssistLayout;
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage;

import java.util.ArrayList;
import java.util.List;

public class AssistAdapter extends RecyclerView.Adapter<AssistAdapter.ViewHolder> {
    private List<AssistItem> mList = new ArrayList<>();
    private LayoutInflater mInflater;
    private AssistClickListener mListener;
    private ConvoMessage mMessage;

    public AssistAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_convo_assist, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item is captured as a final local, so the click handler reports the item that was
        // bound to this row.
        final AssistItem item = mList.get(position);
        holder.textView.setText(item.title);
        holder.itemView.setOnClickListener(view -> {
            // The listener is read at click time, so a listener set after binding still takes
            // effect; taps before any listener is set are ignored.
            if (mListener != null) {
                mListener.onClick(mMessage, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.convo_assist_text);
        }
    }

    public interface AssistClickListener {
        void onClick(ConvoMessage message, AssistItem item);
    }

    public void refresh(ConvoMessage message) {
        mMessage = message;
        // The cast throws ClassCastException if the message layout is not an `AssistLayout`.
        AssistLayout layout = (AssistLayout) message.layout;
        // With null or empty items, the old rows stay on screen, but `mMessage` has already been
        // replaced, so taps then report the new message.
        if (layout.params.items != null && !layout.params.items.isEmpty()) {
            mList.clear();
            mList.addAll(layout.params.items);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public AssistAdapter setAssistListener(AssistClickListener listener) {
        this.mListener = listener;
        return this;
    }
}

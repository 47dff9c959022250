/*
 * Defines extension hooks for room messages: receiving and sending events, registering custom
 * message view types, parsing event content into messages, display and click handling, option
 * menus, notification decisions and calls. Every hook here has an empty or default body, so a
 * subclass overrides only the ones it needs. The defaults are null for object results, false for
 * boolean results and 0 for the view type.
 */
package com.syvonix.finochat.sdk;

import android.content.Context;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import java.util.List;

import kotlin.jvm.functions.Function1;

import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.bingrules.BingRule;
import org.gallarel.androidsdk.rest.model.message.Message;

public abstract class RoomEventHandler {

    /**
     * Inner, non-static class, so an instance can only be created through an enclosing
     * RoomEventHandler. It pairs a message view type with the layout resource to inflate and a
     * function that turns the inflated View into a ViewHolder.
     */
    public class RoomMessageViewHolder {
        public int viewType;
        public int layoutRes;
        public Function1<View, RecyclerView.ViewHolder> viewHolder;

        public RoomMessageViewHolder(int viewType, int layoutRes, Function1<View, RecyclerView.ViewHolder> viewHolder) {
            this.viewType = viewType;
            this.layoutRes = layoutRes;
            this.viewHolder = viewHolder;
        }
    }

    public void onReceivedEvent(Event event, RoomState roomState) {
        // 子类重写
    }

    public void onMessageSended(Room room, Message self, Event event) {
        // 子类重写
    }

    /**
     * The default returns null, not an empty list, so a handler that does not override this
     * registers no view holders.
     */
    public List<RoomMessageViewHolder> onRegisterMessageViewHolder() {
        return null;
    }

    /**
     * The default view type is 0 for every event.
     */
    public int getMessageViewType(Event event, RoomState roomState) {
        // 子类重写
        return 0;
    }

    public Message onParseEvent(JsonElement eventContent) {
        // 子类重写
        return null;
    }

    /**
     * The result is a boxed Boolean, so there are three outcomes: null (the default), true and
     * false.
     */
    public Boolean isDisplayableEvent(Event event, RoomState roomState) {
        // 子类重写
        return null;
    }

    public CharSequence getTextualDisplay(Context context, Event event, RoomState roomState) {
        // 子类重写
        return null;
    }

    /**
     * The default returns null rather than the message it was given.
     */
    public Message preProcessMessage(Room room, Message self) {
        // 子类重写
        return null;
    }

    /**
     * Returning false, the default, means this handler did not consume the click. The long-click,
     * notify and video-call hooks below also default to false.
     */
    public boolean onMessageClick(Context context, Event event, Message self) {
        // 子类重写
        return false;
    }

    public void onRegisterMessageOptionMenu(Context context, Menu menu, List menuList, Room room, Event event, RoomState roomState, Message message, RecyclerView.ViewHolder holder) {
        // 子类重写
    }

    public boolean onMessageLongClick(Context context, Menu menu, Room room, Event event, RoomState roomState) {
        // 子类重写
        return false;
    }

    public boolean onMessageNotify(Event event, RoomState roomState, BingRule bingRule) {
        // 子类重写
        return false;
    }

    public boolean onVideoCall(Context context, Room room, boolean isVideoCall) {
        // 子类重写
        return false;
    }

}

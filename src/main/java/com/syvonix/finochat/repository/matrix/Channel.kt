/*
 * Extension properties that classify a Room by its state and give localized labels for its admin
 * role and its room kind. They use a context fetched once from the session manager when the file
 * initializes.
 */
package com.syvonix.finochat.repository.matrix

import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.data.Room

var context = ServiceFactory.getInstance().sessionManager.getContext()

val Room.channelType: ChannelType
    get() {
        // The order of checks matters: federate is tested before join_rule, so a federated channel
        // is SHARE even if its join rule is public.
        return if (!state.isChannel) {
            ChannelType.NONE
        } else if (state.federate) {
            ChannelType.SHARE //公域
        } else if (state.join_rule == "public") {
            ChannelType.PUBLIC
        } else {
            ChannelType.PRIVATE
        }
    }

val Room.adminName: String
    get() {
        return if (state.isChannel) {
            context.getString(R.string.channel_master)
        } else {
            context.getString(R.string.group_manager)
        }
    }

val Room.roomType: String
    get() {
        // A direct room is labelled as a chat before the channel check is made.
        return if (state.is_direct) {
            context.getString(R.string.fc_chat)
        } else if (state.isChannel) {
            context.getString(R.string.channel)
        } else {
            context.getString(R.string.fc_group)
        }
    }

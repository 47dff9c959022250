/*
 * Shares the activity's single membersList RecyclerView among several kinds of input prompt.
 * currentPrompt records which prompt is showing the list, so a prompt can only hide the list while
 * it is the one showing it.
 */
package com.syvonix.finochatmessage.chat.tools

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.view.itemDecorations
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity

class RoomPromptManager(roomActivity: RoomActivity) {
    private val membersList: RecyclerView = roomActivity.findViewById(R.id.membersList)
    private var currentPrompt: PromptView? = null

    fun hideAllPrompt() {
        membersList.visibility = View.GONE
        currentPrompt = null
    }

    fun hidePrompt(prompt: PromptView) {
        // Stops one prompt from hiding a list that another prompt has taken over since.
        if (currentPrompt == prompt) {
            membersList.visibility = View.GONE
            currentPrompt = null
        }
    }

    fun showPrompt(prompt: PromptView, show: RecyclerView.(membersList: RecyclerView) -> Unit) {
        currentPrompt = prompt
        membersList.visibility = View.VISIBLE
        // Removes the previous prompt's decorations so they don't pile up when the list is shown
        // again.
        membersList.itemDecorations
            .forEach {
                membersList.removeItemDecoration(it)
            }
        // Passes membersList both as the receiver and as the argument.
        show.invoke(membersList, membersList)
    }

    enum class PromptView {
        STOCK,
        COMMAND,
        KNOWLEDGE,
        AT,
        BOT_OPTION,
        CHANNEL,
        GLOBAL_COMMAND,
        COMMAND_INPUT
    }
}

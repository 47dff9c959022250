/*
 * Shows a list of slash commands above the message box as the user types, and fills the box when
 * one is chosen. The constructor wires two inputs: the command button seeds a lone "/" and the
 * text-change stream filters the given commands by the typed prefix. Matches go to showCommand,
 * which builds the rows inside the prompt slot that RoomPromptManager owns. Any empty match list,
 * or text that does not start with "/", hides that slot instead. The stream stays live until the
 * activity is destroyed.
 */
package com.syvonix.finochatmessage.chat.tools

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.text.SpannableContext
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.finochatmessage.model.convo.Command
import com.jakewharton.rxbinding2.widget.textChanges
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.item_command.view.*
import org.jetbrains.anko.dip

class CommandHelper(
    private val roomActivity: RoomActivity,
    private val promptManager: RoomPromptManager,
    private val mEditText: EditText,
    private val btnCommand: ImageView,
    private val botId: String,
    private val commands: List<Command>
) {
    init {
        // Sets the button's starting state, since the stream below skips the current text and only
        // reacts to later edits.
        btnCommand.visibility = if (mEditText.text.isEmpty()) View.VISIBLE else View.GONE
        // Writing "/" with the cursor at the end counts as an edit, so the stream below runs and
        // lists every command that extends "/".
        btnCommand.setOnClickListener {
            mEditText.setText("/")
            mEditText.setSelection(mEditText.text.length)
        }
        // Skipping the initial value stops the text present at construction from opening the
        // prompt. Edits made while the activity sets isIgnoreTextUpdate are dropped. The
        // subscription ends when the activity is destroyed.
        mEditText.textChanges()
            .skipInitialValue()
            .filter { !roomActivity.isIgnoreTextUpdate }
            .bindUntilEvent(roomActivity, ActivityEvent.DESTROY)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                btnCommand.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
                if (it.startsWith("/")) {
                    // Commands that extend the typed prefix, excluding an exact match
                    val result = arrayListOf<Command>().apply {
                        commands.forEach { command ->
                            val fullCommand = "/${command.command}"

                            // For commands "help" and "hello", typing "/hel" matches both. Typing
                            // "/help" matches neither, because "help" is an exact match and
                            // "/hello" does not start with "/help", so the prompt hides.
                            if (fullCommand.startsWith(it) && fullCommand != "$it") {
                                add(command)
                            }
                        }
                    }

                    showCommand(result)
                } else {
                    // Leaving command mode, for example by deleting the leading slash, closes the
                    // prompt even if it is not showing.
                    promptManager.hidePrompt(RoomPromptManager.PromptView.COMMAND)
                }
            }
    }

    fun hide() {
        promptManager.hidePrompt(RoomPromptManager.PromptView.COMMAND)
    }

    @SuppressLint("SetTextI18n")
    fun showCommand(commands: List<Command>) {
        // An empty match list closes the prompt rather than showing an empty list.
        if (commands.isEmpty()) {
            promptManager.hidePrompt(RoomPromptManager.PromptView.COMMAND)
        } else {
            // The lambda configures the prompt's list view. It sets a new layout manager, divider
            // and adapter on each call.
            promptManager.showPrompt(RoomPromptManager.PromptView.COMMAND) {
                layoutManager = LinearLayoutManager(context)
                addItemDecoration(
                    dividerItemDecoration(
                        context,
                        margin = context.dip(51)
                    )
                )
                val adapter = BaseAdapter<Command>()
                // Each row shows the bot's avatar and the command with its description. A tap
                // closes the prompt and writes the full command. The text change this causes
                // matches nothing, since exact matches are excluded, so the prompt stays hidden.
                adapter.item(
                    R.layout.item_command,
                    { BaseAdapter.ViewHolder(it) },
                    { data, _ ->
                        itemView.avatar.run {
                            ImageLoaders.userAvatarLoader()
                                .loadByUserId(context, botId, this)
                        }
                        itemView.command.text =
                            SpannableContext().run {
                                span(
                                    ForegroundColorSpan(
                                        Color.parseColor("#4285f4")
                                    ), "/${data.command}"
                                ) +
                                        " ${data.description}"
                            }
                    },
                    onClick = { data, _ ->
                        promptManager.hidePrompt(RoomPromptManager.PromptView.COMMAND)
                        mEditText.setText("/${data.command}")
                        mEditText.setSelection(mEditText.text.length)
                    }
                )
                // The adapter is filled before it is attached, so the list draws with its rows in
                // place.
                adapter.setData(commands)
                this.adapter = adapter
            }
        }
    }
}

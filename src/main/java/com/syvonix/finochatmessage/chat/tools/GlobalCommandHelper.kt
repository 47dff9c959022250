/*
 * Drives slash commands in a chat room: it watches the EditText, matches typed "/name" text
 * against a command list fetched once and cached, shows suggestions and result lists through the
 * prompt manager, and dispatches commands. Two text-change streams share currentCommand. The first
 * sets it from the typed prefix. The second reads it to dispatch Href commands after typing
 * pauses. Callers use dispatchCommand on send to learn whether the input was taken as a command.
 * Input-type responses become a tappable list whose chosen item is sent as a room message.
 */
package com.syvonix.finochatmessage.chat.tools

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.text.SpannableContext
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.convoui.CommandManager
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.finochatmessage.model.command.Command
import com.syvonix.finochatmessage.model.command.DispatchCommandContent
import com.syvonix.finochatmessage.model.command.OperateType
import com.syvonix.finochatmessage.model.command.ReturnType
import com.jakewharton.rxbinding2.widget.textChanges
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.dip
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class GlobalCommandHelper(
    private val roomActivity: RoomActivity
    , private val promptManager: RoomPromptManager
    , private val mEditText: EditText
    , private val inputHint: TextView
    , private val roomId: String
    , private val botId: String?
) {

    private val commandManager = CommandManager()

    /**
     * Set by an exact prefix match or by tapping a suggestion. Cleared when the text stops
     * starting with "/", after a successful dispatch, or when an input item is picked.
     */
    private var currentCommand: Command? = null

    /**
     * Stays null until a fetch succeeds. After a failed fetch it stays null, so each later "/"
     * keystroke starts a new fetch.
     */
    private var commands: List<Command>? = null

    init {
        // Match the typed "/command" prefix and suggest the commands it starts
        mEditText.textChanges()
            .skipInitialValue()
            .filter { !roomActivity.isIgnoreTextUpdate }
            .bindUntilEvent(roomActivity, ActivityEvent.DESTROY)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->

                if (text.startsWith("/")) {
                    // The command token runs up to the first space. For "/weather london" the
                    // index is 8 and the token is "/weather". For "/wea" there is no space, so the
                    // token is the whole text.
                    val index = text.indexOf(" ")
                    val command = text.subSequence(0, if (index != -1) index else text.length).toString()
                    // Only an exact name match counts. On the very first keystroke the list is
                    // still null, so this stays null even for a full name.
                    currentCommand = commands?.firstOrNull { "/${it.command}" == command }
                    getCommand().subscribe {
                        // The !! holds because getCommand completes only once commands is set.
                        // Suggestions are names that start with the whole typed text but are not
                        // equal to it. After a space is typed nothing matches, so showCommand
                        // hides the prompt.
                        showCommand(commands!!.filter {
                            val c = "/" + it.command
                            c.startsWith(text) && c != text.toString()
                        })
                    }
                } else {
                    currentCommand = null
                    promptManager.hidePrompt(RoomPromptManager.PromptView.GLOBAL_COMMAND)
                }
            }

        // Href commands are dispatched as the user types, debounced
        mEditText.textChanges()
            .skipInitialValue()
            .filter { !roomActivity.isIgnoreTextUpdate }
            .filter { currentCommand?.operateType == OperateType.Href.value }
            .debounce(1000, TimeUnit.MILLISECONDS)
            .filter { currentCommand?.operateType == OperateType.Href.value }
            .flatMap {
                // The Href check runs both before and after the one-second debounce because
                // currentCommand can change during the wait. Each dispatch error is logged and
                // replaced by an empty stream, so one failure does not end the subscription.
                commandManager.dispatchCommand(currentCommand!!, roomId, getParams()).toObservable()
                    .doOnError { Log.e("GlobalCommandHelper", "queryCommand", it) }
                    .onErrorResumeNext(Observable.empty())

            }
            .asyncIO()
            .bindUntilEvent(roomActivity, ActivityEvent.DESTROY)
            .subscribe({ rsp ->
                when {
                    // Only Input results produce UI. Keyboard and other return types are ignored
                    // here.
                    rsp.returnType == ReturnType.Input.value -> {
                        showInput(rsp.contents)
                    }
                    rsp.returnType == ReturnType.Keyboard.value -> {
                    }
                    else -> {
                    }
                }

            }, {
                Log.e("GlobalCommandHelper", "queryCommand", it)
            })
    }

    /**
     * Completes at once when the list is cached. Otherwise it fetches and stores the result. On
     * error it logs and switches to Single.never(), so the caller's subscribe block never runs for
     * that keystroke.
     */
    private fun getCommand(): Completable {
        return if (commands != null) {
            Completable.complete()
        } else {
            commandManager.fetchCommand(roomId, botId)
                .asyncIO()
                .doOnSuccess {
                    commands = it
                }
                .onErrorResumeNext {
                    Log.e("GlobalCommandHelper", "getCommand", it)
                    Single.never()
                }
                .toCompletable()
        }
    }

    /**
     * The "/name" prefix is removed and the rest is split on spaces and newlines, with empty
     * pieces dropped. Arguments pair with declared params by position, and missing ones become "".
     * Example: "/weather london  today" with params [city] gives {city=london}, and the extra
     * argument is ignored.
     */
    private fun getParams(): Map<String, String> {
        val args = mEditText.text
            .removePrefix("/${currentCommand!!.command}")
            .split(" ", "\n")
            .filter { it.isNotEmpty() }
        return currentCommand!!.params.mapIndexed { index, param ->
            param.name to args.getOrElse(index) { "" }
        }.toMap()
    }

    /**
     * Returns false when there is no command or it is a Message type, so the caller treats the
     * text normally. Href returns true without dispatching because the debounced stream already
     * does that. Other types dispatch here and return true right away, before the result arrives.
     */
    fun dispatchCommand(): Boolean {
        return when {
            currentCommand == null || currentCommand?.operateType == OperateType.Message.value -> false
            currentCommand?.operateType == OperateType.Href.value -> {
                return true
            }
            else -> {

                commandManager.dispatchCommand(currentCommand!!, roomId, getParams())
                    .asyncIO()
                    .subscribe({ rsp ->
                        Toast.makeText(roomActivity, "命令执行成功", Toast.LENGTH_SHORT).show()
                        currentCommand = null
                        // Clearing the text fires the first text stream, which hides the
                        // suggestion prompt.
                        mEditText.setText(null)
                        when {
                            rsp.returnType == ReturnType.Input.value -> {
                                showInput(rsp.contents)
                            }
                            rsp.returnType == ReturnType.Keyboard.value -> {
                            }
                            else -> {
                            }
                        }
                    }, {
                        // On failure the typed text is kept so the user can retry.
                        Toast.makeText(roomActivity, "执行失败", Toast.LENGTH_SHORT).show()
                        Log.e("GlobalCommandHelper", "dispatchCommand", it)
                    })
                true
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun showCommand(commands: List<Command>) {
        if (commands.isEmpty()) {
            promptManager.hidePrompt(RoomPromptManager.PromptView.GLOBAL_COMMAND)
        } else {
            // Each row shows "/name" in blue, then the params as "<a>, <b>", then the description.
            // Tapping a row sets currentCommand and fills "/name " with a trailing space, so the
            // first stream shows no further suggestions. The cursor is moved to the end.
            promptManager.showPrompt(RoomPromptManager.PromptView.GLOBAL_COMMAND) {
                it.layoutManager = LinearLayoutManager(it.context)
                it.addItemDecoration(
                    dividerItemDecoration(
                        it.context,
                        margin = it.dip(51)
                    )
                )
                val adapter = BaseAdapter<Command>()
                adapter.item(R.layout.item_command,
                    { data, _ -> val holder = this
                        val textView = holder.itemView.findViewById<TextView>(R.id.command)
                        with(SpannableContext()) {
                            textView.text = span(
                                ForegroundColorSpan(
                                    Color.parseColor(
                                        "#4285f4"
                                    )
                                ),
                                "/${data.command}"
                            ).plus(
                                " ${data.params.joinToString { "<${it.name}>" }} ${data.describe}"
                            )
                        }
                    },
                    onClick = { data, _ ->
                        currentCommand = data
                        promptManager.hidePrompt(RoomPromptManager.PromptView.GLOBAL_COMMAND)
                        mEditText.setText("/${data.command} ")
                        mEditText.setSelection(mEditText.text.length)
                    }
                )
                adapter.setData(commands)
                it.adapter = adapter
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun showInput(contents: List<DispatchCommandContent>) {
        // An empty result hides the input prompt instead of showing an empty list.
        if (contents.isEmpty()) {
            promptManager.hidePrompt(RoomPromptManager.PromptView.COMMAND_INPUT)
        } else {
            // Each row shows name and detail. Tapping one clears the command and text, then sends
            // that item's content as an "m.room.message" through the activity's send service, if
            // there is one.
            promptManager.showPrompt(RoomPromptManager.PromptView.COMMAND_INPUT) {
                it.layoutManager = LinearLayoutManager(it.context)
                it.addItemDecoration(dividerItemDecoration(it.context, margin = it.dip(51)))
                val adapter = BaseAdapter<DispatchCommandContent>()
                adapter.item(
                    R.layout.item_command,
                    { data, _ -> val holder = this
                        val textView = holder.itemView.findViewById<TextView>(R.id.command)
                        textView.text = "${data.name} ${data.detail}"
                    },
                    onClick = { data, _ ->
                        currentCommand = null
                        promptManager.hidePrompt(RoomPromptManager.PromptView.COMMAND_INPUT)
                        mEditText.setText(null)
                        roomActivity.getMessageSendService()?.send("m.room.message", data.content)
                    }
                )
                adapter.setData(contents)
                it.adapter = adapter
            }
        }
    }
}

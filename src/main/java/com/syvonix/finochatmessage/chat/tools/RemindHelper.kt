/*
 * Drives @-mention autocomplete for a chat input box. It watches the EditText, shows a filtered
 * member list when the cursor follows "@" or "＠", and inserts the chosen name while recording name
 * to user id in remindMap. When a bot is picked at the start of the text, a second, throttled text
 * stream sends the typed words to the bot API. It shows the returned tip beside the text and a
 * list of suggested inputs. remindMap is shared by insertion (remindMember, remindMembers),
 * whole-mention deletion (onKey) and getRemindSignals, which turns every occurrence into a Signal
 * span; clear() empties it.
 */
package com.syvonix.finochatmessage.chat.tools

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.components.utils.HanZiComparator
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.getAccountFromId
import com.syvonix.finochat.repository.matrix.isSameDomain
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.externalMark
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.finochatmessage.model.convo.BodyParams
import com.syvonix.finochatmessage.model.convo.BotInputHint
import com.syvonix.finochatmessage.rest.getBotApi
import com.google.gson.JsonPrimitive
import com.jakewharton.rxbinding2.widget.textChanges
import com.makeramen.roundedimageview.RoundedImageView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.message.Signal

/**
 * The Disposables returned by subscribe are not kept; bindToLifecycle(roomActivity) ends both text
 * streams with the activity's lifecycle.
 */
@SuppressLint("CheckResult")
class RemindHelper(private val roomActivity: RoomActivity,
                   val promptManager: RoomPromptManager,
                   private val mRoom: Room,
                   val mUserId: String,
                   val mEditText: EditText,
                   private val inputHint: TextView) : View.OnKeyListener {
    companion object {
        private const val TAG = "RemindHelper"
    }

    data class Member(val userId: String, val displayName: String, val isBot: Boolean, val firstLetter: String)

    /**
     * Set only when a bot is picked from the AT list while the text starts with an at sign, and
     * reset to null when the text becomes empty; while set, the first stream only refreshes the
     * hint and the second stream queries the bot.
     */
    var atBot: RemindHelper.Member? = null
    /**
     * Keyed by display name, so a second member with the same display name overwrites the first
     * one's user id.
     */
    private val remindMap = HashMap<String, String>()
    /**
     * Last tipMsg returned by the bot API; refreshHint shows it.
     */
    private var hint: String? = null

    init {
        mEditText.textChanges().skipInitialValue().bindToLifecycle(roomActivity)
                .filter { !roomActivity.isIgnoreTextUpdate }
                .subscribe { text ->
                    val selectionEnd = mEditText.selectionEnd
                    // The character just before the cursor, or null when the cursor is at position
                    // 0.
                    val lastWord = if (selectionEnd > 0) text[selectionEnd - 1].toString() else null
                    // lastIndexOf with a start index searches backwards from the cursor; taking
                    // the larger of the two indices picks whichever at sign, half- or full-width,
                    // is nearer, or -1 when neither exists.
                    val atPositionHalf = text.lastIndexOf("@", selectionEnd)
                    val atPositionFull = text.lastIndexOf("＠", selectionEnd)
                    val atPosition = atPositionHalf.coerceAtLeast(atPositionFull)

                    // Branch order matters: empty text resets everything first, and once a bot is
                    // chosen the member list is no longer reopened.
                    when {
                        text.isEmpty() -> {
                            promptManager.hidePrompt(RoomPromptManager.PromptView.AT)
                            promptManager.hidePrompt(RoomPromptManager.PromptView.BOT_OPTION)
                            atBot = null
                            hint = null
                            refreshHint()
                        }
                        atBot != null -> refreshHint()
                        lastWord == "@" || lastWord == "＠" -> showMembers(getMembers())
                        // Example: "hi @zh" with the cursor at 6 gives atPosition 3; 6 - 3 = 3 <
                        // 10, so the filter text is "zh". At a distance of 10 or more the prompt
                        // hides.
                        atPosition != -1 && selectionEnd > atPosition && selectionEnd - atPosition < 10 -> {
                            val input = text.subSequence(atPosition + 1, selectionEnd).toString()
                            showMembers(getMembers().filter {
                                // Case-sensitive substring match against either the display name
                                // or the spelling prefix.
                                it.displayName.contains(input) || it.firstLetter.contains(input)
                            })
                        }
                        else -> promptManager.hidePrompt(RoomPromptManager.PromptView.AT)
                    }
                }

        mEditText.textChanges().skipInitialValue().bindToLifecycle(roomActivity)
                .filter { !roomActivity.isIgnoreTextUpdate }
                .filter { atBot != null }
                .throttleLast(1000, TimeUnit.MILLISECONDS)
                .flatMap { atBot?.let {
                    // The request body is the text without the leading "@displayName", split on
                    // spaces with empty pieces dropped; "@bot  a b" becomes ["a", "b"].
                    getBotApi()
                            .queryBotInput(
                                    it.userId,
                                    BodyParams(mEditText.text
                                            .removePrefix("@${it.displayName}")
                                            .split(" ").filter { it.isNotEmpty() }
                                    )
                            )
                            .onErrorResumeNext { t: Throwable ->
                                Log.e(TAG, "getBotInput", t)
                                // Errors are logged and replaced by a stream that never emits, so
                                // the outer subscription stays alive for later input.
                                Observable.never()
                            }
                } ?: Observable.never() }
                .asyncIO()
                .subscribe({ botInputRsp ->
                    hint = botInputRsp.tipMsg
                    // The hint is refreshed before the option list is shown.
                    refreshHint()
                    showBotInput(botInputRsp.messages)
                }, {
                    Log.e(TAG, "getBotInput", it)
                })
    }

    /**
     * Direct rooms yield an empty list, and showMembers then hides the AT prompt.
     */
    private fun getMembers(): List<RemindHelper.Member> {
        val members: MutableList<RemindHelper.Member> = mutableListOf()
        if (!mRoom.state.is_direct) {
            // 若不允许普通用户@所有人则不添加待选项
            val powerLevels = mRoom.state.powerLevels
            val onlyAdminAtAll = powerLevels.only_admin_can_at_all
            // "@all" is offered when the admin-only restriction is off, or when the current user's
            // power level is exactly 100.
            if (!onlyAdminAtAll || mRoom.state.powerLevels.getUserPowerLevel(mUserId) == 100) {
                members.add(Member("@all", roomActivity.getString(R.string.at_all), false, "syr"))
            }

            // Excludes the current user; a member counts as a bot when the account part of its id
            // contains "bot".
            val arr = mRoom.joinedMembers
                    .filter { it.userId != mUserId }
                    .map { m ->
                        Member(m.userId,
                                m.getName(mRoom.dataHandler),
                                getAccountFromId(m.userId).contains("bot"),
                                CharacterParser.getInstance().getSpellingPrefix(m.getName(mRoom.dataHandler)))
                    }
            members.addAll(arr)
        }
        // Bots come first, then "@all", then everyone else ordered by display name with
        // HanZiComparator.
        return members
                .sortedWith(compareByDescending<Member> { it.isBot }
                        .thenByDescending { it.userId == "@all" }
                        .thenBy(HanZiComparator()) { it.displayName }
                )
    }

    /**
     * Shows the hint only when the trimmed text is exactly "@" plus the bot's name, that is,
     * nothing has been typed after the mention; otherwise the hint view is hidden and its text
     * cleared.
     */
    private fun refreshHint() {
        val mHint = hint
        if (!mHint.isNullOrEmpty() && mEditText.text.toString().trim() == "@${atBot?.displayName}") {
            with(inputHint) {
                visibility = View.VISIBLE
                text = mHint

                // The measured text width plus 3dp places the hint just after the typed text; both
                // marginStart and leftMargin are set.
                val offset = mEditText.paint.measureText(mEditText.text.toString()) + roomActivity.dip(3)
                (layoutParams as ViewGroup.MarginLayoutParams).run {
                    marginStart = offset.toInt()
                    leftMargin = offset.toInt()
                }
                requestLayout()
            }
        } else {
            with(inputHint) {
                visibility = View.GONE
                text = null
            }
        }
    }

    /**
     * An empty suggestion list hides the bot option prompt instead of showing an empty one.
     */
    private fun showBotInput(list: List<BotInputHint>) {
        if (list.isEmpty()) promptManager.hidePrompt(RoomPromptManager.PromptView.BOT_OPTION)
        else promptManager.showPrompt(RoomPromptManager.PromptView.BOT_OPTION) {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(dividerItemDecoration(context, margin = context.dip(51)))
            val listAdapter = BaseListAdapter<BotInputHint>(DiffItemCallback())
            listAdapter.item(R.layout.item_bot_input, { data, _ ->
                with(itemView) {
                    val avatar = findViewById<ImageView>(R.id.avatar)
                    // Every row shows the chosen bot's avatar; an empty id is passed if atBot has
                    // been reset.
                    val userId = atBot?.userId ?: ""
                    ImageLoaders.userAvatarLoader().loadByUserId(avatar.context, userId, avatar)

                    val name = findViewById<TextView>(R.id.name)
                    name.text = data.name

                    val detail = findViewById<TextView>(R.id.detail)
                    detail.text = data.detail
                }
            }, onClick = { data, _ ->
                promptManager.hidePrompt(RoomPromptManager.PromptView.BOT_OPTION)
                if (!mEditText.text.endsWith(" ")) {
                    mEditText.text.append(" ")
                }
                mEditText.text.append("${data.name} ")
            })
            listAdapter.submitList(list)
            adapter = listAdapter
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showMembers(filteredMembers: List<RemindHelper.Member>) {
        if (filteredMembers.isEmpty()) {
            promptManager.hidePrompt(RoomPromptManager.PromptView.AT)
            return
        }
        promptManager.showPrompt(RoomPromptManager.PromptView.AT) {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(dividerItemDecoration(context, margin = context.dip(51)))
            val listAdapter = BaseListAdapter<RemindHelper.Member>(DiffItemCallback())
            listAdapter.item(
                    R.layout.item_command,
                    { data, _ ->
                        // 设置头像
                        with(itemView) {
                            if (data.userId == "@all") {
                                val avatar = findViewById<RoundedImageView>(R.id.avatar)
                                avatar.setImageResource(R.drawable.fc_ic_at_all)
                            } else {
                                ImageLoaders.userAvatarLoader().loadByUserId(
                                        findViewById<RoundedImageView>(R.id.avatar).context,
                                        data.userId,
                                        findViewById<RoundedImageView>(R.id.avatar))
                            }
                            // Bots also show their account part, so bots with similar display
                            // names can be told apart.
                            val atName = if (data.isBot) "@${getAccountFromId(data.userId)}" else ""
                            findViewById<TextView>(R.id.command).text = "${RemarkManager.globalDisplayName(data.userId, data.displayName)} $atName"
                            findViewById<android.widget.ImageView>(R.id.ic_enter).visibility = View.GONE

                            // 设置 external 信息
                            val hasExternal = data.userId != "@all"
                                    && !isSameDomain(ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId, data.userId)
                            if (hasExternal) {
                                externalMark(findViewById<TextView>(R.id.external), data.userId)
                            } else {
                                findViewById<TextView>(R.id.external).text = ""
                            }
                        }
                    },
                    onClick = { data, _ ->
                        val isBotInput = mEditText.text.startsWith("@") || mEditText.text.startsWith("＠")
                        val atPositionHalf = mEditText.text.lastIndexOf("@", mEditText.selectionStart)
                        val atPositionFull = mEditText.text.lastIndexOf("＠", mEditText.selectionStart)
                        val atPosition = atPositionHalf.coerceAtLeast(atPositionFull)
                        // There is at least one "@" character
                        if (mEditText.selectionStart > 0 && atPosition >= 0) mEditText.text.delete(atPosition, mEditText.selectionStart)
                        if (data.isBot && isBotInput) {
                            atBot = data
                        }
                        remindMember(data.displayName, data.userId)
                        promptManager.hidePrompt(RoomPromptManager.PromptView.AT)
                    })
            listAdapter.submitList(filteredMembers)
            adapter = listAdapter
        }
    }

    /**
     * Empties the name-to-id map, so names recorded earlier no longer produce signals.
     */
    fun clear() {
        remindMap.clear()
    }

    fun getRemindSignals(body: String): List<Signal> {
        val remindSignals: MutableList<Signal> = mutableListOf()
        for ((k, ids) in remindMap.entries) {
            var idx = body.indexOf("@$k", 0)
            val mentionSignals = ArrayList<Signal>()
            while (idx >= 0) {
                mentionSignals.add(Signal("@", JsonPrimitive(ids), idx, idx + "@$k".length))
                idx = body.indexOf("@$k", idx + 1)
            }
            remindSignals.addAll(mentionSignals)
        }
        return remindSignals
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
            val text = mEditText.text.toString()
            val selectionEnd = mEditText.selectionEnd
            val full = text.lastIndexOf("＠", selectionEnd)
            val half = text.lastIndexOf("@", selectionEnd)
            val idx = half.coerceAtLeast(full)
            if (idx >= 0 && selectionEnd > idx) {
                val selected = text.substring(idx + 1, selectionEnd).trim()

                if (remindMap.containsKey(selected)) {
                    mEditText.text.delete(idx, selectionEnd)

                    remindMap.remove(selected)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Inserts at the cursor, then reopens the soft keyboard after a 200 ms delay posted on the
     * decor view.
     */
    fun remindMember(name: String, userId: String) {
        remindMap[name] = userId
        mEditText.text.insert(mEditText.selectionStart, "@$name ")
        val decorView = roomActivity.window.decorView
        decorView.postDelayed({ sj.keyboard.utils.EmoticonsKeyboardUtils.openSoftKeyboard(mEditText) }, 200)
    }

    /**
     * Names and ids are paired by index; a name without a matching id is still inserted but not
     * recorded. An empty name returns from the whole function, since forEachIndexed is inline, so
     * later names and the keyboard reopen are skipped.
     */
    fun remindMembers(nameList: ArrayList<String>?, idList: ArrayList<String>) {
        nameList?.let { names ->
            names.forEachIndexed { i, displayName ->
                if (TextUtils.isEmpty(displayName)) return

                if (idList.size > i) {
                    remindMap[displayName] = idList[i]
                }
                // an empty input takes the "@" that a typed mention starts with
                if (TextUtils.isEmpty(mEditText.text)) mEditText.append("@")
                // Every name except the last is followed by " @" to start the next mention. With
                // the cursor at the end, ["A", "B"] in an empty box gives "@A @B ".
                when {
                    i == names.size - 1 -> mEditText.text.insert(mEditText.selectionStart, "$displayName ")
                    else -> mEditText.text.insert(mEditText.selectionStart, "$displayName @")
                }
            }
            val decorView = roomActivity.window.decorView
            decorView.postDelayed({ sj.keyboard.utils.EmoticonsKeyboardUtils.openSoftKeyboard(mEditText) }, 200)
        }
    }
}

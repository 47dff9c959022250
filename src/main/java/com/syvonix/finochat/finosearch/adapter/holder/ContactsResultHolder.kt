/*
 * Binds one contact row in search results: it shows the highlighted name, the avatar and a detail
 * line for the field that matched the search text, and opens the contact's profile on tap. It can
 * also send a friend invitation and then poll the local store until the new room can be entered
 * before handing that room id back. A blocking loading dialog stays up for the whole invitation
 * flow. The companion builds a prefixed label in which every case-insensitive occurrence of the
 * key is coloured.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.ContactSearchResult
import com.syvonix.finochat.model.contact.SendInvitation
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.contacts.ContactsCache
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.canEnter
import com.syvonix.finochat.repository.matrix.context
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.IFriendInfoManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.views.LoadingDialog

import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class ContactsResultHolder(
        itemView: View
) : BaseResultHolder(itemView) {

    private val avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
    private val username: TextView = itemView.findViewById(R.id.tv_title)
    private val tagsText: TextView = itemView.findViewById(R.id.tv_description)
    /**
     * Created only on first use and not synchronised, so it must be touched only from the main
     * thread.
     */
    private val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(itemView.context, context.getString(R.string.fc_is_loading))
    }

    fun changeLoadingStatus(show: Boolean) {
        if (show) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    /**
     * Uses FLAG_ACTIVITY_CLEAR_TOP, so if the room screen is already in the back stack, the
     * activities above it are closed rather than a second copy being stacked on top.
     */
    private fun enterRoom(roomId: String) {
        ARouter.getInstance().build("/finoroom/roomActivity")
                .withString("roomId", roomId)
                .withString("callId", null)
                .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .navigation(itemView.context)
    }

    @SuppressLint("CheckResult")
    private fun sendInvitationAndEnter(context: Context?, userId: String, message: String, success: (String) -> Unit) {
        changeLoadingStatus(true)
        var disposable: Disposable? = null
        // Both reads use !!, so calling this with no current session throws before any request is
        // sent.
        val accessToken = ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.accessToken
        val myUserId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
        val invitation = SendInvitation(myUserId, userId, accessToken, message)
        val observable = RetrofitUtil.apiService().addFriend(invitation)
        // The request is tied to the activity's DESTROY event, and throttleFirst drops further
        // emissions inside a 5-second window.
        observable.bindUntilEvent(context as BaseActivity, ActivityEvent.DESTROY)
                .throttleFirst(5, TimeUnit.SECONDS)
                .asyncIO()
                .subscribe({ roomId ->
                    Log.i(LOG_TAG, "sendInvitationAndEnter() - RoomId from server: ${roomId.roomId}")
                    // The user-to-room mapping is cached and the contacts UI is notified before
                    // the room is ready locally. Only entering the room waits for readiness.
                    ContactsCache.put(userId, roomId.roomId)
                    RxBus.post(ContactsUIEvent(true))
                    // Poll until the room is available in the local store and can be entered
                    val t = Observable.interval(100, TimeUnit.MILLISECONDS)
                            .filter {
                                val session = ServiceFactory.getInstance().sessionManager.currentSession
                                val room = session?.dataHandler?.store?.getRoom(roomId.roomId)
                                room.canEnter()
                            }
                    // Checks the store every 100 ms until canEnter passes. Subscribe returns
                    // before the first tick, so the disposable is assigned by the time a callback
                    // runs.
                    disposable = t.bindUntilEvent(context as LifecycleProvider<ActivityEvent>, ActivityEvent.DESTROY)
                            .asyncIO()
                            .subscribe({
                                // Disposing on the first passing tick stops the polling, so
                                // success is called at most once and the dialog is hidden exactly
                                // once.
                                disposable?.dispose()
                                changeLoadingStatus(false)
                                success(roomId.roomId)
                            }, { e ->
                                disposable?.dispose()
                                Log.e(LOG_TAG, e.localizedMessage)
                                changeLoadingStatus(false)
                            })

                }, {
                    // A failed request shows a toast and hides the dialog. The poll is never
                    // started, and success is not called.
                    Toast.makeText(context, R.string.invited_friend_failed, Toast.LENGTH_LONG).show()
                    changeLoadingStatus(false)
                })
    }

    /**
     * Fields are tested in a fixed order: phone, practice number, hotline, then email. Only the
     * first one that contains the key case-insensitively is shown.
     */
    private fun setTagText(result: ContactSearchResult, keyText: String) {
        when {
            result.phone.contains(keyText, true) -> {
                val str = strHighlight(itemView.context, result.phone, keyText, context.getString(R.string.mobile_phone_num))
                tagsText.text = str
            }

            result.practiceNum.contains(keyText, true) -> {
                val str = strHighlight(itemView.context, result.practiceNum, keyText, context.getString(R.string.staff_number) + ":")
                tagsText.text = str

            }
            result.hotline.contains(keyText, true) -> {
                val str = strHighlight(itemView.context, result.hotline, keyText, context.getString(R.string.hotline) + ":")
                tagsText.text = str
            }
            result.email.contains(keyText, true) -> {
                val str = strHighlight(itemView.context, result.email, keyText, context.getString(R.string.mail) + ":")
                tagsText.text = str
            }
            // Reached only when no contact field contains the key. The tags are then listed
            // without highlighting.
            !result.tags.isNullOrEmpty() -> {
                val builder = StringBuilder()
                result.tags.forEach {
                    builder.append(it)
                    builder.append("、")
                }
                // Each tag is followed by "、", so the last separator is removed. For example, tags
                // a and b become "a、b、" and then "a、b".
                if (builder.isNotEmpty()) {
                    builder.deleteCharAt(builder.length - 1)
                }
                tagsText.text = builder.toString()
            }
            else -> {
                tagsText.text = ""
            }
        }
    }


    /**
     * The cast throws if this holder is bound to any other result type.
     */
    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        with(searchResult as ContactSearchResult) {
            textHighlight(
                    title,
                    searchResult.matchedStr,
                    username
            )
            itemView.context.let {
                ImageLoaders.userAvatarLoader().loadByUserId(it, searchResult.userId, avatar)
            }

            setTagText(searchResult, searchResult.matchedStr)

            itemView.setOnClickListener {
                // The profile screen is opened through the IFriendInfoManager service that ARouter
                // looks up on each click, using the contact's userId and title.
                val item = ARouter.getInstance().navigation(IFriendInfoManager::class.java)
                item.toActivity(itemView.context, userId, title)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "ContactsResultHolder"
            /**
             * Returns a plain str without the prefix when the key is not found. Otherwise it
             * returns prefix plus str with every occurrence of the key coloured.
             */
            fun strHighlight(context: Context, str: String, keyText: String, prefix: String): CharSequence {
                val newStr: CharSequence = str
                val color = context.attrColor(R.attr.TP_color_normal)

                val result = "$prefix$str"
                // The search starts at the last character of the prefix, not at index 0, and
                // ignores case.
                var index = result.indexOf(keyText, prefix.length - 1, true)
                if (index <= -1) {
                    return newStr
                }
                val b = SpannableStringBuilder(result)
                // Each new search starts one character after the previous match, so overlapping
                // matches are coloured too. For example, prefix "Tel" with str "1212" and key "12"
                // gives "Tel1212". The search starts at 2, finds 3 and colours 3..5, then finds 5
                // and colours 5..7, then finds nothing.
                while (index > -1) {
                    val end = index + keyText.length
                    b.setSpan(ForegroundColorSpan(color), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    index = result.indexOf(keyText, index + 1, true)
                }
                return b
            }
    }
}

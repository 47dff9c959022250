/*
 * Binds one tag-search result row and decides where a tap on it leads. Binding highlights the
 * matched title and tags and loads the avatar by user id. Tapping your own row opens the
 * friend-info screen. Tapping anyone else runs a background database lookup for a friend record. A
 * known friend's room opens at once. Otherwise an invitation goes to the server, the returned room
 * id is cached and announced, and the local store is polled until that room can be entered. A
 * pending flag, cleared only when the loading dialog is hidden, allows just one invitation at a
 * time per holder.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.TagSearchResult
import com.syvonix.finochat.model.contact.SendInvitation
import com.syvonix.finochat.model.db.Friend
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.DbService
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

import java.util.concurrent.TimeUnit

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class TagsResultHolder(itemView: View) : BaseResultHolder(itemView) {
    companion object {
        private const val LOG_TAG = "ContactsResultHolder"
        /**
         * Prepends prefix to str and colors each case-insensitive occurrence of keyText, searching
         * from one character before the end of the prefix; with no match it returns str alone,
         * without the prefix. Example: prefix "Tag: " (length 5), str "work", key "or" gives "Tag:
         * work", with the search starting at 4, a span over 6..8, and no further hit from 7.
         */
        fun strHighlight(
            context: Context,
            str: String,
            keyText: String,
            prefix: String
        ): CharSequence {
            var resultSpan: CharSequence = str
            val highLightColor = context.attrColor(R.attr.TP_color_normal)
            val colorStr = prefix + str
            var index = colorStr.indexOf(keyText, prefix.length - 1, true)
            if (index > -1) {
                val builder = SpannableStringBuilder(colorStr)
                resultSpan = builder
                while (index > -1) {
                    builder.setSpan(
                        ForegroundColorSpan(highLightColor),
                        index,
                        index + keyText.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Restarting at index + 1 lets matches overlap: key "aa" in "aaa" colors both
                    // 0..2 and 1..3.
                    index = colorStr.indexOf(keyText, index + 1, true)
                }
            }
            return resultSpan
        }
    }

    private val avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
    private val username: TextView = itemView.findViewById(R.id.tv_title)
    private val tagsText: TextView = itemView.findViewById(R.id.tv_description)


    /**
     * Created on first use; NONE skips synchronization because it is only touched from the
     * holder's UI callbacks.
     */
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(
            itemView.context,
            context.getString(R.string.fc_is_loading)
        )
    }

    /**
     * Set before a request starts and reset only through changeLoadingStatus(false), so taps
     * during a request are ignored.
     */
    private var invitationPending = false

    private fun changeLoadingStatus(show: Boolean) {
        if (show) {
            loadingDialog.show()
        } else {
            // Hiding is the single place the pending flag clears, so every terminal path of a
            // request must call this.
            invitationPending = false
            loadingDialog.dismiss()
        }
    }

    /**
     * Opens the room screen by router path, passing the room id and a null call id; CLEAR_TOP
     * reuses an existing room activity on the stack.
     */
    private fun enterRoom(roomId: String) {
        ARouter.getInstance()
            .build("/finoroom/roomActivity")
            .withString("roomId", roomId)
            .withString("callId", null)
            .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .navigation(itemView.context)
    }

    @SuppressLint("CheckResult")
    private fun sendInvitationAndEnter(context: Context, userId: String, title: String, success: (String)-> Unit) {
        if (invitationPending) return
        invitationPending = true
        changeLoadingStatus(true)
        var disposable: Disposable? = null
        // The request carries the current session's user id and access token, which need a
        // signed-in session at tap time.
        val sendInvitation = SendInvitation(
            ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
            userId,
            ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.accessToken,
            title
        )
        // The context must be a BaseActivity; the call is dropped when that activity is destroyed,
        // and throttleFirst ignores further emissions within 5 seconds.
        RetrofitUtil.apiService().addFriend(sendInvitation)
            .bindUntilEvent(context as BaseActivity, ActivityEvent.DESTROY).throttleFirst(5, TimeUnit.SECONDS)
            .asyncIO()
            .subscribe({ roomId ->
                Log.i(LOG_TAG, "sendInvitationAndEnter() - RoomId from server: ${roomId.roomId}")

                // Caches the user-to-room mapping and posts a UI event so contact lists can
                // refresh before the room is ready.
                ContactsCache.put(userId, roomId.roomId)
                RxBus.post(ContactsUIEvent(true))
                // Poll until the new room is available locally
                disposable = Observable
                    .interval(100, TimeUnit.MILLISECONDS)
                    .filter {
                        // Each 100 ms tick looks the room up in the local store; a missing
                        // session, handler or store yields null, which canEnter receives as is.
                        val room = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store?.getRoom(roomId.roomId)
                        room.canEnter()
                    }
                    .bindUntilEvent(context as LifecycleProvider<ActivityEvent>, ActivityEvent.DESTROY)
                    .asyncIO()
                    .subscribe({
                        // Disposing on the first passing tick stops the interval; disposable is
                        // assigned by then because the first tick comes 100 ms after subscribing.
                        disposable?.dispose()
                        changeLoadingStatus(false)
                        success(roomId.roomId)
                    }, {
                        disposable?.dispose()
                        Log.e(LOG_TAG, it.localizedMessage)
                        changeLoadingStatus(false)
                    })
            }, {
                //error
                Toast.makeText(context, R.string.invited_friend_failed, Toast.LENGTH_LONG).show()
                // A failed invitation shows a toast and clears the loading state so the row can be
                // tapped again.
                changeLoadingStatus(false)
            })

    }

    /**
     * Only the first matched tag gets the "Tag: " prefix and highlighting; the rest follow
     * unhighlighted after "、". Example: tags ["a","b","c"] with key "a" show "Tag: a、b、c", and
     * only the first "a" is colored.
     */
    private fun setTagText(result: TagSearchResult, keyText: String) {
        val stringBuilder = StringBuilder()
        val tagStr = result.matchTag?.firstOrNull()

        if (tagStr != null) {
            tagsText.text = strHighlight(itemView.context, tagStr, keyText, itemView.context.getString(R.string.tag) + ": ")
            if (result.matchTag.size > 1) {
                for (i in 1 until result.matchTag.size) {
                    stringBuilder.append("、" + result.matchTag[i])
                }
                tagsText.append(stringBuilder)
            }
        } else {
            // Clears text left over from a previous result when the view is recycled.
            tagsText.text = ""
        }
    }

    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        // The adapter must route only TagSearchResult items to this holder, or the cast throws.
        val contactsResult = searchResult as TagSearchResult
        textHighlight(contactsResult.title, contactsResult.matchedStr, username)
        val avatarLoader = ImageLoaders.userAvatarLoader()
        avatarLoader.loadByUserId(itemView.context, contactsResult.userId, avatar)
        setTagText(contactsResult, contactsResult.matchedStr)
        itemView.setOnClickListener {
            if (contactsResult.userId == ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId) {
                ARouter.getInstance().navigation(IFriendInfoManager::class.java)
                    .toActivity(itemView.context, contactsResult.userId, contactsResult.title)
            } else {
                // unique() returns null when no friend row matches. Null is replaced by
                // NULL_FRIEND because RxJava rejects a null value from fromCallable.
                Observable.fromCallable {
                    val result = DbService.daoSession.friendDao.queryBuilder()
                        .where(FriendDao.Properties.ToFcid.eq(contactsResult.userId))
                        .unique()
                    result ?: Friend.NULL_FRIEND
                }
                    .asyncIO()
                    .subscribe { friend ->
                        if (friend == Friend.NULL_FRIEND) {
                            // No friend record means no room yet, so an invitation is sent, and
                            // the room opens through the success callback once it is enterable.
                            sendInvitationAndEnter(
                                itemView.context,
                                contactsResult.userId,
                                contactsResult.title,
                                success = {
                                    enterRoom(it)
                                }
                            )
                        } else {
                            val roomId = friend.roomId
                            enterRoom(roomId)
                        }
                    }
            }
        }
    }
}

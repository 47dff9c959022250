/*
 * Fetches the profile of the other user in a direct chat and dials that user's mobile number
 * through a tel: URI, in the same way the hotline action dials a hotline. The request runs on an
 * IO thread, delivers on the main thread and is tied to the activity's lifecycle. A null or empty
 * number shows a Snackbar, and a request error is logged and shown as a toast.
 */
package com.syvonix.finochatmessage.chat.ui

import android.widget.Toast

import com.syvonix.finochat.model.contact.profile.ProfileResp
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.rest.ApiService
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.utils.Log
import com.google.android.material.snackbar.Snackbar

import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.browse

internal class CallMobileAction(private val listener: KeyBoardFuncHandler) : () -> Unit {
    override fun invoke() {
        RetrofitUtil.retrofit().create(ApiService::class.java)
                .getOrgProfile(RoomUtils.getDirectChatUserId(
                        listener.activity.mRoom.state, listener.activity.mUserId))
                .bindToLifecycle(listener.activity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { resp: ProfileResp ->
                    resp.mobile?.takeIf { mobile -> mobile.isNotEmpty() }
                            ?.let { mobile -> listener.activity.browse("tel:$mobile") }
                            ?: run {
                                Snackbar.make(listener.activity.mKeyBoard, "\u6ca1\u6709\u7535\u8bdd\u53f7\u7801", Snackbar.LENGTH_SHORT).show()
                            }
                    // The keyboard is reset after both a found and a missing number, but an error
                    // leaves the keyboard panel as it was.
                    listener.activity.mKeyBoard.reset()
                }, Consumer { e: Throwable ->
                    Log.e("RoomActivity", "initKeyBoard: get phone:", e)
                    Toast.makeText(listener.activity, "\u83b7\u53d6\u7528\u6237\u624b\u673a\u53f7\u7801\u5931\u8d25", Toast.LENGTH_SHORT).show()
                })
    }
}

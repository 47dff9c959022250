/*
 * Declares an ARouter-provided service that tracks unread and pending counts for notices, sales,
 * messages, room invites, orders and tasks, and notifies registered listeners and a LiveData when
 * they change.
 */
package com.syvonix.finochat.services

import androidx.lifecycle.MutableLiveData

import com.alibaba.android.arouter.facade.template.IProvider

interface IBadgeManager : IProvider {

    var unReadNoticeCount: Int

    var unReadSalesCount: Int

    fun getAllNoticeCount(): Int

    fun getInviteRoomCount(): Int

    fun getMessageAndInviteCount(): Int

    fun getUnReadMessageCount(): Int

    fun getUnhandledOrderCount(): Int

    fun setUnhandledOrderCount(orderCount: Int)

    fun getNotificationChange(): MutableLiveData<Unit>

    fun addBadgeCountUpdateListener(listener: OnBadgeCountUpdateListener)

    fun removeBadgeCountUpdateListener(listener: OnBadgeCountUpdateListener)

    fun clearBadgeCountUpdateListener()

    fun getWorkBadgeCount(): Int

    fun loadMessageCount()

    fun setListenersToSession()

    fun resetBadgeCountListener()

    fun getUnReadTaskCount(): Int

    fun setUnReadTaskCount(taskCount: Int)

    /**
     * The callback receives the manager itself, so a listener reads whichever counts it needs from
     * it.
     */
    interface OnBadgeCountUpdateListener {
        fun onBadgeCountUpdate(badgeManager: IBadgeManager)
    }
}

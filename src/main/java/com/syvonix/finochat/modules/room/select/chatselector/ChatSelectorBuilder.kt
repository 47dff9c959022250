/*
 * Collects chat selector settings into one ChatSelectorConfig and records the launch origin: a
 * Context, an Activity or a Fragment. build hands the builder to ChatSelector, which reads both at
 * launch. Each setter writes one config field and returns the same builder, so calls can be
 * chained.
 */
package com.syvonix.finochat.modules.room.select.chatselector

import android.app.Activity
import android.content.Context
import android.os.Parcelable

import androidx.fragment.app.Fragment

import java.util.ArrayList

class ChatSelectorBuilder {

    companion object {

        /**
         * 默认的选择动作，常规的选择一个（多个）聊室
         */
        const val ACTION_DEFAULT = 1

        /**
         * 转发的选择动作，转发的时候需要除去当前聊室，
         * 将 [roomId] 传入此处
         */
        const val ACTION_FORWARD = 2

        /**
         * 从外部（第三应用）分享计划到指定聊室时，进入
         * SDK 进行聊室选择
         */
        const val ACTION_SHARE_FROM_OUTSIDE = 3

        /**
         * 默认的可以选择（聊室，成员）的最大数量
         */
        const val DEF_MAX_SELECTABLE_COUNT = Int.MAX_VALUE
    }

    /**
     * Created once for each builder and filled in place by the setters; ChatSelector reads this
     * same object when it navigates.
     */
    val config = ChatSelectorConfig<Parcelable>()

    var activity: Activity? = null
        private set
    var context: Context? = null
        private set
    var fragment: Fragment? = null
        private set

    /**
     * Leaves context, activity and fragment null, so neither start nor startForResult will
     * navigate.
     */
    constructor()

    /**
     * A Context that is also an Activity fills both fields, so startForResult can use it as well.
     */
    constructor(context: Context) {
        this.context = context

        if (context is Activity) {
            this.activity = context
        }
    }

    constructor(activity: Activity) {
        this.activity = activity
        this.context = activity
    }

    /**
     * Stores only the fragment; ChatSelector then falls back to the fragment's context, or to its
     * host activity for results.
     */
    constructor(fragment: Fragment) {
        this.fragment = fragment
    }

    fun activityRouterPath(path: String) = this.apply {
        config.activityRouterPath = path
    }

    fun build(): ChatSelector {
        return ChatSelector(this)
    }

    fun action(action: Int) = this.apply {
        config.action = action
    }

    /**
     * 最大可选人数
     */
    fun maxSelectableCount(max: Int) = this.apply {
        // The cap is Int.MAX_VALUE, so every Int passes unchanged; for example 5 stays 5.
        config.maxSelectableCount = Math.min(max, DEF_MAX_SELECTABLE_COUNT)
    }

    fun roomId(roomId: String?) = this.apply {
        this.config.roomId = roomId
    }

    fun userId(userId: String?) = this.apply {
        this.config.userId = userId
    }

    fun title(title: String?) = this.apply {
        this.config.title = title
    }

    fun allowSearch(allowSearch: Boolean) = this.apply {
        this.config.allowSearch = allowSearch
    }

    fun defaultSelectedChats(defaultSelectedChats: ArrayList<String>?) = this.apply {
        this.config.defaultSelectedChats = defaultSelectedChats
    }

    fun onlyGroupChats(onlyGroupChats: Boolean) = this.apply {
        this.config.onlyGroupChats = onlyGroupChats
    }

    /**
     * Stores an extra Parcelable value in the config, which travels with the config to the target
     * screen.
     */
    fun params1(params1: Parcelable) = this.apply {
        this.config.params1 = params1
    }

}

/*
 * Launches a chat selection screen through ARouter. A ChatSelectorBuilder, made by one of the
 * companion's from overloads, collects the config and where the launch starts from. start or
 * startForResult then builds a Postcard for the configured route path and attaches the config as a
 * Parcelable extra. The builder must be set up before either call, since the Postcard is built at
 * that moment.
 */
package com.syvonix.finochat.modules.room.select.chatselector

import android.app.Activity
import android.content.Context

import androidx.fragment.app.Fragment

import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter

class ChatSelector(val builder: ChatSelectorBuilder) {

    companion object {

        /**
         * Key the config travels under; only buildPostCard writes it.
         */
        private const val EXTRA_CONFIG = "EXTRA_CONFIG"

        const val EXTRA_RESULT_LIST = "EXTRA_RESULT_LIST"

        fun from(context: Context): ChatSelectorBuilder {
            return ChatSelectorBuilder(context)
        }

        fun from(activity: Activity): ChatSelectorBuilder {
            return ChatSelectorBuilder(activity)
        }

        fun from(fragment: Fragment): ChatSelectorBuilder {
            return ChatSelectorBuilder(fragment)
        }

    }

    /**
     * Takes activityRouterPath from the config as it stands when called, so setters applied
     * afterwards are not seen.
     */
    private fun buildPostCard(builder: ChatSelectorBuilder): Postcard {
        val config = builder.config
        val postcard = ARouter.getInstance()
                .build(config.activityRouterPath)
        postcard.withParcelable(EXTRA_CONFIG, config)
        return postcard
    }

    /**
     * Navigates from the builder's context when it has one; with only a fragment, it uses the
     * fragment's context; with neither, nothing is launched.
     */
    fun start() {
        val postCard = buildPostCard(builder)
        val context = builder.context
        if (context != null) {
            postCard.navigation(context)
        } else {
            builder.fragment?.let {
                postCard.navigation(it.context)
            }
        }
    }

    /**
     * A result needs an Activity, so this uses the builder's activity first and otherwise the
     * fragment's host activity; with neither, nothing is launched.
     */
    fun startForResult(requestCode: Int) {
        val postCard = buildPostCard(builder)
        builder.activity?.let {
            postCard.navigation(it, requestCode)
        } ?: builder.fragment?.let {
            postCard.navigation(it.activity, requestCode)
        }
    }
}

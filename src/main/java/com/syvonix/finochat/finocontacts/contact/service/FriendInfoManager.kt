/*
 * Implements IFriendInfoManager by opening BaseInfoActivity for a user id and optional nickname;
 * init does nothing.
 */
package com.syvonix.finochat.finocontacts.contact.service

import android.content.Context

import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BaseInfoActivity
import com.syvonix.finochat.services.IFriendInfoManager
import com.syvonix.finochat.utils.Log

class FriendInfoManager : IFriendInfoManager {

    override fun init(context: Context?) {
    }

    override fun toActivity(context: Context?, userId: String, nickName: String?) {
        // On a null context this logs an error and returns early, which is why the !! below cannot
        // throw.
        context ?: Log.e("FriendInfoManager", "mContext is null.").also { return }

        BaseInfoActivity.start(context!!, userId, nickName)
    }
}

package com.syvonix.finochat.services

import android.content.Context

import com.alibaba.android.arouter.facade.template.IProvider

interface IFriendInfoManager : IProvider {

    /**
     * Opens the profile of userId; nickName is shown until the profile is loaded.
     */
    fun toActivity(context: Context?, userId: String, nickName: String? = null)
}

package com.syvonix.finochat.services

import android.app.Activity

import com.alibaba.android.arouter.facade.template.IProvider
import com.syvonix.finochat.model.forward.BaseForwardModel

interface IForwardManager : IProvider {

    /**
     * Lets the user pick the chats that payload is forwarded to.
     */
    fun sendForward(activity: Activity, payload: BaseForwardModel)
}

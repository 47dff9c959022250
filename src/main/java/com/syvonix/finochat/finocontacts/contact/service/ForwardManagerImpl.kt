/*
 * Implements IForwardManager by opening ForwardActivity with the given payload; init needs no
 * setup, so sendForward works without it being called first.
 */
package com.syvonix.finochat.finocontacts.contact.service

import android.app.Activity
import android.content.Context

import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardActivity
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.services.IForwardManager

class ForwardManagerImpl : IForwardManager {

    override fun init(context: Context?) {

    }

    override fun sendForward(activity: Activity, payload: BaseForwardModel) {
        ForwardActivity.start(activity, payload)
    }
}

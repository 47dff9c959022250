/*
 * Defines the base row holder for search results: subclasses fill their views from an event and an
 * optional section header, and a shared helper looks up a sender's display name.
 */
package com.syvonix.finochatmessage.search.adapter.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.rest.model.Event

abstract class BaseResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        fun getUserName(userId: String): String? {
            val currentSession = ServiceFactory.getInstance().sessionManager.currentSession!!
            return currentSession.dataHandler.getUser(userId).displayname
        }
    }

    abstract fun onBind(event: Event, header: String?)

}

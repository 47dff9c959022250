/*
 * Decides whether a chat user should be shown as external and updates a TextView to match. Both
 * externalMark variants compare the FederationManager name for the given user with the one for the
 * current session's user. Both need an active session, because they read it with a non-null
 * assertion. getOrganizationName returns a fixed fallback label when the lookup gives an empty
 * string.
 */
package com.syvonix.finochat.utils

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.syvonix.finochat.repository.federation.FederationManager
import com.syvonix.finochat.repository.matrix.isSameDomain
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory

fun externalMark(view: TextView?, userId: String?): Boolean {
    if (view == null) {
        return false
    }
    if (userId.isNullOrEmpty()) {
        view.text = ""
        return false
    }

    val name = FederationManager.getName(userId, "", view).replace("@", "")
    val mine = FederationManager.getName(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, "", view).replace("@", "")

    // The user counts as internal only when the domains match and the names, with @ removed, are
    // equal. In that case the text is cleared and nothing is marked.
    if (isSameDomain(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, userId)
            && name == mine) {
        view.text = ""
        return false
    }

    view.text = FederationManager.getName(userId, ServiceFactory.getInstance().sessionManager.applicationContext.getString(R.string.sdk_common_external_remark), view)
    view.visibility = View.VISIBLE
    return true
}

fun getOrganizationName(fcid: String): String {
    return if (FederationManager.getName(fcid, "", null) == "") "外部" else FederationManager.getName(fcid, "", null);
}

fun externalMark(view: TextView?, chatPeople: TextView?, userId: String?): Boolean {
    if (userId.isNullOrEmpty()) {
        view?.isVisible = false
        chatPeople?.isVisible = false
        return false
    }

    val name = FederationManager.getName(userId, "", view)
    val mine = FederationManager.getName(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, "", view)
    // chatPeople is hidden on every path. A blank name also hides view but still returns true,
    // unlike the equal-name case.
    if (name == mine) {
        view?.isVisible = false
        chatPeople?.isVisible = false
        return false
    } else {
        if (name.isBlank()) {
            chatPeople?.isVisible = false
            view?.isVisible = false
        }else{
            chatPeople?.isVisible = false
            view?.run {
                isVisible = true
                text = name
            }
        }
    }
    return true
}

package com.syvonix.finochat.repository.account

import com.syvonix.finochat.services.ServiceFactory

/**
 * The retail user's trading account as the platform reports it in the login payload of the current
 * session: its type ("trade" once logged in to trading), its level and whether it is signed. Each
 * is null with no session or when the payload lacks it.
 */
object RetailAccountHelper {

    private val payload: Map<String, Any?>?
        get() = ServiceFactory.getInstance().sessionManager.getCurrentSession()?.credentials?.payload

    val accountType: String?
        get() = payload?.get("accountType") as? String

    // Gson reads JSON numbers of the payload map as Double.
    val accountLevel: Int?
        get() = (payload?.get("accountLevel") as? Number)?.toInt()

    val isSigned: Boolean?
        get() = payload?.get("isSigned") as? Boolean
}

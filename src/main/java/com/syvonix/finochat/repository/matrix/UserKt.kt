/*
 * Helpers for user ids of the form @account:domain: extracting the account, checking the format,
 * comparing domains, and spotting the current user or bots.
 */
@file:JvmName("UserKt")

package com.syvonix.finochat.repository.matrix

import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.services.ServiceFactory

fun getAccountFromId(userId: String): String {
    // The first group is greedy, so "@a:b:c" gives "a:b"; ids that do not match come back
    // unchanged.
    return Regex("@(.*):(.*)").find(userId)?.groupValues?.get(1) ?: userId
}

fun isFcid(fcid: String?): Boolean {
    return if (fcid.isNullOrBlank()) false else fcid.matches(Regex("@(.*):.*"))
}

fun isSameDomain(uid: String?, meUid: String?): Boolean {

    // Either of these two settings makes every pair count as same-domain, even null ids, before
    // any id is checked.
    if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan) {
        return true
    }

    if (!ServiceFactory.getInstance().options.appConfig.contact.outsideContact) {
        return true
    }
    if (uid.isNullOrBlank() || meUid.isNullOrBlank()) {
        return false
    }
    if (uid == meUid) {
        return true
    }

    // Takes the text after the first colon, so "@a:x.org" gives "x.org"; an id without a colon
    // gives an empty domain and so false.
    val userDomain = uid.substringAfter(":", "")
    val meDomain = meUid.substringAfter(":", "")
    if (userDomain.isEmpty() || meDomain.isEmpty()) {
        return false
    }
    if (userDomain == meDomain) {
        return true
    }
    return false
}

fun isMe(fcid: String): Boolean {
    return fcid == ServiceFactory.getInstance().sessionManager.getCurrentSession()?.myUserId
}

fun isBot(fcid: String?): Boolean {
    return if (fcid.isNullOrBlank()) false else fcid.contains("-bot:")
}

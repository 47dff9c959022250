package com.syvonix.finochat.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory

var consultTime: Long? = null

fun canShareApplet(): Boolean {
    val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()
    // Matches either suffix anywhere in the current user id. With no session, both flags are
    // false.
    val be000000 = session?.myUserId?.contains(":000000") == true
    val be666666 = session?.myUserId?.contains(":666666") == true
    val b = be000000 || be666666
    val settings = ServiceFactory.getInstance().options.settings
    // On SaaS, sharing is only allowed for the special domains or the given API host
    val enableDebug = settings.isSaas && !b
    val apiURL = ServiceFactory.getInstance().options.getApiURL()
    // Sharing is refused only when the build is SaaS, the user has neither suffix, and the API
    // host is a different one.
    return (!enableDebug || apiURL == "https://saas-api.example")
}

fun lastKnowLocation(ctx: Context): AMapLocation? {
    // Makes a new client on every call. The result is the cached last fix, which may be null.
    val service = AMapLocationClient(ctx)
    val location = service.lastKnownLocation
    return location
}

fun startApplet(context: Context, appId: String, path: String, query: String, scene: String = "1001") {
    val intent = Intent()
    intent.action = Intent.ACTION_VIEW
    // path and scene are encoded into the URI; query is put in as given (its callers encode it). scene defaults to "1001".
    intent.data = Uri.parse("${context.getString(R.string.app_scheme)}://applet/appid/${appId}?path=${Uri.encode(path)}&query=${query}&scene=${Uri.encode(scene)}")
    context.startActivity(intent)
}

/*
 * An AMap location listener that only logs each reported location, or null, at error level under
 * the RoomActivity tag.
 */
package com.syvonix.finochatmessage.chat.ui

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.syvonix.finochat.utils.Log

internal object LocationChangeLogger : AMapLocationListener {

    override fun onLocationChanged(location: AMapLocation?) {
        Log.e("RoomActivity", location.toString())
    }

}

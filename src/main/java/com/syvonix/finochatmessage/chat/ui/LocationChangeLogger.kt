package com.syvonix.finochatmessage.chat.ui

import com.amap.api.location.a
import com.amap.api.location.d
import com.syvonix.finochat.utils.Log

internal object LocationChangeLogger : d {

    /**
     * Only logs the update; a null location logs as "null".
     */
    override fun onLocationChanged(location: a?) {
        Log.e("RoomActivity", location.toString())
    }

}

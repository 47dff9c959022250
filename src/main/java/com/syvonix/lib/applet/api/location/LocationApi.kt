/*
 * Answers the "getLocation" bridge event with a JSON position built from a LocationHelper fix. The
 * helper is kept in a field so that activity results can be forwarded to it and it can be stopped
 * when the API is destroyed, and each request replaces it with a new one. Coordinates pass through
 * a lazily created CoordinateConverter before being returned.
 */
package com.syvonix.lib.applet.api.location

import android.content.Context
import android.content.Intent
import android.location.Location
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.location.CoordinateConverter
import com.syvonix.lib.applet.location.LocationCallback
import com.syvonix.lib.applet.location.LocationHelper
import org.json.JSONException
import org.json.JSONObject

class LocationApi(context: Context) : BaseApi(context) {

    private var locator: LocationHelper? = null
    /**
     * The private factory object serves as the lazy initializer, so the converter is built when
     * the first fix is handled, not when the API is constructed.
     */
    private val coordinateConverter by lazy(CoordinateConverterFactory)

    override fun apis(): Array<String> {
        return arrayOf("getLocation")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getLocation" -> requestLocation(callback)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback?) {
        super.onActivityResult(requestCode, resultCode, intent, callback)
        locator?.onActivityResult(requestCode, resultCode, intent, callback)
    }

    override fun onDestroy() {
        super.onDestroy()
        locator?.stop()
    }

    private fun requestLocation(callback: ICallback) {
        locator = LocationHelper(context)
        locator!!.requestLocation(object : LocationCallback {
            override fun onLocation(location: Location) {
                try {
                    val result = JSONObject()
                    // Inside apply, latitude and longitude are read from the transform result,
                    // while speed, accuracy and altitude still come from the raw Location.
                    coordinateConverter.transform(location.latitude, location.longitude).apply {
                        result.put("latitude", latitude)
                        result.put("longitude", longitude)
                        result.put("speed", location.speed)
                        result.put("accuracy", location.accuracy)
                        result.put("altitude", location.altitude)
                        // Both accuracy fields are always sent as 0, whatever the fix reports.
                        result.put("verticalAccuracy", 0)
                        result.put("horizontalAccuracy", 0)
                    }
                    callback.onSuccess(result)
                } catch (e: JSONException) {
                    FinAppTrace.e("RequestLocationModule", "getLocation assemble result exception!")
                    callback.onFail()
                }
            }

            override fun onFailure() {
                callback.onFail()
            }
        })
    }

    companion object {
        private object CoordinateConverterFactory : () -> CoordinateConverter {
            override fun invoke() = CoordinateConverter()
        }
    }

}

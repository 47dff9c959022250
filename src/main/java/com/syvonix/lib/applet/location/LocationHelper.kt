/*
 * Requests a single device location by running two locators side by side and passing the first fix
 * to the caller. requestLocation first checks that a network or GPS provider is enabled and that
 * location permission is held, asking an Activity for it if needed. The three volatile flags are
 * shared by the two wrapper callbacks. They let only one success, or a single failure once both
 * locators have failed, reach the caller. stop, onActivityResult and reverseGeocode only forward
 * to the smart locator.
 */
package com.syvonix.lib.applet.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.utils.askForPermissions
import com.syvonix.lib.applet.utils.checkPermissions

class LocationHelper(private val context: Context) {

    /**
     * Set by whichever locator succeeds first. Every later success or failure of that request is then dropped.
     */
    @Volatile
    private var locationObtained = false

    /**
     * Set when the normal locator fails before any success, and read by the smart locator's
     * failure path.
     */
    @Volatile
    private var normalFailed = false

    /**
     * Counterpart of normalFailed for the smart locator. Whichever locator fails second sees the
     * other flag set and reports the failure.
     */
    @Volatile
    private var smartFailed = false

    /**
     * Both managers are created lazily, on first use.
     */
    private val normalLocationManager: NormalLocationManager by lazy {
        NormalLocationManager()
    }

    private val smartLocationManager: SmartLocationManager by lazy {
        SmartLocationManager(context)
    }

    // Runs both locators at once; the first success wins, failure is reported once both have failed
    private fun locateWithFallback(callback: LocationCallback) {
        // The flags are reset on each request, so a helper reused after an earlier success or
        // failure starts clean. The smart locator is started before the normal one.
        locationObtained = false
        normalFailed = false
        smartFailed = false
        requestSmartLocation(callback)
        requestNormalLocation(callback)
    }

    private fun requestNormalLocation(callback: LocationCallback) {
        // Passing true requests altitude in the provider criteria.
        normalLocationManager.getLocation(context, true, object : LocationCallback {
            override fun onLocation(location: Location) {
                if (locationObtained) {
                    return
                } else {
                    locationObtained = true
                }
                callback.onLocation(location)
                FinAppTrace.d("LocationHelper", "normal location succeed")
            }

            // A failure after a win is ignored. Example: normal fails first, sets normalFailed and
            // stays quiet; when smart later fails, it sees normalFailed and calls onFailure once.
            override fun onFailure() {
                if (locationObtained) {
                    return
                }
                normalFailed = true
                FinAppTrace.d("LocationHelper", "normal location failed")
                if (smartFailed) {
                    callback.onFailure()
                }
            }
        })
    }

    private fun requestSmartLocation(callback: LocationCallback) {
        smartLocationManager.startLocation(object : LocationCallback {
            override fun onLocation(location: Location) {
                if (locationObtained) {
                    return
                } else {
                    locationObtained = true
                }
                callback.onLocation(location)
                FinAppTrace.d("LocationHelper", "smart location succeed")
            }

            override fun onFailure() {
                if (locationObtained) {
                    return
                }
                smartFailed = true
                FinAppTrace.d("LocationHelper", "smart location failed")
                if (normalFailed) {
                    callback.onFailure()
                }
            }
        })
    }

    fun requestLocation(callback: LocationCallback) {
        // At least one of the network or GPS providers must be enabled. Otherwise a toast is shown
        // and the caller gets an immediate failure, with no locator started.
        if (!isLocationServiceEnabled(context)) {
            Toast.makeText(context, R.string.fin_applet_open_location_service_tip, Toast.LENGTH_SHORT).show()
            callback.onFailure()
            return
        }
        if (checkPermissions(context, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")) {
            locateWithFallback(callback)
        } else {
            // Permission can only be requested through an Activity, so any other Context fails at
            // once. The lambda starts locating once askForPermissions reports success.
            if (context is Activity) {
                askForPermissions(
                    context,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    {
                        locateWithFallback(callback)
                    }
                )
            } else {
                callback.onFailure()
            }
        }
    }

    /**
     * Returns false when the system service is not a LocationManager.
     */
    private fun isLocationServiceEnabled(context: Context): Boolean {
        (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.let { lm ->
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return true
        }
        return false
    }

    /**
     * Only the smart locator is stopped here; the normal locator ends when its polling runs out or
     * a fix arrives.
     */
    fun stop() {
        smartLocationManager.stopLocation()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        smartLocationManager.onActivityResult(requestCode, resultCode, data, callback)
    }

    fun reverseGeocode(location: Location?, reversedLocation: (addr: String?) -> Unit) {
        smartLocationManager.reverseGeocode(location, reversedLocation)
    }

}

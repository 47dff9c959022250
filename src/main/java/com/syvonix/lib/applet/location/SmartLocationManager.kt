package com.syvonix.lib.applet.location

import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Location
import android.text.TextUtils
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.core.location.smartlocation.OnGeofencingTransitionListener
import com.syvonix.lib.applet.core.location.smartlocation.OnLocationUpdatedListener
import com.syvonix.lib.applet.core.location.smartlocation.OnReverseGeocodingListener
import com.syvonix.lib.applet.core.location.smartlocation.SmartLocation
import com.syvonix.lib.applet.core.location.smartlocation.geofencing.model.GeofenceModel
import com.syvonix.lib.applet.core.location.smartlocation.geofencing.transition.TransitionGeofence
import com.syvonix.lib.applet.core.location.smartlocation.location.providers.LocationProvider
import com.syvonix.lib.applet.interfaces.ICallback
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Each startLocation call is one-shot: the first location update or the timeout stops both
 * location and geofencing updates.
 */
class SmartLocationManager(private val context: Context) : OnLocationUpdatedListener, OnGeofencingTransitionListener {

    private var resultHandler: LocationProvider? = null
    private var callback: LocationCallback? = null

    private var timeoutDisposable: Disposable? = null

    init {
        getCachedLocation()
    }

    /**
     * Returns the provider's last known fix, or null when there is none; only a non-null fix is
     * logged, with six decimal places.
     */
    private fun getCachedLocation(): Location? {
        val locationHolder = SmartLocation.with(context).location()
        val location = locationHolder.getLastLocation()
        location?.apply {
            FinAppTrace.d(
                "SmartLocationManager",
                String.format("[From Cache] Latitude %.6f, Longitude %.6f", latitude, longitude)
            )
        }
        return location
    }

    /**
     * Stops location and geofencing before reporting failure, in the same order as
     * onLocationChanged.
     */
    private fun handleTimeout() {
        FinAppTrace.d("SmartLocationManager", "onLocationUpdatedTimeout")
        stopLocationUpdates()
        callback?.onFailure()
    }

    private fun stopLocationUpdates() {
        SmartLocation.with(context).location().stop()
        SmartLocation.with(context).geofencing().stop()
    }

    // 开启定位
    fun startLocation(callback: LocationCallback) {
        // The field is overwritten, so if startLocation is called again before a result arrives,
        // only the newest callback is answered.
        this.callback = callback
        resultHandler = LocationProvider().apply { logging(true) }
        val builder = SmartLocation.Builder(context).logging(true).build()
        builder.location(resultHandler).start(this)
        // Transition 1 is the code that transitionName logs as "enter".
        val geofence = GeofenceModel.Builder("1").setTransition(1).setLatitude(39.47453120000001)
                .setLongitude(-0.358065799999963).setRadius(500f).build()
        builder.geofencing().add(geofence).start(this)
        // fail the request if no location arrives within 30 seconds
        timeoutDisposable?.dispose()
        timeoutDisposable = Single.timer(30000L, TimeUnit.MILLISECONDS)
                .subscribe({
                    FinAppTrace.e("SmartLocationManager", "onLocationUpdatedTimeoutDisposable")
                    this@SmartLocationManager.handleTimeout()
                }, {
                    FinAppTrace.e("SmartLocationManager", "onLocationUpdatedTimeoutDisposable ${it.localizedMessage}")
                    this@SmartLocationManager.handleTimeout()
                })
    }

    //关闭定位
    fun stopLocation() {
        timeoutDisposable?.dispose()
        stopLocationUpdates()
    }
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        resultHandler?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Disposes the timeout before stopping updates and reporting; a null location counts as a
     * failure.
     */
    override fun onLocationChanged(location: Location?) {
        timeoutDisposable?.dispose()
        stopLocationUpdates()

        if (location == null) {
            callback?.onFailure()
            return
        }
        callback?.onLocation(location)
    }

    override fun onGeofenceTransition(transitionGeofence: TransitionGeofence?) {
        transitionGeofence?.apply {
            FinAppTrace.d("SmartLocationManager", "Transition " + transitionName(getTransitionType()) + " for Geofence with id = " + getGeofenceModel()?.toGeofence()?.requestId)
        } ?: FinAppTrace.d("SmartLocationManager", "Null geofence")
    }

    /**
     * A null location answers null at once, without starting a geocoding request.
     */
    fun reverseGeocode(location: Location?, reversedLocation: ((address: String?) -> Unit)) {
        if (location == null) {
            reversedLocation(null)
            return
        }

        SmartLocation.with(context).geocoding().reverse(location, ReverseGeocodeListener(reversedLocation))
    }

    /**
     * Any code other than 1 or 2 is named "dwell".
     */
    private fun transitionName(transition: Int): String {
        return when (transition) {
            1 -> "enter"
            2 -> "exit"
            else -> "dwell"
        }
    }

    private companion object

    /**
     * Only the first address is used; its lines are joined with ", ", e.g. "1 Main St" and
     * "Springfield" give "1 Main St, Springfield".
     */
    private class ReverseGeocodeListener(private val callback: (address: String?) -> Unit) : OnReverseGeocodingListener {
        override fun onAddressFound(location: Location?, addressList: MutableList<Address>) {
            if (addressList.size > 0) {
                val result = addressList[0]

                val addressFragments: MutableList<String> = ArrayList()
                // maxAddressLineIndex is inclusive, and it is -1 when the address has no lines,
                // which gives an empty range.
                for (i in 0..result.maxAddressLineIndex) {
                    addressFragments.add(result.getAddressLine(i))
                }

                callback(StringBuilder().append(TextUtils.join(", ", addressFragments)).toString())
            } else {
                callback(null)
            }
        }
    }
}

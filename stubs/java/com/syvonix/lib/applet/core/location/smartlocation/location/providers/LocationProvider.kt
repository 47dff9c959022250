// Stand-in for the Smart Location Library 3.x (io.nlopez.smartlocation, repackaged in the app under
// com.syvonix.lib.applet.core.location.smartlocation; it needs Google Play services, and no registry serves it):
// the location provider, here one fix from the best enabled LocationManager provider (network first, then GPS).
// Without Play services there is no location-settings dialog, so onActivityResult has nothing to finish.
package com.syvonix.lib.applet.core.location.smartlocation.location.providers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.syvonix.lib.applet.core.location.smartlocation.OnLocationUpdatedListener

class LocationProvider {

    private var logging = false
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null

    fun logging(logging: Boolean): LocationProvider {
        this.logging = logging
        return this
    }

    @SuppressLint("MissingPermission")
    fun start(context: Context, listener: OnLocationUpdatedListener) {
        stop()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) {
            log("no location provider enabled")
            return
        }
        val oneFix = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                log("fix from $provider")
                stop()
                listener.onLocationChanged(location)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }
        try {
            manager.requestSingleUpdate(provider, oneFix, Looper.getMainLooper())
            locationManager = manager
            locationListener = oneFix
        } catch (e: SecurityException) {
            log("no location permission: ${e.message}")
        }
    }

    fun stop() {
        locationListener?.let { locationManager?.removeUpdates(it) }
        locationListener = null
    }

    /**
     * The newest last-known fix of the providers, null when there is none or no permission.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    private fun log(message: String) {
        if (logging) Log.d("LocationProvider", message)
    }
}

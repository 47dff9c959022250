// Stand-in for the Smart Location Library 3.x (io.nlopez.smartlocation, repackaged in the app under
// com.syvonix.lib.applet.core.location.smartlocation; it needs Google Play services, and no registry serves it):
// SmartLocation with its location, geofencing and reverse-geocoding controls, on the platform's LocationManager
// and Geocoder. One location control is kept per context, so a later with(context).location().stop() stops the
// request that an earlier one started; the controls hold the application context.
package com.syvonix.lib.applet.core.location.smartlocation

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.syvonix.lib.applet.core.location.smartlocation.geofencing.model.GeofenceModel
import com.syvonix.lib.applet.core.location.smartlocation.geofencing.transition.TransitionGeofence
import com.syvonix.lib.applet.core.location.smartlocation.location.providers.LocationProvider
import java.util.WeakHashMap

class SmartLocation private constructor(private val context: Context, private val logging: Boolean) {

    class Builder(private val context: Context) {
        private var logging = false

        fun logging(logging: Boolean): Builder {
            this.logging = logging
            return this
        }

        fun build(): SmartLocation = SmartLocation(context, logging)
    }

    fun location(): LocationControl = location(LocationProvider())

    fun location(provider: LocationProvider?): LocationControl =
        LOCATION_CONTROLS.getOrPut(context) { LocationControl(context.applicationContext, (provider ?: LocationProvider()).logging(logging)) }

    fun geofencing(): GeofencingControl = GEOFENCING_CONTROLS.getOrPut(context) { GeofencingControl(context.applicationContext) }

    fun geocoding(): GeocodingControl = GeocodingControl(context)

    class LocationControl internal constructor(private val context: Context, private val provider: LocationProvider) {

        fun start(listener: OnLocationUpdatedListener) {
            provider.start(context, listener)
        }

        fun stop() {
            provider.stop()
        }

        fun getLastLocation(): Location? = provider.getLastLocation(context)
    }

    /**
     * Geofences as proximity alerts of the LocationManager; entering reports transition 1, leaving 2.
     */
    class GeofencingControl internal constructor(private val context: Context) {

        private val geofences = mutableListOf<GeofenceModel>()
        private var receiver: BroadcastReceiver? = null
        private val pendingIntents = mutableListOf<PendingIntent>()

        fun add(geofence: GeofenceModel): GeofencingControl {
            geofences.add(geofence)
            return this
        }

        @SuppressLint("MissingPermission")
        fun start(listener: OnGeofencingTransitionListener) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
            stop()
            val action = context.packageName + ".SMART_LOCATION_GEOFENCE"
            val models = geofences.toList()
            val broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val model = models.firstOrNull { it.requestId == intent.getStringExtra(EXTRA_REQUEST_ID) } ?: return
                    val entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
                    // The geofence's own transition setting is not read here, so entering (1) and
                    // leaving (2) are reported for every geofence, and dwelling (4) is never
                    // reported. Play services geofencing, which the library uses, reports only the
                    // transition types that each geofence asks for.
                    listener.onGeofenceTransition(TransitionGeofence(model, if (entering) 1 else 2))
                }
            }
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(broadcastReceiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(broadcastReceiver, IntentFilter(action))
            }
            receiver = broadcastReceiver
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            models.forEachIndexed { index, model ->
                val intent = Intent(action).setPackage(context.packageName).putExtra(EXTRA_REQUEST_ID, model.requestId)
                val pendingIntent = PendingIntent.getBroadcast(context, index, intent, flags or PendingIntent.FLAG_UPDATE_CURRENT)
                try {
                    locationManager.addProximityAlert(model.latitude, model.longitude, model.radius, model.expiration, pendingIntent)
                    pendingIntents.add(pendingIntent)
                } catch (e: SecurityException) {
                    Log.w(TAG, "geofence ${model.requestId}: ${e.message}")
                }
            }
        }

        @SuppressLint("MissingPermission")
        fun stop() {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            pendingIntents.forEach { locationManager?.removeProximityAlert(it) }
            pendingIntents.clear()
            receiver?.let { context.unregisterReceiver(it) }
            receiver = null
        }
    }

    /**
     * Looks the address up off the main thread and answers on the main thread; no address gives an empty list.
     */
    class GeocodingControl internal constructor(private val context: Context) {

        fun reverse(location: Location, listener: OnReverseGeocodingListener) {
            Thread {
                val addresses: MutableList<Address> = try {
                    if (Geocoder.isPresent()) {
                        Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.toMutableList() ?: mutableListOf()
                    } else {
                        mutableListOf()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "reverse geocoding: ${e.message}")
                    mutableListOf()
                }
                Handler(Looper.getMainLooper()).post { listener.onAddressFound(location, addresses) }
            }.start()
        }
    }

    companion object {
        private const val TAG = "SmartLocation"
        private const val EXTRA_REQUEST_ID = "requestId"
        private val LOCATION_CONTROLS = WeakHashMap<Context, LocationControl>()
        private val GEOFENCING_CONTROLS = WeakHashMap<Context, GeofencingControl>()

        @JvmStatic
        fun with(context: Context): SmartLocation = Builder(context).build()
    }
}

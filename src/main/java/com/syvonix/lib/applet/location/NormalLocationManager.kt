/*
 * Gets one location through the platform LocationManager by trying enabled providers in turn,
 * starting with the best match for fine accuracy and high power. For each provider, an RxJava
 * interval issues a fresh single-update request every 500 ms on the main thread until a fix
 * arrives or 50 ticks pass. It then removes the listeners it registered. A shared Ref box holds
 * the first fix, so later fixes are ignored and polling stops. When every provider is used up
 * without a fix, the most accurate last-known location is returned; if there is none, the caller
 * gets a failure.
 */
package com.syvonix.lib.applet.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.utils.checkPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class NormalLocationManager {

    @SuppressLint("MissingPermission", "CheckResult")
    fun getLocation(context: Context, altitudeRequired: Boolean, callback: LocationCallback) {
        // Checked first so that no request is made without permission; the MissingPermission
        // suppression relies on this check.
        if (!hasLocationPermission(context)) {
            FinAppTrace.d("NormalLocationManager", "getLocation providers location permissions not granted!!!")
            callback.onFailure()
            return
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager == null) {
            FinAppTrace.d("NormalLocationManager", "getLocation providers locationManager is null!!!")
            callback.onFailure()
            return
        }
        // Altitude follows the caller, while cost is allowed and high power accepted, which
        // favours accuracy over battery.
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        criteria.isAltitudeRequired = altitudeRequired
        criteria.isBearingRequired = false
        criteria.isCostAllowed = true
        criteria.isSpeedRequired = false
        criteria.powerRequirement = Criteria.POWER_HIGH
        // Only enabled providers are considered. getBestProvider may return null, and the executor
        // later skips such an entry.
        val bestProvider = locationManager.getBestProvider(criteria, true)
        FinAppTrace.d("NormalLocationManager", "getLocation bestProvider : $bestProvider")
        val providers = locationManager.getProviders(criteria, true)
        FinAppTrace.d("NormalLocationManager", "getLocation providers 1 : $providers")
        // Moves the best provider to the front without duplicating it. Example: providers
        // [network, gps] with best gps become [gps, network], and an empty list becomes just
        // [best].
        if (providers.isEmpty()) {
            providers.add(bestProvider)
        } else {
            if (providers.contains(bestProvider)) {
                providers.remove(bestProvider)
            }
            providers.add(0, bestProvider)
        }
        FinAppTrace.d("NormalLocationManager", "getLocation providers 2 : $providers")
        // Mutable box shared by the executor and every listener; once set, it marks that a fix was
        // delivered.
        val location = Ref.ObjectRef<Location>()
        // Tries the providers one after another until one delivers a location
        val executor: () -> Unit = object : () -> Unit {
            override fun invoke() {
                // All providers are used up, so fall back to the most accurate cached fix, or fail
                // if there is none.
                if (providers.isEmpty()) {
                    if (location.element == null) {
                        location.element = findBestLastKnown(context)
                    }
                    FinAppTrace.d("NormalLocationManager", "getLocation providers is empty location : ${location.element}")
                    location.element?.let { return@invoke callback.onLocation(it) }
                    return@invoke callback.onFailure()
                }
                val provider = providers.removeAt(0)
                // A null or blank name, such as a null best provider, is skipped by moving
                // straight to the next entry.
                if (provider.isNullOrBlank()) {
                    return@invoke invoke()
                }
                // Collects every listener registered for this provider so they can all be
                // unregistered when its polling ends.
                val listeners = mutableListOf<LocationListener>()
                // Emits ticks 0 to 49, the first at once and then every 500 ms, so each provider
                // gets about 24.5 seconds. takeUntil passes on the tick where a fix is seen and
                // then completes. observeOn puts the requests on the main thread, whose Looper
                // receives the listener callbacks because the looper argument is null.
                Observable.intervalRange(0, 50, 0, 500, TimeUnit.MILLISECONDS)
                    .takeUntil { location.element != null }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { count ->
                            FinAppTrace.d(
                                "NormalLocationManager",
                                "getLocation interval ${count}"
                            )
                            locationManager.requestSingleUpdate(
                                provider,
                                object : LocationListener {
                                    override fun onStatusChanged(
                                        provider: String?,
                                        status: Int,
                                        extras: Bundle?
                                    ) {
                                        FinAppTrace.d(
                                            "NormalLocationManager",
                                            "getLocation onStatusChanged callback : $provider, $status"
                                        )
                                    }

                                    override fun onProviderEnabled(provider: String?) {
                                        FinAppTrace.d(
                                            "NormalLocationManager",
                                            "getLocation onProviderEnabled callback : $provider"
                                        )
                                    }

                                    override fun onProviderDisabled(provider: String?) {
                                        FinAppTrace.d(
                                            "NormalLocationManager",
                                            "getLocation onProviderDisabled callback : $provider"
                                        )
                                    }

                                    // A null fix starts the next provider at once.
                                    override fun onLocationChanged(newLocation: Location?) {
                                        if (newLocation == null) {
                                            return invoke()
                                        }
                                        // Several pending listeners can answer, but only the first
                                        // fix is stored and reported.
                                        if (location.element == null) {
                                            location.element = newLocation
                                            callback.onLocation(newLocation)
                                            FinAppTrace.d(
                                                "NormalLocationManager",
                                                "getLocation onLocationChanged callback : $newLocation"
                                            )
                                        }
                                    }
                                }.also { listeners.add(it) },
                                null
                            )
                        },
                        { t ->
                            FinAppTrace.e(
                                "NormalLocationManager",
                                "getLocation intervalRange : ${t.localizedMessage}"
                            )
                            // On error, all of this provider's listeners are removed and the next
                            // provider is tried.
                            listeners.forEach { locationManager.removeUpdates(it) }
                            return@subscribe invoke()
                        },
                        {
                            // Completion follows either a fix or the 50th tick. Listeners are
                            // removed in both cases, and only the no-fix case moves on to the next
                            // provider.
                            listeners.forEach { locationManager.removeUpdates(it) }
                            if (location.element == null) {
                                return@subscribe invoke()
                            }
                        }
                    )
            }
        }
        // Starts with the first provider. Later rounds run from the Rx callbacks, so this method
        // returns before any result arrives.
        executor()
    }

    private fun hasLocationPermission(context: Context): Boolean {
        return checkPermissions(
            context,
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
        )
    }

    @SuppressLint("MissingPermission")
    private fun findBestLastKnown(context: Context): Location? {
        if (!hasLocationPermission(context)) {
            return null
        }
        var location: Location? = null

        (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.let { locationManager ->
            val providers = locationManager.getProviders(true)
            // With no enabled providers there is no cached fix to choose from.
            if (providers == null || providers.isEmpty()) {
                return null
            }
            for (provider in providers) {
                locationManager.getLastKnownLocation(provider)?.let { rawLocation ->
                    val best = location
                    if (best == null || rawLocation.accuracy < best.accuracy) {
                        location = rawLocation
                    }
                }
            }
        }

        return location
    }

}

// Stand-in for the Smart Location Library 3.x (io.nlopez.smartlocation, repackaged in the app under
// com.syvonix.lib.applet.core.location.smartlocation; it needs Google Play services, and no registry serves it):
// the three listeners SmartLocationManager implements.
package com.syvonix.lib.applet.core.location.smartlocation

import android.location.Address
import android.location.Location
import com.syvonix.lib.applet.core.location.smartlocation.geofencing.transition.TransitionGeofence

interface OnLocationUpdatedListener {
    fun onLocationChanged(location: Location?)
}

interface OnGeofencingTransitionListener {
    fun onGeofenceTransition(transitionGeofence: TransitionGeofence?)
}

interface OnReverseGeocodingListener {
    fun onAddressFound(location: Location?, addressList: MutableList<Address>)
}

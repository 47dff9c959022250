// Stand-in for the Smart Location Library 3.x (io.nlopez.smartlocation, repackaged in the app under
// com.syvonix.lib.applet.core.location.smartlocation; it needs Google Play services, and no registry serves it):
// TransitionGeofence, the geofence crossed and how (1 enter, 2 exit).
package com.syvonix.lib.applet.core.location.smartlocation.geofencing.transition

import com.syvonix.lib.applet.core.location.smartlocation.geofencing.model.GeofenceModel

class TransitionGeofence(private val geofenceModel: GeofenceModel?, private val transitionType: Int) {

    fun getGeofenceModel(): GeofenceModel? = geofenceModel

    fun getTransitionType(): Int = transitionType
}

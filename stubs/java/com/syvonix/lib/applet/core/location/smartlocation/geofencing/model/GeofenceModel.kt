// Stand-in for the Smart Location Library 3.x (io.nlopez.smartlocation, repackaged in the app under
// com.syvonix.lib.applet.core.location.smartlocation; it needs Google Play services, and no registry serves it):
// GeofenceModel, a circle around a point that SmartLocation watches (toGeofence gives its id as a geofence would).
package com.syvonix.lib.applet.core.location.smartlocation.geofencing.model

class GeofenceModel private constructor(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val expiration: Long,
    val transition: Int
) {

    /** What the app reads of the Play-services geofence: its request id. */
    class Geofence(val requestId: String)

    fun toGeofence(): Geofence = Geofence(requestId)

    class Builder(private val requestId: String) {
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var expiration = -1L
        private var transition = 1

        fun setLatitude(latitude: Double): Builder {
            this.latitude = latitude
            return this
        }

        fun setLongitude(longitude: Double): Builder {
            this.longitude = longitude
            return this
        }

        fun setRadius(radius: Float): Builder {
            this.radius = radius
            return this
        }

        fun setTransition(transition: Int): Builder {
            this.transition = transition
            return this
        }

        fun build(): GeofenceModel = GeofenceModel(requestId, latitude, longitude, radius, expiration, transition)
    }
}

/*
 * Receives the result of a location request: either a fix or a failure with no detail.
 */
package com.syvonix.lib.applet.location

import android.location.Location

interface LocationCallback {
    fun onLocation(location: Location)

    fun onFailure()
}

/*
 * Immutable pair of latitude and longitude in degrees, as returned by CoordinateTransform.
 */
package com.syvonix.lib.applet.location

data class Coordinate(val latitude: Double, val longitude: Double)

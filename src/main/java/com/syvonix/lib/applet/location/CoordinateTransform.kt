/*
 * Shifts a latitude/longitude pair by an offset computed from its distance to a fixed reference
 * point, and returns points outside a rectangular box unchanged. transformLat and transformLon
 * evaluate a polynomial plus sine series on the offsets from longitude 105 and latitude 35.
 * transform converts those raw values into degrees using the constants a and ee and adds them to
 * the input. The class holds no state.
 */
package com.syvonix.lib.applet.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class CoordinateTransform {

    /**
     * x is the longitude offset from 105 and y the latitude offset from 35; the result is a length
     * in the unit of a, which transform converts to degrees.
     */
    fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    fun transformLon(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }

    /**
     * 地球 WGS-84 经纬度坐标系统转换为 GCJ-02 火星坐标系统
     */
    fun transform(lat: Double, lon: Double): Coordinate {
        if (outOfChina(lat, lon)) {
            return Coordinate(lat, lon)
        }
        var dLat = transformLat(lon - 105.0, lat - 35.0)
        var dLon = transformLon(lon - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - ee * magic * magic
        val sqrtMagic = sqrt(magic)
        // Divides by the meridian radius of curvature a(1-ee)/(1-ee·sin²lat)^1.5 times π/180,
        // which turns the length into degrees of latitude.
        dLat = dLat * 180.0 / (a * (1 - ee) / (magic * sqrtMagic) * PI)
        // Longitude uses the prime-vertical radius a/sqrt(1-ee·sin²lat) scaled by cos(lat), so the
        // same length gives more degrees nearer the poles.
        dLon = dLon * 180.0 / (a / sqrtMagic * cos(radLat) * PI)
        val mgLat = lat + dLat
        val mgLon = lon + dLon
        return Coordinate(mgLat, mgLon)
    }

    /**
     * True outside longitude 72.004–137.8347 or latitude 0.8293–55.8271. For example, transform
     * returns lat 35, lon 140 unchanged.
     */
    private fun outOfChina(lat: Double, lon: Double): Boolean = (lon < 72.004 || lon > 137.8347) || (lat < 0.8293 || lat > 55.8271)

    companion object {
        const val a = 6378245.0
        const val ee = 0.00669342162296594323
    }

}

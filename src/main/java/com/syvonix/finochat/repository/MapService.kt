/*
 * Builds static map image URLs from query parameters; values are joined as they are, with
 * longitude written before latitude in markers and labels.
 */
package com.syvonix.finochat.repository

const val appKey = "YOUR_AMAP_KEY"
/**
 * The host comes from the finochat.map.url system property when it is set.
 */
val apiPath = System.getProperty("finochat.map.url", "http://restapi.amap.com") + "/v3/staticmap"

fun label(content: String, lat: Double, lon: Double, offset: Int = 0, isBold: Boolean = false, font: Int = 10,
          fontColor: String = "0xFFFFFF", background: String = "0x5288d8") =
    "$content,$offset,${if (isBold) 1 else 0},$font,$fontColor,$background:$lon,$lat"

fun marker(lat: Double, lon: Double, label: String = "", size: String = "mid", color: String = "0x057cff") =
    "$size,$color,$label:$lon,$lat"

fun staticMap(lat: Double, lon: Double, zoom: Int = 16, width: Int = 400, height: Int = 400, scale: Int = 1,
              markers: String = marker(lat, lon)): String {
    val args = mapOf("key" to appKey, "zoom" to zoom,
        "size" to "$width*$height", "scale" to scale, "markers" to markers)
    // With the defaults, lat 31.0 and lon 121.0 yield
    // ?key=...&zoom=16&size=400*400&scale=1&markers=mid,0x057cff,:121.0,31.0.
    return apiPath + args.entries.map { "${it.key}=${it.value}" }.joinToString("&", "?")
}

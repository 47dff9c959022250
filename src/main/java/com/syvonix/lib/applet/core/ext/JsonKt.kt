/*
 * Treats a JSONObject with no keys as empty.
 */
package com.syvonix.lib.applet.core.ext

import org.json.JSONObject

fun JSONObject.isEmpty(): Boolean {
    return length() < 1
}

/*
 * Converts a view's on-screen position and size from pixels to density-independent units and
 * returns them as a JSON rectangle with width, height, top, right, bottom and left.
 */
package com.syvonix.lib.applet.api.menu

import android.content.Context
import android.util.DisplayMetrics
import android.widget.RelativeLayout
import com.syvonix.lib.applet.client.FinAppTrace
import org.json.JSONObject

class MenuHandler(context: Context) {

    private val displayMetrics: DisplayMetrics by lazy { context.resources.displayMetrics }

    fun getBoundingRect(buttonContainer: RelativeLayout): JSONObject? {
        val density = displayMetrics.density
        val location = IntArray(2)
        buttonContainer.getLocationOnScreen(location)
        // Dividing by density turns pixels into dp, e.g. at density 3.0 an x of 300 px and a width
        // of 96 px give left 100, width 32 and right 132.
        val left = location[0] / density
        val top = location[1] / density
        val width = buttonContainer.width / density
        val height = buttonContainer.height / density
        val rightB = left + width
        val bottomB = top + height
        // Any exception while building the JSON is printed and becomes null, which MenuApi reports
        // as failure.
        return try {
            val rect = JSONObject()
                .put("width", width)
                .put("height", height)
                .put("top", top)
                .put("right", rightB)
                .put("bottom", bottomB)
                .put("left", left)
            FinAppTrace.d(TAG, "getMenuButtonBoundingClientRect : $rect")
            rect
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        private const val TAG = "MenuHandler"
    }

}

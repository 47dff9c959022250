package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.keyboard.DefaultImageProvider

/**
 * The pages of an applet's activity; the activity shows one page, which is the top one.
 */
class PageManager(private val activity: FinAppHomeActivity) {

    fun getTopPage(): DefaultImageProvider? = activity.getDefaultImageProvider()
}

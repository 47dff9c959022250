package com.syvonix.lib.applet.ipc

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The page activity a splash activity opens: the home activity of the same slot.
 */
object ActivityClassResolver {

    fun resolveClassName(index: Int): String = FinAppHomeActivity::class.java.name
}

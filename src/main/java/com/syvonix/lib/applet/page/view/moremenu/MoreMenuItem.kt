package com.syvonix.lib.applet.page.view.moremenu

/**
 * An item of an applet's more menu: its id, icon, title and whether it can be tapped.
 */
data class MoreMenuItem @JvmOverloads constructor(
    val id: Int,
    val icon: Int,
    val title: String,
    val isEnable: Boolean = true
)

package com.syvonix.finochat.widget

/**
 * One function of the "+" panel: its icon and name; id is the host app's menu item id for PLUGIN
 * items.
 */
data class FuncItem(val type: FuncType, val icon: Int, val name: String, val id: Int = 0)

package com.syvonix.finochat.components.view

import android.view.Menu
import android.view.MenuItem

/**
 * The menu's items, in order.
 */
fun Menu.getItems(): List<MenuItem> = (0 until size()).map { getItem(it) }

/**
 * The menu's items, in order, as a property.
 */
val Menu.items: List<MenuItem>
    @JvmName("items") get() = getItems()

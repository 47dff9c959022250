package com.syvonix.finochat.components.view

import android.view.Menu
import android.view.MenuItem

/**
 * The menu's items, in order.
 */
fun Menu.getItems(): List<MenuItem> = (0 until size()).map { getItem(it) }

/*
 * Exposes the fragment's mToolbar as a get/set pair; set asserts the value is non-null and throws
 * on null.
 */
package com.syvonix.finoapplet.view

internal class WebAppsToolbarRefSecond(private val fragment: WebAppsFragment) {
    fun get(): androidx.appcompat.widget.Toolbar? {
        return fragment.mToolbar
    }

    fun set(value: androidx.appcompat.widget.Toolbar?) {
        fragment.mToolbar = value!!
    }
}

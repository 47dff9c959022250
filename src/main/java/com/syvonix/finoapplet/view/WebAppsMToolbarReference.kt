/*
 * Exposes the fragment's mToolbar as a Kotlin mutable property reference bound to one fragment.
 * Its get and set read and write the field on that receiver, and its owner, name and signature
 * identify it as WebAppsFragment.mToolbar.
 */
package com.syvonix.finoapplet.view

import androidx.appcompat.widget.Toolbar
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

class WebAppsMToolbarReference(fragment: WebAppsFragment) : MutablePropertyReference0(fragment) {
    override fun getOwner(): KDeclarationContainer = WebAppsFragment::class

    override val name: String
        get() = "mToolbar"

    override fun getSignature(): String = "getMToolbar()Landroidx/appcompat/widget/Toolbar;"

    override fun get() = (receiver as WebAppsFragment).mToolbar
    override fun set(value: Any?) {
        (receiver as WebAppsFragment).mToolbar = value as Toolbar
    }
}

/*
 * Decorator bundling a label, an Int resource id, a View click callback and a divider flag.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.decorater

import android.view.View

class FuncDecorator(val name: String, val resId: Int, val listener: (View) -> Unit, var divider: Boolean = true) : BaseDecorator()

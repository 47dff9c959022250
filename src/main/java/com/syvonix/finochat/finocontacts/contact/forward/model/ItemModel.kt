/*
 * Base model for list items: type picks the row kind, title defaults to 0 and listener to null.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

import android.view.View

open class ItemModel constructor(
        val type: String,
        val title: Int = 0,
        var divider: Boolean = false,
        val listener: View.OnClickListener? = null
)

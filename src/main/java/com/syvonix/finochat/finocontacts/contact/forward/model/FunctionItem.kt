/*
 * Clickable list item tagged FUNCTION, with an Int title and an optional divider.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

import android.view.View

class FunctionItem constructor(title: Int, divider: Boolean, listener: View.OnClickListener?) : ItemModel(SearchResultType.FUNCTION, title, divider, listener)

/*
 * Click listener that ignores every click on its view.
 */
package com.syvonix.finochat.netdisk

import android.view.View

internal object TagButtonClickListener : View.OnClickListener {
    override fun onClick(view: View?) = Unit
}

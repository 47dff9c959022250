/*
 * Function object that wraps each given view in a new BaseAdapter.ViewHolder, for any place
 * expecting a (View) -> ViewHolder.
 */
package com.syvonix.finoapplet.view

import android.view.View
import com.syvonix.finochat.components.recyclerview.BaseAdapter

object ViewHolderFactory : (View) -> BaseAdapter.ViewHolder {
    override fun invoke(v: View): BaseAdapter.ViewHolder {
        return BaseAdapter.ViewHolder(v)
    }
}

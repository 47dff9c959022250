/*
 * A LinearLayoutManager whose layout pass prints and swallows any exception from the base
 * implementation, so a failing pass does not throw out of the RecyclerView's layout.
 */
package com.syvonix.finochat.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ConsistentLinearLayoutManager : LinearLayoutManager {

    constructor (context: Context?) : super(context)

    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) :
            super(context, orientation, reverseLayout)

    constructor (context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        try {
            // Only Exception subclasses are caught; Errors still propagate.
            super.onLayoutChildren(recycler, state)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}

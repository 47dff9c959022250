/*
 * Declares a holder with no code of its own, so all its binding is inherited.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View

class TangramHolder(itemView: View) : CommonInfoViewHolder(itemView)

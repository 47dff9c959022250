package com.syvonix.finochat.model.share

import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * A share target: the intent that starts it, and the icon and name shown for it.
 */
class ShareIntentWrapper(val intent: Intent, val icon: Drawable?, val name: String)

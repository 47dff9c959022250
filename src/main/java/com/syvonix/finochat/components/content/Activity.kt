package com.syvonix.finochat.components.content

import android.app.Activity

/**
 * Whether this activity is the base (first) activity of the app's foreground task.
 */
fun Activity.isBaseActivity(): Boolean = getBaseActivity()?.className == javaClass.name

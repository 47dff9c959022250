// Stand-in for Anko commons 0.10.8 (org.jetbrains.anko:anko-commons, served by no registry): find, a typed
// findViewById for a View or an Activity.
package org.jetbrains.anko

import android.app.Activity
import android.view.View

inline fun <reified T : View> View.find(id: Int): T = findViewById(id)

inline fun <reified T : View> Activity.find(id: Int): T = findViewById(id)

/*
 * Keeps one nullable media Uri in a top-level mutable property.
 */
package com.syvonix.finochatmessage.chat.tools

import android.net.Uri

var mediaUri: Uri? = null

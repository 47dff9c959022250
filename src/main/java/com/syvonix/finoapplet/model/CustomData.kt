package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

/**
 * The web app's own settings; homepage is the page it opens.
 */
data class CustomData(@SerializedName("homepage") val homepage: String?)

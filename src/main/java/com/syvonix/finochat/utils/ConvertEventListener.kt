package com.syvonix.finochat.utils

interface ConvertEventListener {

    /**
     * Called on each change of a conversion's status; convertedText comes with SUCCESS only.
     */
    fun onConvertStatusChanged(status: ConvertStatus, convertedText: String? = null)
}

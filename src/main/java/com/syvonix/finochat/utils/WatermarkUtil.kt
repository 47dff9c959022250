package com.syvonix.finochat.utils

import com.syvonix.finochat.services.ServiceFactory

/**
 * The two lines of the screens' watermark: the user's name and the company name.
 */
object WatermarkUtil {

    /**
     * The company name of the logged-in account, read from the app config once it is set there;
     * logout clears it through reset.
     */
    private var companyName: String? = null

    /**
     * The first line: the user's name as given, or "" without one.
     */
    fun watermarkUsername(username: String?): String {
        return username ?: ""
    }

    /**
     * The second line: the company name of the app config ("" while the config names none).
     */
    fun watermarkCompanyName(): String {
        companyName?.let { return it }
        val name = ServiceFactory.getInstance().options.appConfig.watermark.companyName ?: ""
        if (name.isNotBlank()) {
            companyName = name
        }
        return name
    }

    /**
     * Forgets the account's company name, so the next login reads its own.
     */
    fun reset() {
        companyName = null
    }
}

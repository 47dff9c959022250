package com.syvonix.finochat.model.contact.profile

/**
 * Reports that userId did action (e.g. "open_web_page") on the web app appId.
 */
class StatisticReq(val userId: String, val appId: String?, val action: String)

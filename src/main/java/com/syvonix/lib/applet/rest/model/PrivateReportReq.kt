package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord

/**
 * The body of the private APM report (runtime/data-report/apm/private).
 */
data class PrivateReportReq(@SerializedName("data") val data: PrivateReportRecord)

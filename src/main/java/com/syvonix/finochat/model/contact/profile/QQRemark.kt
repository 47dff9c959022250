package com.syvonix.finochat.model.contact.profile

/**
 * The remark name of a QQ contact, kept by contact id in the "pref_remark" preference.
 */
class QQRemark(val remarkName: String?)

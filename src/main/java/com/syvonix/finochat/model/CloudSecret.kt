/*
 * Event type strings for phone changes, cloud key status and cloud key password changes.
 */
package com.syvonix.finochat.model

const val EVENT_CHANGEPHONE = "m.changePhone"
const val EVENT_CLOUD_KEY = "m.cloudkey.status"
const val EVENT_CLOUD_KEY_PWD = "m.cloudkey.passwordchange"

/*
 * Lint-only check, kept in source alone, that a field, parameter or local holds one of the eight
 * listed filter strings; other filter constants are not accepted.
 */
package com.syvonix.finochat.finosearch.annotation

import androidx.annotation.StringDef

@StringDef(FILTER_TYPE_NONE, FILTER_TYPE_MESSAGE, FILTER_TYPE_CHANNEL, FILTER_TYPE_NETDISK,
    FILTER_TYPE_APPLET, FILTER_TYPE_CONTACT, FILTER_TYPE_APPLET_ALL, FILTER_TYPE_CATALOG)
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
annotation class SearchType

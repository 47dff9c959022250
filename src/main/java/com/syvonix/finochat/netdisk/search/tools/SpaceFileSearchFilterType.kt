/*
 * Annotation kept at runtime and allowed on fields, parameters and local variables; its single
 * value defaults to AnnotationRetention.SOURCE.
 */
package com.syvonix.finochat.netdisk.search.tools

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(
    AnnotationTarget.FIELD,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class SpaceFileSearchFilterType(val value: AnnotationRetention = AnnotationRetention.SOURCE)

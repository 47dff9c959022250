/*
 * Runtime-kept marker for fields, parameters and locals that hold a filter type string.
 */
package com.syvonix.finochatmessage.search.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
annotation class FilterType(val value: AnnotationRetention = AnnotationRetention.SOURCE)

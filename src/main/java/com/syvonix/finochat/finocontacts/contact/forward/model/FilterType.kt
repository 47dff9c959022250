/*
 * Source-only annotation with no members, for fields, parameters and local variables.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
annotation class FilterType

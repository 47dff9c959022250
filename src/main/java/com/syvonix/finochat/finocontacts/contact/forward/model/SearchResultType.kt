/*
 * Source-only annotation whose companion holds the type strings for search results and list items.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
annotation class SearchResultType {
    companion object {
        const val CATALOG = "catalog"
        const val MORE = "more"
        const val CONTACT = "contact"
        /**
         * Item-row tags are uppercase, while search-result tags are lowercase.
         */
        const val HEADER = "HEADER"
        const val FUNCTION = "FUNCTION"
        const val DIVIDER = "DIVIDER"
    }

}

/*
 * List item tagged DIVIDER, with no title and no listener.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

class DividerItem : ItemModel(SearchResultType.DIVIDER)

/*
 * List item tagged HEADER, using ItemModel's defaults for title, divider and listener.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

class HeaderItem constructor() : ItemModel(SearchResultType.HEADER)

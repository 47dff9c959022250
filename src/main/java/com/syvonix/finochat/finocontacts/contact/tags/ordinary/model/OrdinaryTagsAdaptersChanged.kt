/*
 * Event holding a fragment type string, posted on RxBus when tag selection changes.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.model

class OrdinaryTagsAdaptersChanged(val type:String)

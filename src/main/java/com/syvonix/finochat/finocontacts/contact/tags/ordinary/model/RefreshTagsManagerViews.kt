package com.syvonix.finochat.finocontacts.contact.tags.ordinary.model

/**
 * Posted on RxBus when tags were changed and the tag lists must reload.
 */
class RefreshTagsManagerViews

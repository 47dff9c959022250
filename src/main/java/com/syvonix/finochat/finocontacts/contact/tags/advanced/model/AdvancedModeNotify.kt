package com.syvonix.finochat.finocontacts.contact.tags.advanced.model

/**
 * Posted on RxBus when the advanced filter's selecting mode changes.
 */
class AdvancedModeNotify

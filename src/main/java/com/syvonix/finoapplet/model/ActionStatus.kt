package com.syvonix.finoapplet.model

/**
 * The action status of a store app; the app reads none of its fields.
 */
class ActionStatus

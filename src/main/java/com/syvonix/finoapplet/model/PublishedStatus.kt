package com.syvonix.finoapplet.model

/**
 * The published status of a store app; the app reads none of its fields.
 */
class PublishedStatus

package com.syvonix.finochat.model.contact.profile

/**
 * Body of the agreement-read call; no caller fills it yet.
 */
class TagsRequest

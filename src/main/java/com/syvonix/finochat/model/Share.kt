package com.syvonix.finochat.model

/**
 * Body of the create-share call; no caller fills it yet.
 */
class Share

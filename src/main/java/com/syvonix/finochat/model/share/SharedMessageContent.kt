package com.syvonix.finochat.model.share

import com.google.gson.JsonObject

/**
 * A shared message as JSON; content is the message content that is sent.
 */
class SharedMessageContent(val content: JsonObject?)

/*
 * Six distinct integer tags, one passed to BaseModel by each model class here.
 */
package com.syvonix.finochat.conversation.model

const val MODEL_TYPE_SUMMARY = 0

const val MODEL_TYPE_NETWORK = 1

const val MODEL_TYPE_CATEGORY = 2

const val MODEL_TYPE_CUSTOM_SUMMARY = 3

const val MODEL_TYPE_SEARCH = 4

const val MODEL_TYPE_BIND = 5

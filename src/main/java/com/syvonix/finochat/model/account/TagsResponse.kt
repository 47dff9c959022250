/*
 * Response that holds an array of tag strings, read from the tags key.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class TagsResponse(@SerializedName("tags")val tags: Array<String>)

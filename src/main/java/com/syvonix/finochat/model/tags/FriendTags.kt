/*
 * Gson-mapped wrapper holding the editable list of tag names under the "tags" key.
 */
package com.syvonix.finochat.model.tags

import com.google.gson.annotations.SerializedName

class FriendTags constructor(@SerializedName("tags") val tags: ArrayList<String>)

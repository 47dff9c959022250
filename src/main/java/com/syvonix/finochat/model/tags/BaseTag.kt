/*
 * Gson payload for a tag change: the owner's fcid, the target fcids, the current tag name and an
 * optional new name for renames.
 */
package com.syvonix.finochat.model.tags

import com.google.gson.annotations.SerializedName

class BaseTag(@SerializedName("fcid") val fcid: String,
              /* 目标用户 */
              @SerializedName("toFcid") val toFcid: List<String>,
              /* 修改之前的名字 */
              @SerializedName("tag") val tag: String,
              /* 修改后的名字 */
              @SerializedName("newTag") val newTag: String? = null)

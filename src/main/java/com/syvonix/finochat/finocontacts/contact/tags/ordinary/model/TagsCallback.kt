package com.syvonix.finochat.finocontacts.contact.tags.ordinary.model

import com.syvonix.finochat.model.tags.TagResult

/**
 * The tag picker holding the selection: selectedTags is the set of selected tags, status the list type;
 * onAdded and onRemoved change the selection.
 */
interface TagsCallback {
    val selectedTags: HashSet<TagResult>
    val status: Int

    fun getRequestCode(): Int

    fun onAdded(tagResult: TagResult)

    fun onRemoved(tagResult: TagResult)
}

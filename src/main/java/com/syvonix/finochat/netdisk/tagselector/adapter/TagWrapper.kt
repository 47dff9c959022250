/*
 * Pairs a Tag with a mutable selected count starting at zero.
 */
package com.syvonix.finochat.netdisk.tagselector.adapter

import com.syvonix.finochat.model.contact.Tag

class TagWrapper(
    val tag: Tag,
    var selectedNumber: Int = 0
)

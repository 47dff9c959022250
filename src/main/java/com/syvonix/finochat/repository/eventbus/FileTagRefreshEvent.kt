/*
 * Bus event that pairs a netDiskID with a list of tag strings.
 */
package com.syvonix.finochat.repository.eventbus

class FileTagRefreshEvent(val netDiskID: String, val tag: List<String>) : Event

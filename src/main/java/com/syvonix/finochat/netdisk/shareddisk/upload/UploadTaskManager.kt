package com.syvonix.finochat.netdisk.shareddisk.upload

/**
 * Counts the shared-disk uploads not yet done and tells the listeners when the count changes.
 */
object UploadTaskManager {
    private val listeners = ArrayList<OnUploadTaskChangeListener>()
    private var count = 0

    var goingTaskCount: Int
        @JvmName("goingTaskCount") get() = count
        set(value) {
            count = value
            listeners.forEach { it.onUploadChangeListener(value) }
        }

    fun getGoingTaskCount(): Int = count

    fun addListeners(listener: OnUploadTaskChangeListener) {
        listeners.add(listener)
    }

    fun removeListeners(listener: OnUploadTaskChangeListener) {
        listeners.remove(listener)
    }
}

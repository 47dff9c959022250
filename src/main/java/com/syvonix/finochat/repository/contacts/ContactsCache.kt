/*
 * Holds one process-wide, thread-safe string-to-string map through a companion object, which
 * ContactManager fills with toFcid to roomId. Every method treats a null key as absent and skips
 * null keys or values. This matters because ConcurrentHashMap rejects nulls and would otherwise
 * throw.
 */
package com.syvonix.finochat.repository.contacts

import java.util.concurrent.ConcurrentHashMap

class ContactsCache {

    companion object {

        private val cache = ConcurrentHashMap<String, String>()

        fun clear() {
            cache.clear()
        }

        fun contains(key: String?): Boolean {
            if (key == null) {
                return false
            }
            // ConcurrentHashMap.contains looks among the values
            return cache.containsKey(key)
        }

        fun delete(key: String?) {
            if (key == null) {
                return
            }
            cache.remove(key)
        }

        fun get(key: String?): String? {
            if (key == null) {
                return null
            }
            return cache[key]
        }

        fun put(key: String?, value: String?) {
            if (key == null || value == null) {
                return
            }
            cache[key] = value
        }

        fun putAll(map: Map<String, String>?) {
            // A null or empty map is a no-op; otherwise existing keys are overwritten.
            if (map.isNullOrEmpty()) {
                return
            }
            cache.putAll(map)
        }

        fun putIfAbsent(key: String?, value: String?) {
            if (key == null || value == null) {
                return
            }
            // Unlike put, this keeps any value already stored for the key.
            cache.putIfAbsent(key, value)
        }
    }
}

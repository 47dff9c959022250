/*
 * Wraps an untyped value: isT tests its type, and asT casts it, throwing when the type does not
 * match.
 */
package com.syvonix.finochat.components.recyclerview

data class TypeData(val value: Any) {
    inline fun <reified T> asT(): T {
        return value as T
    }

    inline fun <reified T> isT(): Boolean {
        return value is T
    }
}

package com.syvonix.lib.applet.core.ext

/**
 * Returns true if this value is non-null and greater than [compared].
 */
inline fun Int?.isGreaterThan(compared: Int): Boolean {
    return this != null && this > compared
}

/**
 * Returns true if this value is null or less than [compared].
 */
inline fun Int?.isLessThan(compared: Int): Boolean {
    // Null counts as less here, but isGreaterThan treats null as not greater.
    return this == null || this < compared
}

/**
 * Returns this value, or zero when it is null.
 */
inline fun <reified T : Number> T?.orZero(): T = this ?: (when (T::class) {
    Long::class -> 0L
    Double::class -> 0.0
    Float::class -> 0f
    Short::class -> 0.toShort()
    Byte::class -> 0.toByte()
    else -> 0
} as T)

/**
 * Returns this value, or [number] when it is null.
 */
fun <T : Number> T?.orDefault(number: T): T = this ?: number

/**
 * Returns true if the string form of this value starts with the string form of [number].
 */
inline fun <reified T : Number> T?.isSameValue(number: T): Boolean {
    // This is a prefix check on the text, so 12.isSameValue(1) and 10.0.isSameValue(10.0) are both
    // true.
    return this.toString().startsWith(number.toString())
}

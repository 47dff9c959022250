package com.syvonix.finochat.model.statistics

/**
 * A daily counter: its name, the day (timestamp of its start) and the counted values.
 */
class Stat(val name: String?, val timestamp: Long, val params: Map<String, Any>?)

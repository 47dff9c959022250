/*
 * Keeps redacted message content in one process-wide map with a timestamp per entry. Every get and
 * put first sweeps out entries older than five minutes, so expired content is not returned even
 * though no background timer runs.
 */
package com.syvonix.finochat.repository.message

import java.util.concurrent.ConcurrentHashMap

/**
 * 描述：保存被重新编辑消息的缓存，其中：
 * 1. key 为被重新编辑消息的 eventId
 * 2. value 为该条消测被撤回的内容
 * 3. ps: 缓存使用寿命 5 分钟
 *
 **/
object ReEditMsgCache {

    private val msgCache = ConcurrentHashMap<String, RedactMsg>()

    data class RedactMsg(val content: String, val redactTime: Long)

    private fun invalidate() {
        val eventIds = mutableMapOf<String, RedactMsg>()
        msgCache.entries.forEach {
            val redactMsg = it.value
            val now = System.currentTimeMillis()
            // For example, an entry stored at t=0 is still kept at 300000 ms and is removed at
            // 300001 ms.
            if (now - redactMsg.redactTime > 5 * 60 * 1000) {
                eventIds[it.key] = it.value
            }
        }
        eventIds.keys.forEach { msgCache.remove(it) }
    }

    fun get(eventId: String): String? {
        invalidate()
        return msgCache[eventId]?.content
    }

    fun put(eventId: String, content: String) {
        invalidate()
        msgCache[eventId] = RedactMsg(content, System.currentTimeMillis())
    }
}

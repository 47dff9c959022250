/*
 * Extension properties that build a fresh RoomTopic from the current topic on every read, so edits
 * to one instance never reach the next read.
 */
@file:JvmName("RoomTopicKt")

package com.syvonix.finochat.repository.matrix

import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomState

val Room.roomTopicProperty: RoomTopic
    get() {
        return RoomTopic(state.topic)
    }

val RoomState.topicProperty: RoomTopic
    get() {
        return RoomTopic(topic)
    }

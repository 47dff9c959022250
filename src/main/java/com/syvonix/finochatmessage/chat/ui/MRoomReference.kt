/*
 * A mutable property reference to the mRoom property of one RoomActivity, giving its name, owner
 * class and getter signature. Reads and writes go straight to that activity's field.
 */
package com.syvonix.finochatmessage.chat.ui

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.gallarel.androidsdk.data.Room

internal class MRoomReference(receiver: RoomActivity) : MutablePropertyReference0(receiver) {
    override val name: String get() {
        return "mRoom"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(RoomActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMRoom()Lorg/gallarel/androidsdk/data/Room;"
    }

    override fun get(): Any? {
        return (this.receiver as RoomActivity).mRoom
    }

    /**
     * Needs a non-null Room, because any other value makes the cast throw.
     */
    override fun set(value: Any?) {
        (this.receiver as RoomActivity).mRoom = value as Room
    }
}

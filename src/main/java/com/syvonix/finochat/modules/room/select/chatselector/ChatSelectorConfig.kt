/*
 * Carries the chat selector's settings across Android parcels: route, user and room ids, title,
 * limits, filters, preselected rooms, action and one optional Parcelable payload. writeToParcel
 * and the Parcel constructor must keep the same field order, since each read takes the next value
 * the write side put down.
 */
package com.syvonix.finochat.modules.room.select.chatselector

import android.os.Parcel
import android.os.Parcelable

/**
 * 说明：room选择器的配置类
 */
data class ChatSelectorConfig<T : Parcelable>(
        // 路由路径
        var activityRouterPath: String = "/finoroom/chatSelectorForwardActivity",
        // userId
        var userId: String? = "",
        // roomId
        var roomId: String? = "",
        // 标题
        var title: String? = "",
        // 最多可选的个数
        var maxSelectableCount: Int = DEF_MAX_SELECTABLE_COUNT,
        // 是否只显示群聊，默认不仅显示群聊
        var onlyGroupChats: Boolean = false,
        // 是否支持搜索
        var allowSearch: Boolean = false,
        // 默认选中的room
        var defaultSelectedChats: ArrayList<String>? = null,

        // 动作类型
        var action: Int = ACTION_DEFAULT,

        var params1: T? = null

): Parcelable {

    /**
     * Serves as the Parcelable creator, so a config read back from a parcel is typed
     * ChatSelectorConfig<Parcelable> and its payload only as Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<ChatSelectorConfig<Parcelable>> {
        /*****************************ACTION类型*************************************/
        const val ACTION_DEFAULT = 0x01 // 默认的activity
        const val ACTION_FORWARD = 0x02 // 消息转发的activity

        const val DEF_MAX_SELECTABLE_COUNT = Int.MAX_VALUE

        override fun createFromParcel(parcel: Parcel): ChatSelectorConfig<Parcelable> = ChatSelectorConfig(parcel)

        override fun newArray(size: Int): Array<ChatSelectorConfig<Parcelable>?> {
            return arrayOfNulls(size)
        }

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the router path uses !!, so a
     * parcel holding null there throws here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readSerializable() as ArrayList<String>?,
        parcel.readInt(),
            // 先读出params1的类名，非空时再用其ClassLoader读出params1
            (parcel.readString()?.let { if (it.isNotEmpty()) parcel.readParcelable<T>(Class.forName(it).classLoader) else null })
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(activityRouterPath)
            writeString(userId)
            writeString(roomId)
            writeString(title)
            writeInt(maxSelectableCount)
            writeByte(if (onlyGroupChats) 1 else 0)
            writeByte(if (allowSearch) 1 else 0)
            // The list goes through Java serialization, so a null list is written and read back as
            // null.
            writeSerializable(defaultSelectedChats)

            writeInt(action)
            // The class name is written only when params1 is set, and the reader uses it to find
            // the ClassLoader for readParcelable. When params1 is null, no name is written here,
            // and the reader's readString consumes the null string that writeParcelable(null)
            // writes, giving null.
            params1?.let {
                writeString(it::class.java.name)
            }
            writeParcelable(params1, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }


}

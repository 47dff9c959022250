/*
 * Wraps a room member with its room, power level and selection flag. At construction it derives a
 * spelling of the member's display name and takes that spelling's upper-cased first character as
 * firstLetter.
 */
package com.syvonix.finochat.modules.room.detail.model

import com.syvonix.finochat.components.text.CharacterParser

import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.RoomMember

class RoomMemberWrapper(room: Room, roomMember: RoomMember, powerLevel: Int, isSelected: Boolean, firstLetter: String = "") {
    var room: Room
    var roomMember: RoomMember
    var powerLevel: Int
    var isSelected: Boolean
    var firstLetter: String
    var pinyin: String = ""

    init {
        this.room = room
        this.roomMember = roomMember
        this.powerLevel = powerLevel
        this.isSelected = isSelected
        this.firstLetter = firstLetter
        pinyin = CharacterParser.getInstance().getSpelling(this.roomMember.getName(this.room.dataHandler))
        // This always replaces the firstLetter passed in, and substring(0, 1) throws if the
        // spelling comes back empty.
        this.firstLetter = pinyin.substring(0, 1).toUpperCase()
    }

}

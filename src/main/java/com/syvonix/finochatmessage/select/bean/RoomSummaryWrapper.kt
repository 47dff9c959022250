/*
 * Pairs a RoomSummary with a mutable selection flag, which equals and hashCode ignore because it
 * sits outside the constructor.
 */
package com.syvonix.finochatmessage.select.bean

import org.gallarel.androidsdk.data.RoomSummary

data class RoomSummaryWrapper(val summary: RoomSummary) {

    var isSelected = false

}

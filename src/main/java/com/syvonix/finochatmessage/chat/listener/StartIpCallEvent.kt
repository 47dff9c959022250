/*
 * Holds one flag, isVideoCall; as a data class, it compares by that value.
 */
package com.syvonix.finochatmessage.chat.listener

data class StartIpCallEvent(val isVideoCall: Boolean)

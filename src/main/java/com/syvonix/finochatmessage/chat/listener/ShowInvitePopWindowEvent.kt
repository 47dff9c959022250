/*
 * An empty marker class whose instances carry no data beyond their type.
 */
package com.syvonix.finochatmessage.chat.listener

class ShowInvitePopWindowEvent

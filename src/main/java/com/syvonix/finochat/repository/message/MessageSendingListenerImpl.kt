/*
 * Implements MessageSendService.MessageSendingListener without adding or overriding any members.
 */
package com.syvonix.finochat.repository.message

class MessageSendingListenerImpl : MessageSendService.MessageSendingListener

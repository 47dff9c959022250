/*
 * Defines a message menu option for text messages. It is shown only when all four gates hold: the
 * SDK license, the room's customer service type, the app type and a chat config flag.
 */
package com.syvonix.finochatmessage.chat.listener

import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

class AddKnowledgeOption(event: Event, message: Message) : MsgOption(event, message) {

    override val menuId = R.id.add_knowledge

    /**
     * Read once from the room topic when the option is built. A null custService makes isEnabled
     * false, because the safe call yields null and null never equals "dispatch".
     */
    private val service = room.roomTopicProperty.custService

    override fun isEnabled(): Boolean {
        val license = FinoChatSDKCoreClient.getInstance().finoLicenseService().feature
        // The && chain stops at the first false, so later lookups run only if the earlier checks
        // pass.
        return license.isSwan &&
                service?.type == "dispatch" &&
                ServiceFactory.getInstance().options.appType == AppType.STAFF.value &&
                ServiceFactory.getInstance().options.appConfig.chat.addKnowledgeMenu
    }

    override fun process() {
        val content = message.dsbody()
        if (content.length > 200) {
            content.substring(0, 200)
        }
    }

    override fun isTypeSupport(type: String): Boolean {
        return type == Message.MSGTYPE_TEXT
    }

}

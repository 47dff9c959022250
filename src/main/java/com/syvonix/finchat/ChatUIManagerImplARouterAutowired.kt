/*
 * Fills ChatUIManagerImpl's three service fields by building each service's route path and taking
 * what navigation() returns; ChatUIManagerImpl's init block triggers this. A route without a
 * provider leaves its field null.
 */
package com.syvonix.finchat

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finoapplet.finoappletapi.AppletService
import com.syvonix.finochat.conversation.api.ConversationService
import com.syvonix.finochat.finocontactsapi.SelectorService

class `ChatUIManagerImpl$$ARouter$$Autowired` : ISyringe {

    private var serializationService: SerializationService? = null

    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation(
            SerializationService::class.java
        )
        // Throws ClassCastException if inject is called with any object other than a
        // ChatUIManagerImpl.
        val substitute = target as ChatUIManagerImpl

        substitute.mConversationService =
                ARouter.getInstance().build("/finoconversation/conversationService").navigation() as ConversationService?
        substitute.mSelectorService =
                ARouter.getInstance().build("/finocontacts/service/selectorService").navigation() as SelectorService?
        substitute.mAppletService =
                ARouter.getInstance().build("/finoapplet/appletService").navigation() as AppletService?
    }
}

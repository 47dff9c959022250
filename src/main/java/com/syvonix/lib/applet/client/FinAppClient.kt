package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.storage.dao.DaoHolder

/**
 * The applet runtime's entry for the host app: init with the applet server's config, then start applets through
 * appletApiManager and add the host's JS APIs through extensionApiManager.
 */
object FinAppClient {

    var application: Application? = null
        private set

    var finAppConfig: FinAppConfig? = null
        private set

    val appletApiManager: IAppletApiManager
        get() = AppletManager

    val extensionApiManager: IExtensionApiManager
        get() = AppletManager

    fun init(application: Application, finAppConfig: FinAppConfig, callback: FinCallback<Any>) {
        this.application = application
        this.finAppConfig = finAppConfig
        DaoHolder.init(application)
        callback.onSuccess(null)
    }
}

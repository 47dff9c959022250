package com.syvonix.lib.applet.runtimeinfo

import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.finsdkcore.model.FinoFeature

/**
 * The licence the SDK checked at start, as the applet runtime reads it: null while unlicensed.
 */
class LicenseConfigManager {

    fun getLicenseConfig(): FinoFeature? = FinoChatSDKCoreClient.getInstance().finoLicenseService().feature
}

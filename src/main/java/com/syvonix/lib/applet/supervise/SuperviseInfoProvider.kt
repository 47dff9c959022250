/*
 * Builds a SuperviseInfo from the SDK version, the device id, model and system version, the IP and
 * MAC addresses, and the host app name and version. The work is wrapped in a Single, so nothing is
 * read until subscription. Nullable lookups fall back to empty strings, and several positions are
 * passed as literal empty strings.
 */
package com.syvonix.lib.applet.supervise

import android.content.Context
import com.syvonix.lib.applet.runtimeinfo.AppletServices
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.runtimeinfo.NetworkUtils
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.AppUtils
import io.reactivex.Single

class SuperviseInfoProvider(private val context: Context) {

    /**
     * Created on first use inside the callable, then reused by later fetches.
     */
    private val deviceManager: DeviceManager by lazy { DeviceManager(context) }

    fun fetchSuperviseInfo(): Single<SuperviseInfo> {
        // fromCallable turns any exception thrown while collecting into an error of the Single.
        // The arguments are positional, so their order must match the SuperviseInfo constructor.
        return Single.fromCallable { SuperviseInfo(AppletServices.getSdkVersion(),
                "", deviceManager.getDeviceId() ?: "",
                deviceManager.getDeviceModel(),
                "",
                "",
                NetworkUtils.getIpAddress() ?: "",
                "", deviceManager.getSystemVersion(),
                NetworkUtils.getMacAddress() ?: "",
                "", "",
                AppUtils.getAppName(context) ?: "",
                AppUtils.getAppVersionName(context) ?: "") }
    }

}

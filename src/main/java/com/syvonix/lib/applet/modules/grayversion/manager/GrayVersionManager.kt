package com.syvonix.lib.applet.modules.grayversion.manager

import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * The grey-release rules the host gave for the applet started last (IAppletHandler.getGrayAppletVersionConfigs).
 */
object GrayVersionManager {

    private var grayVersionInfo: List<GrayAppletVersionConfig>? = null

    fun setGrayVersionInfo(configs: List<GrayAppletVersionConfig>?) {
        grayVersionInfo = configs
    }

    fun getGrayVersionInfo(): Any? = grayVersionInfo
}

/*
 * Loads the app configuration into the shared ServiceFactory options and passes each version to
 * the config callback. fetchConfig first applies the default config and then requests the remote
 * one. On success it stores the remote config in preferences under "appconfig" and applies it. On
 * failure it reloads that cached copy, if there is one, so the callback can fire twice per fetch,
 * default first.
 */
package com.syvonix.finochat.repository

import android.preference.PreferenceManager
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.rest.apiService
import com.syvonix.finochat.sdk.AppConfig
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

object AppConfigManager {

    private const val TAG = "AppConfigManager"

    /**
     * Listener set by callers; while it is null, updates are only written to the options.
     */
    var config: ((AppConfig) -> Unit)? = null

    fun fetchConfig() {
        ServiceFactory.getInstance().options.appConfig = ServiceFactory.getInstance().options.defaultConfig
        config?.invoke(ServiceFactory.getInstance().options.appConfig)
        val preferenceManager = PreferenceManager.getDefaultSharedPreferences(ServiceFactory.getInstance().sessionManager.applicationContext)
        apiService.appConfig(ServiceFactory.getInstance().options.appConfigType).asyncIO().subscribe({ rsp ->
            preferenceManager.edit().putString("appconfig", rsp.info.toJson()).apply()
            ServiceFactory.getInstance().options.appConfig = rsp.info
            config?.invoke(rsp.info)
            Log.d(TAG, "fetchConfig:${rsp.version}")
        }, {
            // Fall back to the last cached config when the request fails
            val config = preferenceManager.getString("appconfig", "")
            if (!config.isNullOrEmpty()) {
                val appConfig = gson.fromJson(config, AppConfig::class.java)
                ServiceFactory.getInstance().options.appConfig = appConfig
                // Qualified because the local config string above shadows this property.
                AppConfigManager.config?.invoke(appConfig)
            }
            Log.e(TAG, "fetchConfig", it)
        })
    }
}

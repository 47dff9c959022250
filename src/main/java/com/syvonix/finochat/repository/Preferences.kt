package com.syvonix.finochat.repository

import com.syvonix.finochat.components.content.PrefDelegate
import com.syvonix.finochat.services.ServiceFactory

/**
 * The app's settings, each kept under its own key in the default shared preferences.
 */
object Preferences {
    private val context get() = ServiceFactory.getInstance().sessionManager.context

    /**
     * Whether new messages raise a notification.
     */
    var isShowNotification: Boolean by PrefDelegate(context, "isShowNotification", true)

    /**
     * When the user last logged in; avatar images cached before it are fetched again.
     */
    var loginTimestamp: Long by PrefDelegate(context, "loginTimestamp", 0L)

    /**
     * The index of the chosen font size in ThemeKit.fontStyles; 1 is the standard size.
     */
    var fontStyle: Int by PrefDelegate(context, "fontStyle", 1)

    /**
     * The key of the chosen theme in ThemeKit.themeMap; "" for the default theme.
     */
    var currentThemeKey: String by PrefDelegate(context, "currentThemeKey", "")

    /**
     * Whether voice messages play through the earpiece instead of the speaker.
     */
    var isHandsetMode: Boolean by PrefDelegate(context, "isHandsetMode", false)

    /**
     * The emoticons used last, most recent first.
     */
    var recentEmotions: List<String> by PrefDelegate(context, "recentEmotions", emptyList())

    /**
     * Whether to remind, before a web app made for the PC starts on the phone, that it is better
     * used on a PC.
     */
    var remindToStartWebAppWithPC: Boolean by PrefDelegate(context, "remindToStartWebAppWithPC", true)
}

/*
 * Keeps per-user flags that decide whether each onboarding guide should still be shown. Every flag
 * is a delegated property that defaults to true and is stored in a preference store named from the
 * user id.
 */
package com.syvonix.finochat.repository.guide

import android.content.Context
import com.syvonix.finochat.components.content.PrefDelegate

class GuidePreference(context: Context, userId: String) {

    /**
     * A separate store per user means turning off a guide for one account leaves it showing for
     * the others.
     */
    private val preferenceName = "guide_$userId"

    var showHomeGuide: Boolean by PrefDelegate(context, "showHomeGuide", true, preferenceName)

    var showWorkGuide: Boolean by PrefDelegate(context, "showWorkGuide", true, preferenceName)

    var showExternalContactGuide: Boolean by PrefDelegate(context, "showExternalContactGuide", true, preferenceName)

    var showNetDiskUploadGuide: Boolean by PrefDelegate(context, "showNetDiskUploadGuide", true, preferenceName)

    companion object {

        // Builds a fresh instance on every call; nothing is cached.
        fun get(context: Context, userId: String): GuidePreference {
            return GuidePreference(context, userId)
        }
    }
}

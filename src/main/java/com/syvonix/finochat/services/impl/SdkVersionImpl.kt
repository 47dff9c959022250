/*
 * Implements ISdkVersion with an empty init and a fixed string returned from sdkVersion.
 */
package com.syvonix.finochat.services.impl

import android.content.Context

import com.syvonix.finochat.services.ISdkVersion

class SdkVersionImpl : ISdkVersion{
    override fun init(context: Context?) {

    }
    override fun sdkVersion(): String {
        return "3.15.0"
    }

}

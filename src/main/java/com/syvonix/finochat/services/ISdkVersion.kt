/*
 * ARouter provider that reports the SDK's version as a string.
 */
package com.syvonix.finochat.services

import com.alibaba.android.arouter.facade.template.IProvider

interface ISdkVersion : IProvider {

    fun sdkVersion(): String
}

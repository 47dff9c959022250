/*
 * Decides whether a URL may be used for upload, download, request or business traffic by matching
 * it against that type's runtime domain list plus the shared whitelist. Each check records its URL
 * under its type so getResult can return it.
 */
package com.syvonix.lib.applet.core.domain

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.tencent.smtt.sdk.URLUtil

internal class DomainChecker(private val runtimeDomain: AppRuntimeDomain?) {

    private val domainResults = mutableMapOf<String, String?>()

    fun checkUpload(url: String?): Boolean {
        return checkDomain("upload", runtimeDomain?.service?.upload, url)
    }

    fun checkDownload(url: String?): Boolean {
        return checkDomain("download", runtimeDomain?.service?.download, url)
    }

    fun checkRequest(url: String?): Boolean {
        return checkDomain("request", runtimeDomain?.service?.request, url)
    }

    fun checkBusiness(url: String?): Boolean {
        return checkDomain("business", runtimeDomain?.business?.domains, url)
    }

    fun getResult(type: String): String? {
        return domainResults[type]
    }

    private fun checkDomain(type: String, domains: List<String>?, url: String?): Boolean {
        FinAppTrace.d(TAG, "isLegalDomain : $type $domains $url")
        // The URL is stored before validation, so getResult returns the last URL checked for a
        // type even when that URL was rejected.
        domainResults[type] = url
        if (url.isNullOrBlank() || !URLUtil.isNetworkUrl(url)) {
            return false
        }
        val whiteList = domains.orEmpty() + runtimeDomain?.whitelist?.domains.orEmpty()
        // When no domains are configured at all, every URL is rejected.
        if (whiteList.isEmpty() || whiteList.none { matchesDomain(url, it) }) {
            return false
        }
        FinAppTrace.d(TAG, "isLegalDomain")
        return true
    }

    private fun matchesDomain(url: String, domain: String): Boolean {
        if (!url.startsWith(domain)) {
            return false
        }
        if (domain.substringAfter("://").contains('/')) {
            return true
        }
        val authorityRest = url.substring(domain.length)
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
        // Entry D matches D followed by ":8080/x", which leaves ":8080". It rejects D followed by
        // "ile/", which leaves "ile", and D followed by ":u@x", which contains '@'.
        return authorityRest.isEmpty() || (authorityRest.startsWith(':') && !authorityRest.contains('@'))
    }

    companion object {
        private const val TAG = "DomainChecker"
    }
}

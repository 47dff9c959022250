/*
 * Resolves the organization label shown beside a user id. It works from a federation list fetched
 * from the server and from a per-account cache that maps user ids to organization names, kept in
 * memory and in shared preferences. load replaces the federation list and then calls getName for
 * the current user. getName answers from the cache first. Otherwise it queries the tenant
 * endpoints for ids in the user's own domain, or matches the id's domain against the federation
 * list. Network results are handled on the main thread, where saveOrgName caches them and the
 * TextView, if one is given, is updated.
 */
package com.syvonix.finochat.repository.federation

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView
import com.syvonix.finochat.components.text.isBlank
import com.syvonix.finochat.model.contact.profile.ProfileFederationReq
import com.syvonix.finochat.model.federation.Federation
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.rest.apiService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.Log
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap

object FederationManager {
    private const val TAG = "FederationManager"
    /**
     * Shared fallback that getList returns while no federation entries are loaded; callers get
     * this same instance each time.
     */
    private val emptyList = ArrayList<Federation>()
    private var disposable: Disposable? = null
    /**
     * Maps a full user id to an organization name for the account held in orgNameOwner; it is
     * replaced whole when the account changes and written to preferences by saveOrgName.
     */
    private var sameOrgNameList = ConcurrentHashMap<String, String>()
    private var userFederationList = ConcurrentHashMap<String, String>()
    private var orgNameOwner: String? = null

    /**
     * Written on the io thread in load and read from the main thread; volatile makes the new list
     * reference visible across threads.
     */
    @Volatile
    private var federationList:ArrayList<Federation>? = null

    fun getList():ArrayList<Federation>{
        // A null list and an empty list both map to emptyList, so callers never receive null.
        return if(federationList == null || federationList!!.isEmpty()) emptyList else federationList!!
    }

    // 此处disposable不需要管理，
    @SuppressLint("CheckResult")
    fun getName(userId: String, defString:String, view: TextView?): String {
        // The domain is the text after the first ':'. A userId without ':' is taken whole.
        val domain = userId.substringAfter(':')
        if (domain.isBlank()) return defString
        val context = ServiceFactory.getInstance().sessionManager.context

        // 从本地读取组织名缓存
        val currentUserId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
        if(sameOrgNameList.isEmpty() || orgNameOwner != currentUserId){
            // The persisted cache is loaded while the in-memory map is empty or belongs to another
            // user, from a key tied to the current user's id, so one account never reads another's names.
            sameOrgNameList = AppUtils.getConcurrentHashMap(context, currentUserId + "_tenant_orgNameList")
            orgNameOwner = currentUserId
        }

        val cachedName = sameOrgNameList[userId]
        // A cached "外部" is not used as a name, so such ids fall through to a fresh lookup.
        if(cachedName != null && cachedName != "外部"){
            return "@$cachedName"
        }

        // When the id's domain equals the logged-in user's domain, the name comes from the tenant
        // endpoints instead of the federation list.
        if(domain == ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId.substringAfter(':')){
            RetrofitUtil.apiService().isMultiTenant()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({

                        val myUserId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                        val myOrgname = AppUtils.getMyOrganization(context)
                        // 查自己的组织
                        if(it.body()?.tenant == true && myUserId != userId || myUserId == userId && sameOrgNameList[userId] == null){
                            RetrofitUtil.apiService()
                                    .getOrgProfile(userId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        val name = it.organizationName
                                        if(name != null){
                                            saveOrgName(userId, name, "tenant")
                                            view?.text = "@$name"
                                            view?.visibility = View.VISIBLE
                                        }
                                        // Visibility follows a comparison with the user's own
                                        // organization: a different name stays shown and the same
                                        // name hides the label. With an empty own organization,
                                        // the visibility set above is kept.
                                        if("" != myOrgname && name != myOrgname){
                                            view?.visibility = View.VISIBLE
                                        }else if(name == myOrgname){
                                            view?.visibility = View.GONE
                                        }
                                    }, {
                                        Log.d(TAG, "error01")
                                    })
                        }else{
                            // Same-domain ids outside the branch above show no label; only the
                            // cache is filled.
                            view?.visibility = View.GONE
                            // 当前登录的org名

                            if (!myOrgname.isBlank()) {
                                saveOrgName(userId, myOrgname, "tenant")
                            } else {
                                RetrofitUtil.apiService()
                                        .getOrgProfile(userId)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({
                                            saveOrgName(userId,it.organizationName,"tenant")
                                             // The fetched name also fills in the current user's
                                             // entry when that entry is still missing.
                                             if(sameOrgNameList[myUserId] == null) saveOrgName(myUserId, it.organizationName, "tenant")
                                        }, {
                                            Log.d(TAG, "error02")
                                        })
                            }
                        }

                    }, {
                        Log.d(TAG, "error")
                    })
        }else{
            // For other domains, the first federation entry whose domain matches decides the
            // result; if no entry matches, defString is returned.
            if (federationList != null && federationList!!.isNotEmpty()) {
                for (federation in federationList!!) {
                    if (domain == federation.domain) {

                        if(federation.name.isBlank() || federation.name.contains("多租户") || federation.name.contains("外部")){
                            // A blank name is set to "外部" before the request; other names are kept
                            // so the entry's multi-tenant marking is not lost.
                            if (federation.name.isBlank()) federation.name = "外部"

                            var domainName = ""

                            val profileReq = ProfileFederationReq(userId)
                            profileReq.url = "http://directory.example:3000/api/v1/finchat/contact/manager/staff/${userId}"
                            // A marked entry sends this request on every lookup; on success the
                            // name is cached and written into view.
                            RetrofitUtil.apiService().getOrganizationName(profileReq)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        Log.d(TAG, "it.body() = ${it.body()?.organizationName}")

                                        it.body()?.organizationName?.run {
                                            domainName = this

                                            saveOrgName(userId,this, "tenant")
                                            view?.text = "@${domainName}"
                                            view?.visibility = View.VISIBLE
                                        }
                                    }, {
                                        Log.d(TAG, "error" )
                                    })

                            // An entry marked "外部" returns domainName without the "@" prefix that
                            // is added otherwise.
                            if(federation.name.contains("外部")) return domainName

                            return if(domainName.isBlank()) "" else { "@${domainName}"}
                        }else if (!federation.name.isBlank()) return "@${federation.name}"
                    }
                }
            }
        }
        return defString
    }

    fun isTenant(userId: String): Boolean {
        if (federationList != null && federationList!!.isNotEmpty()) {

            for (federation in federationList!!) {
                // Both conditions must hold: the id's domain matches, and the entry's name
                // contains "多租户". While the federation list is unloaded, the result is false.
                if (userId.substringAfter(':') == federation.domain && federation.name.contains("多租户")) {
                    return true
                }
            }
        }
        return false
    }

    fun load() {
        // A fetch still running is cancelled first, so only the latest response replaces
        // federationList.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable?.dispose()
        }
        disposable = apiService
                .getFederationName()
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // A null config becomes an empty list, which getList, getName and isTenant
                    // treat the same as no list loaded.
                    federationList = it.config?:ArrayList()
                    // Cleared on success and on error, so a later load only disposes a
                    // subscription that is still in flight.
                    disposable = null

                    // Calls getName for the current user with no view, on the io thread because no
                    // observeOn is set; its network callbacks can fill the org-name cache. The
                    // returned string is discarded.
                    getName(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, "", null).replace("@", "")
                }, {
                    Log.e(TAG, "inti", it)
                    disposable = null
                })
    }

    fun saveOrgName(userId: String, orgName: String, saveWhat: String) {
        // Blank names and unchanged entries are skipped, so a repeated lookup does not rewrite
        // preferences.
        if (orgName.isBlank() || sameOrgNameList[userId] == orgName) return
        val context = ServiceFactory.getInstance().sessionManager.context
        val prefs = context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)

        if (ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId == userId)
            // The current user's own organization is also stored under a separate per-user key.
            prefs.edit().putString("${userId}_myOrganization", orgName).commit()

        var key = ""
        var value = ""
        // For "tenant", the whole map is serialized to JSON under the current user's key, the same
        // key getName loads from.
        if (saveWhat == "tenant") {
            key = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId + "_tenant_orgNameList"
            sameOrgNameList[userId] = orgName
            value = Gson().toJson(sameOrgNameList)
        }
        // commit writes synchronously and blocks the calling thread until the write finishes.
        prefs.edit().putString(key, value).commit()
    }
}

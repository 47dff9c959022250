package com.syvonix.finochat.repository.contacts

import android.annotation.SuppressLint
import com.syvonix.finochat.model.contact.Remark
import com.syvonix.finochat.rest.RemarkApi
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap

/**
 * The current user's remarks on other users (a remark name and a description each). They are read
 * from the remark service when the session starts and kept in memory; the names shown for users go
 * through globalDisplayName, which puts a remark name first.
 */
@SuppressLint("CheckResult")
object RemarkManager {

    private const val LOG_TAG = "RemarkManager"

    private val remarks = ConcurrentHashMap<String, Remark>()

    private val remarkApi: RemarkApi
        get() = RetrofitUtil.retrofit().create(RemarkApi::class.java)

    /**
     * Reads the current user's remarks; on failure the ones known so far stay.
     */
    fun init() {
        remarkApi.getRemark()
            .subscribeOn(Schedulers.io())
            .subscribe({
                remarks.clear()
                remarks.putAll(it)
            }, {
                Log.e(LOG_TAG, "init", it)
            })
    }

    fun getRemark(userId: String?): Remark? {
        if (userId == null) {
            return null
        }
        return remarks[userId]
    }

    /**
     * The remark name, or null when none is set or it is blank.
     */
    fun getRemarkName(userId: String?): String? {
        return getRemark(userId)?.remarkName?.takeIf { it.isNotBlank() }
    }

    /**
     * Sends one user's remark to the server; it is kept here once the server took it.
     */
    fun setRemark(userId: String, remark: Remark): Completable {
        val myUserId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
        return remarkApi.putRemark(myUserId, mapOf(userId to remark))
            .doOnComplete { remarks[userId] = remark }
    }

    /**
     * The name shown for a user: the remark name, else the given name, else the display name the
     * current session knows, else the user id itself.
     */
    fun globalDisplayName(userId: String, name: String? = null): String {
        getRemarkName(userId)?.let { return it }
        if (!name.isNullOrBlank()) {
            return name
        }
        val user = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getUser(userId)
        return user?.displayname?.takeIf { it.isNotBlank() } ?: userId
    }

    fun getDisplayName(userId: String): String {
        return globalDisplayName(userId)
    }
}

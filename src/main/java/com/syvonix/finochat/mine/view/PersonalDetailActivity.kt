/*
 * Shows the signed-in user's own profile screen. Account name, display name and avatar come from
 * the current session through the base activity's overridden loaders, while extra profile rows are
 * fetched from the org profile API. onCreate wires throttled click streams to changing the avatar,
 * previewing it and editing the nickname, then schedules the profile request. mapToFormat flattens
 * the response into label/value rows in a fixed order and hands them to ProfileAdapter on the main
 * thread. Every session lookup uses !!, so a current session must exist while this activity runs.
 */
package com.syvonix.finochat.mine.view

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.text.isBlank
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.mine.adapter.ProfileAdapter
import com.syvonix.finochat.mine.model.ProfileItem
import com.syvonix.finochat.model.contact.profile.ProfileResp
import com.syvonix.finochat.modules.base.BasePersonalDetailActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

import com.jakewharton.rxbinding2.view.clicks
import com.trello.rxlifecycle3.android.ActivityEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fc_activity_personal_detail.*

import org.jetbrains.anko.startActivity

class PersonalDetailActivity : BasePersonalDetailActivity() {

    private val mAdapter by lazy(LazyThreadSafetyMode.NONE) { ProfileAdapter(this) }

    override fun loadAccountName() {
        super.loadAccountName()
        // Takes the text between the first "@" and the last ":" of the user id, so "@alice:host"
        // shows "alice". Because the group is greedy, "@alice:host:8448" shows "alice:host". An id
        // with no match leaves the text null.
        accountName.text = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
            .let { Regex("@(.*):.*").find(it) }
            ?.groupValues?.get(1)
    }

    override fun loadDisplayName() {
        super.loadDisplayName()
        // Only a null display name falls back to the "unset" string, so an empty name is shown as
        // it is.
        displayName.text = ServiceFactory.getInstance().sessionManager.currentSession!!.myUser.displayname
            ?: getString(R.string.finomine_un_set)
    }

    override fun loadUserAvatar() {
        super.loadUserAvatar()
        ImageLoaders.userAvatarLoader()
            .loadByUserId(
                avatar.context,
                ServiceFactory.getInstance().sessionManager
                    .currentSession!!.myUserId,
                avatar
            )
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_personal_detail)

        initToolBar(toolbar)
        setTitle(getString(R.string.finomine_personal_detail))

        // throttleFirst drops repeat taps within one second, and bindToLifecycle ends the
        // subscription with the matching lifecycle event.
        avatar_container.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .compose(bindToLifecycle())
            .subscribe {
                // startAlbum is passed to checkPermissions as the callback for the write-storage
                // permission.
                checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ::startAlbum)
            }

        avatar.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .compose(bindToLifecycle())
            .subscribe {
                showAvatar(avatar)
            }

        // When nickname editing is disabled, the arrow is hidden with INVISIBLE, which keeps its
        // layout space, and no click stream is attached, so tapping the row does nothing.
        if (!ServiceFactory.getInstance().options.appConfig.mine.editNickname) {
            display_name_enter.visibility = View.INVISIBLE
        } else {
            nickname_container.clicks()
                .throttleFirst(1, TimeUnit.SECONDS)
                .compose(bindToLifecycle())
                .subscribe {
                    startActivity<DisplayNameActivity>()
                }
        }

        details.layoutManager = LinearLayoutManager(this)
        details.adapter = mAdapter

        // Defers the profile request by 100 ms through the list view's message queue, so it starts
        // after onCreate has returned and the adapter is set.
        details.postDelayed({
            getUserProfile(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
        }, 100)
    }

    @SuppressLint("CheckResult")
    private fun getUserProfile(userId: String) {
        // The request is disposed on DESTROY and runs on the io scheduler. Results come back on
        // the main thread because the adapter is changed there.
        RetrofitUtil.apiService()
            .getOrgProfile(userId)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val list = mapToFormat(it)
                // An empty mapped list skips insertData entirely.
                if (list.isNotEmpty()) mAdapter.insertData(list)
            }, {
                // Failures are only logged, so the detail list stays empty.
                Log.e("PersonalDetailActivity", "getUserProfile", it)
            })
    }

    /**
     * Builds rows in this order: gender, mobile, hotline, email, departments, employee id,
     * position, then extras. Only department rows carry an id; all others pass null.
     */
    private fun mapToFormat(resp: ProfileResp): MutableList<ProfileItem> {
        val list = mutableListOf<ProfileItem>()
        Log.d("tester00", resp.toJson())
        if (!resp.gender.isNullOrEmpty()) {
            list.add(
                ProfileItem(
                    getString(R.string.gender),
                    resp.gender!!,
                    null
                )
            )
        }

        if (!resp.mobile.isNullOrEmpty()) {
            list.add(
                ProfileItem(
                    getString(R.string.call),
                    resp.mobile!!,
                    null
                )
            )
        }

        // Hotline is checked with isNullOrBlank, so a whitespace-only hotline is skipped, while
        // the other fields use isNullOrEmpty and would show one.
        if (!resp.hotline.isNullOrBlank()) {
            list.add(
                ProfileItem(
                    getString(R.string.hotline),
                    resp.hotline!!,
                    null
                )
            )
        }

        if (!resp.email.isNullOrEmpty()) {
            list.add(
                ProfileItem(
                    getString(R.string.mail),
                    resp.email!!,
                    null
                )
            )
        }

        // A missing organization or type becomes "", and department rows are added only when that
        // type passes the isBlank check.
        val type = resp.organization?.type ?: ""
        if (!type.isBlank()) {
            resp.organization?.items
                ?.filter {
                    // Items without a name are dropped. Each remaining one becomes a department
                    // row holding the item id and the organization type.
                    !it.name.isNullOrEmpty()
                }?.forEach {
                    list.add(
                        ProfileItem(
                            getString(R.string.department),
                            it.name!!,
                            it.id
                        ).apply {
                            this.type = type
                        }
                    )
                }
        }

        if (!resp.employeeId.isNullOrEmpty()) {
            list.add(
                ProfileItem(
                    getString(R.string.staff_number),
                    resp.employeeId!!,
                    null
                )
            )
        }

        if (!resp.position.isNullOrEmpty()) {
            list.add(
                ProfileItem(
                    getString(R.string.position),
                    resp.position!!,
                    null
                )
            )
        }

        // Each extras entry becomes a row that uses its key as the label, added in the map's
        // iteration order.
        if (!resp.extras.isNullOrEmpty()) {
            resp.extras!!.forEach { pair ->
                list.add(
                    ProfileItem(
                        pair.key,
                        pair.value,
                        null
                    )
                )
            }
        }

        return list
    }

}

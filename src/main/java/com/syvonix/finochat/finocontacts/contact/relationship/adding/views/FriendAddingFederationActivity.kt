/*
 * Lets the user pick an organization and then search it for external users, showing the hits in a
 * list that opens a friend-info screen on tap. The activity turns the user's input into calls on a
 * shared ViewModel. It observes the ViewModel's selected organization, search result and error
 * values to update the views. Picking an organization goes through a second activity, and the pick
 * comes back in onActivityResult. Changing the organization clears the old result. A guide dialog
 * may appear on top once the screen is built.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.adding.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.view.emptyLayout
import com.syvonix.finochat.components.view.showStatus
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.adding.model.FederationSearchUser
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.IFriendInfoManager
import com.syvonix.finochat.utils.externalMark
import com.jakewharton.rxbinding2.widget.textChanges
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.finocontacts_activity_friend_adding_federation.*
import kotlinx.android.synthetic.main.item_search_fedearation.view.*

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import org.jetbrains.anko.startActivityForResult

private const val TAG = "FriendAddingFederation"

class FriendAddingFederationActivity : BaseActivity() {
    /**
     * The ViewModel is created lazily and scoped to this activity, so the selection and result
     * persist across configuration changes.
     */
    private val viewModel: FriendAddingFederationViewModel by lazy {
        ViewModelProviders.of(this).get(FriendAddingFederationViewModel::class.java)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the launch in onCreate. A cancelled pick leaves the current
        // organization and result untouched.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            viewModel.selectOrganization.value = data?.getParcelableExtra("selected")
            // Clearing the result removes hits from the previous organization. The result observer
            // then shows the organization panel again.
            viewModel.searchResult.value = null
        }
    }

    @SuppressLint("CheckResult", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_friend_adding_federation)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel.selectOrganization.observeOpt {
            tvOrganizationName.text = it?.name ?: "选择机构"
            tvSelectedOrganization.text = it?.name ?: "请先选择机构"
            // The input cannot take focus until an organization is chosen, so no search text can
            // be typed before that.
            etInput.isFocusable = it != null
            etInput.isFocusableInTouchMode = it != null
            if (it != null) etInput.requestFocus()
        }
        tvOrganizationName.setOnClickListener {
            startActivityForResult<OrganizationSelectActivity>(1, "selected" to viewModel.selectOrganization.value)
        }
        // The 500 ms debounce means quickly typing "abc" triggers one search for "abc" rather than
        // three.
        etInput.textChanges()
                .bindToLifecycle(this)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.search(it.toString())
                }
        etInput.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                viewModel.search(etInput.text.toString())
            }
            // Returning true consumes every editor action, not only search.
            return@setOnEditorActionListener true
        }
        val status = StatusLayoutManager.Builder(rvResult)
                .setEmptyLayout(emptyLayout(this, R.drawable.sdk_message_addfriend_blank, "未找到该用户"))
                .build()
        viewModel.searchResult.observeOpt {
            // The empty-state layout appears only when text has been typed and the result is null
            // or empty. With an empty input, no empty-state layout is shown.
            status.showStatus(etInput.text!!.isNotEmpty() && (it == null || it.isEmpty()), false)
            // The organization panel is visible whenever there are no hits and hidden while a list
            // is shown.
            llOrganization.visibility = if (it == null || it.isEmpty()) View.VISIBLE else View.GONE
            rvResult.apply {
                // This guard keeps repeated result emissions from stacking extra dividers.
                if (itemDecorationCount == 0) addItemDecoration(context.dividerItemDecoration())
                @Suppress("UNCHECKED_CAST")
                val listAdapter = adapter as? BaseListAdapter<FederationSearchUser> ?: BaseListAdapter<FederationSearchUser>(DiffItemCallback()).apply {
                    item(R.layout.item_search_fedearation, { data, _ ->
                        ImageLoaders.userAvatarLoader().loadByUserId(itemView.rivAvatar.context, data.id, itemView.rivAvatar)
                        itemView.tvName.text = data.name
                        externalMark(itemView.tvOrganization, data.id)
                        itemView.tvPhone.text = data.mobile
                    }, onClick = { data, _ ->
                        ARouter.getInstance().navigation(IFriendInfoManager::class.java)
                                .toActivity(context, data.id, data.name)
                    })
                }.also { adapter = it }
                // A null result maps to an empty list, so clearing the result empties the list.
                listAdapter.submitList(it ?: emptyList())
            }
        }
        viewModel.error.observe {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        }

        FriendAddingFederationGuideDialog.checkShow(this)
    }
}

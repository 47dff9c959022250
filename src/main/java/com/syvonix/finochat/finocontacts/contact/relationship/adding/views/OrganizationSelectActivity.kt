/*
 * Lets the user pick a federated organization and returns the choice to the caller. On create it
 * shows any organization passed in the "selected" extra, then fetches the federation config in the
 * activity's lifecycle scope. It drops the entry whose domain matches the current user's domain,
 * wraps the rest and sorts them by first letter. The same sorted list backs the adapter, the
 * sticky headers and the letter sidebar, so a position means the same entry in all three. Tapping
 * a row sets RESULT_OK with the chosen FederationConfig under "selected" and finishes.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.adding.views

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.recyclerview.headerAdapter
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.adding.model.FederationConfig
import com.syvonix.finochat.finocontacts.contact.relationship.adding.model.FederationConfigWrapper
import com.syvonix.finochat.finocontacts.contact.rest.federationSearchApi
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import kotlinx.android.synthetic.main.finocontacts_activity_organization_select.*
import kotlinx.coroutines.launch
import org.jetbrains.anko.dip
import org.jetbrains.anko.toast
import retrofit2.HttpException

private const val TAG = "OrganizationSelectActivity"

class OrganizationSelectActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.finocontacts_activity_organization_select)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        intent.getParcelableExtra<FederationConfig>("selected")?.let {
            tvSelectedOrganization.text = it.name
        }

        lifecycleScope.launch {
            // Any failure is logged and toasted, with the HTTP status added only for an
            // HttpException, and the coroutine returns, so no list or sidebar is built.
            val config = try {
                federationSearchApi.federationConfig()
            } catch (e: Exception) {
                Log.e(TAG, "federationConfig", e)
                val status = (e as? HttpException)?.code()
                toast("网络异常${status ?: ""}")
                return@launch
            }

            // 过滤掉属于我的域
            val configs = config!!.config.filter {
                // The domain is whatever follows the first ':' in the current user id, so
                // "@a:example.org" gives "example.org". It is computed again for each item, and a
                // current session must exist.
                val domain =
                    ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId.substringAfter(
                        ":"
                    )
                it.domain != domain
            }.map {
                FederationConfigWrapper(it)
            }.sortedBy {
                it.firstLetter
            }

            rvOrganization.apply {
                addItemDecoration(dividerItemDecoration(
                    context,
                    margin = context.dip(32)
                ))
                // Sticky letter headers above each group of organizations
                addItemDecoration(ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration(headerAdapter(R.layout.header_organization, { holder, position ->
                    (holder.itemView as TextView).setText(configs[position].firstLetter)
                }, {
                    // Rows with the same first letter get the same header id, so each run of one
                    // letter shares one sticky header.
                    configs[it].firstLetter.hashCode().toLong()
                })))
                adapter = BaseListAdapter(DiffItemCallback<FederationConfig>()).also {
                    it.item(
                        R.layout.item_orgazination,
                        onBind = { data, _ ->
                            itemView.findViewById<TextView>(R.id.tvName).text = data.name
                        }, onClick = { data, _ ->
                            setResult(RESULT_OK, Intent().putExtra("selected", data))
                            finish()
                        }
                    )
                    // Items are submitted in the same order as configs, so the indices used by the
                    // header callbacks match the adapter positions.
                    it.submitList(configs.map { it.config })
                }
            }

            sidebar.let {
                it.setTextView(dialog)
                configs.forEach { wrapper ->
                    it.add(wrapper.firstLetter)
                }
                it.setSorted(true)
                it.invalidate()
            }

            sidebar.setOnTouchingLetterChangedListener {
                // Scrolls to the first entry whose first letter matches the touched one. Touching
                // "B" puts the first B entry at the top with offset 0. A letter with no entries
                // gives -1 and nothing happens.
                val index = configs.indexOfFirst { config ->
                    config.firstLetter[0] == it[0]
                }

                if (index > -1) {
                    (rvOrganization.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                        index,
                        0
                    )
                }
            }
        }
    }
}

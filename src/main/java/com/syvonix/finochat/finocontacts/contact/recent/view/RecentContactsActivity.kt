/*
 * Shows the current session's direct-message rooms as a list of recent contacts. onCreate attaches
 * a RecentContactsAdapter to the RecyclerView once. Every onResume reloads in the background: room
 * summaries are loaded, flattened into favourite and common rooms, filtered to direct rooms and
 * collected into a list. On completion the list goes to the adapter on the UI thread, and either
 * the list or the empty-state view is shown; on error only the empty-state view appears.
 */
package com.syvonix.finochat.finocontacts.contact.recent.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.recent.adapter.RecentContactsAdapter
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.services.ServiceFactory
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.finocontacts_activity_recent_contacts.*
import org.gallarel.androidsdk.data.RoomSummary

class RecentContactsActivity : BaseActivity() {

    /**
     * Created once in onCreate, so each reload only swaps the adapter's data.
     */
    private var mAdapter: RecentContactsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_recent_contacts)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, null)
        mAdapter = RecentContactsAdapter(this)
        rv_recent.layoutManager = LinearLayoutManager(this)
        rv_recent.adapter = mAdapter
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the list after the user returns from another screen,
        // and each call builds a fresh list and subscription.
        loadRecentContacts()
    }

    @SuppressLint("CheckResult")
    private fun loadRecentContacts() {
        // Filled from the onNext callback. With no observeOn, onNext and onComplete run on a
        // computation thread, and the list is read only after the stream completes.
        val items = ArrayList<RoomSummary>()
        // binds the stream to this activity's lifecycle
        Observable.fromCallable {
                // Throws if there is no current session. The error callback prints the trace and
                // shows the empty view.
                RoomSummaryUtils.loadRoomSummaries(ServiceFactory.getInstance().sessionManager.currentSession!!)
            }
                .subscribeOn(Schedulers.computation())
            .bindToLifecycle(this)
            .flatMap { summaries ->
                Observable.fromIterable(summaries.getFavouriteAndCommonSummaries())
            }
            .filter { t: RoomSummary ->
                RoomSummaryUtils.isDirectRoom(
                    ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler,
                    t.roomId
                )
            }
            .subscribe(
                {
                    val friend =
                        DbService.daoSession.friendDao.queryBuilder().where(FriendDao.Properties.RoomId.eq(it.roomId))
                            .unique()
                    if (friend != null) {
                        val isFriendAble = !friend.isBot
                    }
                    // Every room that passed the direct-room filter is kept, whether or not a
                    // matching friend row was found.
                    items.add(it)
                },
                {
                    (it as java.lang.Throwable).printStackTrace()
                    // The error callback runs off the main thread, so view changes are posted to
                    // the UI thread.
                    runOnUiThread {
                        rv_recent.visibility = View.GONE
                        contacts_no_member.visibility = View.VISIBLE
                    }
                },
                {
                    runOnUiThread {
                        // With no direct rooms the list, whose adapter ignores an empty list, is
                        // hidden and the empty-state view is shown.
                        if (items.isNullOrEmpty()) {
                            contacts_no_member.visibility = View.VISIBLE
                        } else {
                            contacts_no_member.visibility = View.GONE
                        }
                        // The list's visibility is the reverse of the empty-state view's, so
                        // exactly one of the two is shown.
                        rv_recent.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
                        mAdapter?.setData(items)
                    }
                }
            )
    }

    companion object {
        /**
         * A null activity makes this a no-op.
         */
        fun start(activity: Activity?) {
            activity?.let {
                val intent = Intent(it, RecentContactsActivity::class.java)
                activity.startActivity(intent)
            }
        }
    }
}

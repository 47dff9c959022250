/*
 * Shows the user's group rooms in a vertical list and reloads them each time the screen resumes.
 * onCreate builds the list once around the adapter kept in mAdapter. loadRecentContacts reads the
 * current session's room summaries off the main thread and keeps only the non-direct favourite and
 * common ones. The collected list then comes back on the main thread, where it either fills the
 * adapter or switches the screen to the empty placeholder.
 */
package com.syvonix.finochat.finocontacts.contact.recent.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.recent.adapter.GroupsCenterAdapter
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.services.ServiceFactory
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GroupsCenterActivity : BaseActivity() {

    /**
     * Created once in onCreate and reused by every later load.
     */
    private var mAdapter: GroupsCenterAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_groups_center)
        initToolBar(findViewById(R.id.toolbar), null)

        mAdapter = GroupsCenterAdapter(this)
        findViewById<RecyclerView>(R.id.rv_recent).setWillNotDraw(false)
        findViewById<RecyclerView>(R.id.rv_recent).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_recent).adapter = mAdapter
    }

    /**
     * Loading here rather than in onCreate refreshes the list whenever the user returns to this
     * screen, not only when it is first opened.
     */
    override fun onResume() {
        super.onResume()
        loadRecentContacts()
    }

    companion object {
        /**
         * A null caller is ignored, so nothing is started.
         */
        fun start(activity: Activity?) {
            if (activity == null) {
                return
            }
            val intent = Intent(activity, GroupsCenterActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private fun loadRecentContacts() {
        // The session is read inside the callable, so a missing session throws there and reaches
        // the error handler below instead of escaping to the caller.
        Observable.fromCallable {
            RoomSummaryUtils.loadRoomSummaries(ServiceFactory.getInstance().sessionManager.currentSession!!)
        }.bindToLifecycle(this)
            .flatMap {
                Observable.fromIterable(it.getFavouriteAndCommonSummaries())
            }
            .filter {
                !RoomSummaryUtils.isDirectRoom(
                    ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler,
                    it.roomId
                )
            }
            .subscribeOn(Schedulers.computation())
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.isNotEmpty()) {
                    mAdapter?.setData(it)
                    findViewById<ImageView>(R.id.contacts_no_member).visibility = View.GONE
                } else {
                    // Shows the placeholder; the adapter ignores an empty list, so the rows kept
                    // from an earlier load are hidden with the list.
                    findViewById<ImageView>(R.id.contacts_no_member).visibility = View.VISIBLE
                }
                // This uses the same emptiness check as the placeholder above, so exactly one of
                // the list and the placeholder ends up visible.
                findViewById<RecyclerView>(R.id.rv_recent).visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE
            }, {
                (it as java.lang.Throwable).printStackTrace()
            })
    }

}

/*
 * Splits the user's group rooms into two pages: the rooms the user created and all the rooms the
 * user has joined. onCreate links the tabs to the pager. A lifecycle-bound coroutine then sorts
 * the current session's favourite and common summaries into both lists and only afterwards gives
 * them to MyGroupAdapter.
 */
package com.syvonix.finochat.finocontacts.contact.recent.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.services.ServiceFactory
import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.launch

import org.gallarel.androidsdk.data.RoomSummary

class MyGroupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_my_group)
        initToolBar(findViewById(R.id.toolbar))
        findViewById<TabLayout>(R.id.tab).setupWithViewPager(findViewById(R.id.pager))
        // lifecycleScope runs on the main thread by default and is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            val createdGroups = ArrayList<RoomSummary>()
            val joinedGroup = ArrayList<RoomSummary>()
            val currentUserId =
                ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
            ServiceFactory.getInstance().sessionManager.currentSession.let {
                val allGroupRooms =
                    RoomSummaryUtils.loadRoomSummaries(it!!).getFavouriteAndCommonSummaries()
                allGroupRooms.forEach { summary ->
                    val mRoomCreateContent = summary.latestRoomState.mRoomCreateContent
                    // Direct rooms are skipped. Every other room counts as joined, and rooms the
                    // user created are added to both lists. Example: a direct chat, one group of
                    // the user's and one from someone else give 2 joined rooms and 1 created room.
                    if (!mRoomCreateContent.isDirect) {
                        joinedGroup.add(summary)
                        if (mRoomCreateContent.creator == currentUserId) {
                            createdGroups.add(summary)
                        }
                    }
                }
            }

            // The adapter is assigned only after both lists are complete, and the tabs bound in
            // onCreate pick up its pages then.
            findViewById<ViewPager>(R.id.pager).adapter =
                MyGroupAdapter(this@MyGroupActivity, createdGroups, joinedGroup)
        }
    }

    companion object {
        fun start(activity: Activity?) {
            if (activity == null) {
                return
            }
            val intent = Intent(activity, MyGroupActivity::class.java)
            activity.startActivity(intent)
        }
    }
}

package com.syvonix.finochatapp.modules.home

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.widget.IncomingPhoneCallNoticeManager
import com.syvonix.finochatapp.R

import kotlinx.android.synthetic.main.activity_home.*

/**
 * The home shell: conversations, contacts, work and mine tabs from IChatUIManager, and the "+"
 * menu. Tapping the selected conversations tab again jumps to the next chat with unread messages.
 */
class HomeActivity : BaseActivity() {

    private lateinit var fragments: Array<Fragment>

    private var incomingCallNotice: IncomingPhoneCallNoticeManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(toolbar)
        // the tab's title stands in tv_title, where the work tab writes the web app it shows
        supportActionBar?.setDisplayShowTitleEnabled(false)
        tv_title.setText(R.string.tab_main_title_conversation)

        val chatUIManager = ServiceFactory.getInstance().chatUIManager
        fragments = arrayOf(
            chatUIManager.conversationFragment(),
            chatUIManager.contactFragment(),
            chatUIManager.WebAppsFragment(),
            chatUIManager.mineFragment()
        )
        val titles = intArrayOf(
            R.string.tab_main_title_conversation,
            R.string.tab_main_title_contacts,
            R.string.tab_main_title_work,
            R.string.tab_main_title_mine
        )
        vp_home.offscreenPageLimit = fragments.size
        vp_home.adapter = TabFragmentAdapter(supportFragmentManager, fragments)
        tab_home.setupWithViewPager(vp_home)
        titles.forEachIndexed { index, title -> tab_home.getTabAt(index)?.setText(title) }
        tab_home.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tv_title.text = tab.text
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    chatUIManager.locateToNextChatWithUnreadMessages(fragments[0])
                }
            }
        })

        // the "+" menu shows as the app config's addMenu allows
        iv_home_add.visibility =
            if (ServiceFactory.getInstance().options.appConfig.conversation.addMenu) View.VISIBLE else View.GONE
        iv_home_add.setOnClickListener {
            chatUIManager.createHomeChatPopupWindow(this, R.id.iv_home_add)
        }
        // names a colleague's incoming call while the app runs, as the app config's setting allows
        if (ServiceFactory.getInstance().options.appConfig.setting.isRecognizeInComingCall) {
            incomingCallNotice = IncomingPhoneCallNoticeManager(applicationContext)
        }
    }

    override fun onDestroy() {
        incomingCallNotice?.onDestroy()
        super.onDestroy()
    }
}

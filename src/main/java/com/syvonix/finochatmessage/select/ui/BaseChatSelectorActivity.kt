/*
 * Hosts a chat selector screen whose settings come from a ChatSelectorConfig read from the
 * launching intent. It checks that a user ID and a matching session exist, then shows
 * ChatSelectorFragment in R.id.container with this activity as its event callback. The options
 * menu switches between single and multi select by changing the shared config and replacing the
 * fragment. Every launch helper stores the config under the same extra, which the lazy config
 * property reads back. Taps on a room do nothing here; subclasses decide what a tap does.
 */
package com.syvonix.finochatmessage.select.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.room.select.chatselector.ChatSelectorConfig
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.utility.utils.replaceFragment
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

open class BaseChatSelectorActivity : BaseActivity(), ChatSelectorFragment.EventCallback {

    companion object {
        /**
         * Intent extra key written by all the launch helpers and read by the config property.
         */
        private const val EXTRA_CONFIG = "EXTRA_CONFIG"

        fun start(
            context: Context,
            config: ChatSelectorConfig<Parcelable>
        ) = context.startActivity<BaseChatSelectorActivity>(EXTRA_CONFIG to config)

        fun startForResult(
            activity: Activity,
            config: ChatSelectorConfig<Parcelable>,
            requestCode: Int
        ) = activity.startActivityForResult<BaseChatSelectorActivity>(
            requestCode,
            EXTRA_CONFIG to config
        )

        /**
         * Starts from the fragment's host activity, so any result goes to that activity and not to
         * the fragment.
         */
        fun start(
            fragment: androidx.fragment.app.Fragment,
            config: ChatSelectorConfig<Parcelable>
        ) = fragment.requireActivity().startActivity<BaseChatSelectorActivity>(
            EXTRA_CONFIG to config
        )
    }

    /**
     * Read from the intent on first access only; the toggle in onOptionsItemSelected then changes
     * this same instance and hands it to each new fragment.
     */
    val config: ChatSelectorConfig<Parcelable> by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra<ChatSelectorConfig<Parcelable>>(EXTRA_CONFIG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_chat_selector)

        // Each failed check finishes the screen before the toolbar or a fragment is set up.
        if (intent == null) {
            finish()
            return
        }

        if (TextUtils.isEmpty(config.userId)) {
            finish()
            return
        }
        // A user ID with no session in the session manager also closes the screen.
        val session = ServiceFactory.getInstance().sessionManager.getSession(config.userId)
        if (session == null) {
            finish()
            return
        }

        // A null or empty config title falls back to the default "choose a chat" string.
        initToolBar(
            findViewById<Toolbar>(R.id.toolbar),
            if (config.title.isNullOrEmpty())
                getString(R.string.choose_a_chat)
            else
                config.title
        )

        // A fragment restored after recreation is kept and only given the callback again.
        (supportFragmentManager.findFragmentById(R.id.container) as? ChatSelectorFragment)
            ?.setEventCallback(this) ?: setFragment(config)
    }

    /**
     * Replaces the shown fragment, so a mode toggle does not leave the old one under the new one.
     */
    private fun setFragment(config: ChatSelectorConfig<Parcelable>) {
        replaceFragment(R.id.container, ChatSelectorFragment.newInstance(config).setEventCallback(this))
    }

    /**
     * Empty by default; subclasses override it to act on the chosen room.
     */
    override fun onItemClicked(roomId: String) {
    }

    /**
     * The menu title names the mode a tap switches to. Multi select sets a limit of 9, and
     * anything else sets 1. A new fragment with the updated config replaces the shown one. The
     * menu is then rebuilt so its title flips.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.complete) {
            if (getString(R.string.multi_select) == item.title) {
                config.maxSelectableCount = 9
            } else {
                config.maxSelectableCount = 1
            }
            setFragment(config)
            invalidateOptionsMenu()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // onPrepareOptionsMenu runs again after every invalidateOptionsMenu, so the menu is
        // inflated only when the item is not already present, which avoids duplicate items.
        if (menu.findItem(R.id.complete) == null) menuInflater.inflate(R.menu.menu_complete, menu)

        val item = menu.findItem(R.id.complete)
        // A limit below 2 means single select, so the item offers multi select. For example, limit
        // 1 shows "multi select", a tap sets 9, and the rebuilt menu shows "single select".
        if (config.maxSelectableCount < 2) {
            item.title = getString(R.string.multi_select)
        } else {
            item.title = getString(R.string.single_select)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Launches through the given fragment so the result comes back to that fragment's
     * onActivityResult with requestCode, unlike the companion start(fragment, config), which does
     * not ask for a result.
     */
    fun startForResult(fragment: Fragment, config: ChatSelectorConfig<Parcelable>, requestCode: Int) {
        fragment.startActivityForResult(
            AnkoInternals.createIntent(
                fragment.requireActivity(),
                BaseChatSelectorActivity::class.java,
                arrayOf(EXTRA_CONFIG to config)
            ),
            requestCode
        )
    }

}

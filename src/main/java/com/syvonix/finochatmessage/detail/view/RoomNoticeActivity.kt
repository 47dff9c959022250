/*
 * Shows a room's notice and lets permitted users edit, publish or clear it. The activity reads the
 * room id from its launch intent, passes it to RoomNoticeViewModel, and mirrors the view model's
 * observable values (notice text, author name, time, publish-info visibility, publish result) into
 * the layout. A single menu item switches between view mode and edit mode. In edit mode, the same
 * item and the back button ask getStatus about the edited text to decide whether to finish, prompt
 * to publish, or prompt to clear. onCreate registers the observers first, then initialises the
 * view model, then forces view mode.
 */
package com.syvonix.finochatmessage.detail.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.room.detail.tools.PromptDialogFragment
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.detail.viewmodel.RoomNoticeViewModel
import com.syvonix.utility.utils.showSoftInput
import kotlinx.android.synthetic.main.activity_room_notice.*
import org.jetbrains.anko.dip

class RoomNoticeActivity : BaseActivity() {

    companion object {
        private const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"
        private const val PROMPT_DIALOG_FRAGMENT = "PromptDialogFragment"

        /**
         * The room id travels as an intent extra. onCreate reads it with !!, so launching this
         * activity without that extra crashes.
         */
        fun start(context: Context, roomId: String) {
            context.startActivity(Intent(context, RoomNoticeActivity::class.java).apply {
                putExtra(EXTRA_ROOM_ID, roomId)
            })
        }
    }

    private lateinit var mViewModel: RoomNoticeViewModel

    /**
     * Stays null until onCreateOptionsMenu inflates the menu, and stays null for non-admins or
     * archived rooms. In those cases the ?. title updates are skipped.
     */
    private var mEditCompleteMenu: MenuItem? = null

    /**
     * Swaps which of the edit field and the read-only text view is visible and sets the edit-mode
     * flag. Setting that flag also fires the mIsInEditMode observer, which recomputes the
     * publish-info visibility.
     */
    private fun enableEdit(enable: Boolean) {
        if (enable) {
            edt_notice.apply {
                visibility = View.VISIBLE
            }
            edt_notice.requestFocus()
            // Puts the cursor after the existing text; the !! assumes the field's text is never
            // null.
            edt_notice.setSelection(edt_notice.text!!.length)
            tv_notice.apply {
                visibility = View.GONE
            }

            mViewModel.mIsInEditMode.value = true
            mEditCompleteMenu?.title = getString(R.string.complete)
            // When the notice is empty, the keyboard request is posted on the field with a 50 ms
            // delay; otherwise it is shown at once.
            if (mViewModel.isNoticeEmpty()) {
                edt_notice.postDelayed({
                    showSoftInput(edt_notice)
                }, 50)
            } else {
                showSoftInput(edt_notice)
            }
        } else {
            edt_notice.visibility = View.GONE
            tv_notice.visibility = View.VISIBLE
            mViewModel.mIsInEditMode.value = false
            mEditCompleteMenu?.title = getString(R.string.edit)
        }
    }

    private fun observeData() {
        mViewModel.enableEdit.observe {
            enableEdit(it)
        }
        mViewModel.mPublishInfoVisibility.observe {
            publish_info.visibility = if (it) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        mViewModel.mIsInEditMode.observe {
            // The value depends only on whether the notice is non-empty, not on the edit-mode
            // value. It is simply re-evaluated whenever the mode changes.
            mViewModel.mPublishInfoVisibility.value = !mViewModel.mNotice.value.isNullOrEmpty()
        }
        mViewModel.mNotice.observe {
            edt_notice.setText(it)
            // The title is built from an optional prefix, the lowercased room type and the notice
            // label. Admins of non-archived rooms get the "new" label plus a space when the notice
            // is empty, or the "edit" label otherwise. Other users get no prefix. For example,
            // room type "Group" with no prefix gives "group" followed by the notice label.
            setTitle("${if (mViewModel.isAdmin() && !mViewModel.isArchived()) "${if (it.isNullOrEmpty()) getString(R.string.fc_new) else getString(R.string.edit)} " else ""}${mViewModel.getRoomType().toLowerCase()}${getString(R.string.fc_message_notice)}")
            // An empty notice shows a grey hint instead of text.
            if (it.isNullOrEmpty()) {
                tv_notice.hint = getString(R.string.fc_there_is_no_introduction)
                tv_notice.setHintTextColor(ContextCompat.getColor(this, R.color.color_b5b5b8))
            } else {
                tv_notice.setText(it)
            }
        }
        mViewModel.mName.observe {
            tv_name.setText(it)
        }
        mViewModel.mTime.observe {
            tv_time.setText(it)
        }
        // The pair's first value is the success flag and its second is a string resource id shown
        // in a toast. Only success also closes the screen.
        mViewModel.mPublishResult.observe {
            if (it.first) {
                onSuccess(it.second)
            } else {
                onFailure(it.second)
            }
        }
    }

    private fun onFailure(id: Int) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show()
    }

    private fun onSuccess(id: Int) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * The dialog is configured through string-keyed arguments. The title size is converted from 16
     * dp to pixels with dip. The notice is cleared only when the user confirms.
     */
    private fun promptClear() {
        val promptFragment = PromptDialogFragment()
        promptFragment.arguments = Bundle().apply {
            putString("ARG_KEY_TITLE", getString(R.string.make_sure_clear_notice))
            putInt("ARG_KEY_TITLE_TEXT_SIZE", dip(16))
            putString("ARG_KEY_CONFIRM", getString(R.string.clear))
            putInt("ARG_KEY_CONFIRM_TEXT_COLOR", R.color.color_ea4335)
        }
        promptFragment.setEventCallback(object : PromptDialogFragment.EventCallback {
            override fun onClose(confirm: Boolean) {
                if (confirm) {
                    mViewModel.clearNotice()
                }
            }
        })
        promptFragment.show(supportFragmentManager, PROMPT_DIALOG_FRAGMENT)
    }

    /**
     * On confirm, publishes the edit field's current text rather than the stored notice. The title
     * may wrap to two lines.
     */
    private fun promptPublish() {
        val promptFragment = PromptDialogFragment()
        promptFragment.arguments = Bundle().apply {
            putString("ARG_KEY_TITLE", getString(R.string.fc_message_notice_tips, mViewModel.getRoomType().toLowerCase()))
            putInt("ARG_KEY_TITLE_TEXT_SIZE", dip(16))
            putString("ARG_KEY_CONFIRM", getString(R.string.publish))
            putInt("ARG_KEY_TITLE_TEXT_MAX_LINES", 2)
        }
        promptFragment.setEventCallback(object : PromptDialogFragment.EventCallback {
            override fun onClose(confirm: Boolean) {
                if (confirm) {
                    mViewModel.publishNotice(edt_notice.text.toString())
                }
            }
        })
        promptFragment.show(supportFragmentManager, PROMPT_DIALOG_FRAGMENT)
    }

    /**
     * No confirm label is passed, so the dialog uses its own default. Confirming discards the
     * edits by finishing.
     */
    private fun promptQuitEditing() {
        val promptFragment = PromptDialogFragment()
        promptFragment.arguments = Bundle().apply {
            putString("ARG_KEY_TITLE", getString(R.string.make_sure_quit_editing))
            putInt("ARG_KEY_TITLE_TEXT_SIZE", dip(16))
        }
        promptFragment.setEventCallback(object : PromptDialogFragment.EventCallback {
            override fun onClose(confirm: Boolean) {
                if (confirm) {
                    finish()
                }
            }
        })
        promptFragment.show(supportFragmentManager, PROMPT_DIALOG_FRAGMENT)
    }

    override fun onBackPressed() {
        // Comparing with true also treats a null mode value as view mode.
        if (mViewModel.mIsInEditMode.value == true) {
            // Status 0 means nothing changed, so no confirmation is needed
            if (mViewModel.getStatus(edt_notice.text.toString()) != 0) {
                promptQuitEditing()
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_notice)
        initToolBar(toolbar_room_notice)

        mViewModel = ViewModelProviders.of(this).get(RoomNoticeViewModel::class.java)
        observeData()

        intent.getStringExtra(EXTRA_ROOM_ID)!!.let {
            mViewModel.init(it)
        }
        // Starts in view mode. The menu label is chosen separately in onCreateOptionsMenu.
        enableEdit(false)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Only admins of non-archived rooms get the menu. The label reads "complete" when the
        // notice is empty and "edit" otherwise.
        if (mViewModel.isAdmin() && !mViewModel.isArchived()) {
            menuInflater.inflate(R.menu.menu_complete, menu)
            mEditCompleteMenu = menu?.findItem(R.id.complete)
            val title = if (mViewModel.isNoticeEmpty()) {
                R.string.complete
            } else {
                R.string.edit
            }
            mEditCompleteMenu?.title = getString(title)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.complete -> {
                // In edit mode, getStatus on the typed text selects the action. In view mode,
                // tapping the item enters edit mode and relabels both the item and any Button
                // action view.
                if (mViewModel.mIsInEditMode.value == true) {
                    when (mViewModel.getStatus(edt_notice.text.toString())) {
                        // unchanged
                        0 -> {
                            finish()
                        }
                        // new content to publish
                        1 -> {
                            promptPublish()
                        }
                        // notice was emptied
                        2 -> {
                            promptClear()
                        }
                    }
                } else {
                    enableEdit(true)
                    item.title = getString(R.string.complete)
                    val actionView = item.actionView as Button?
                    actionView?.setText(R.string.complete)
                }
            }
        }
        // Returns the superclass result even after handling the item here.
        return super.onOptionsItemSelected(item)
    }

}

/*
 * An Android screen for editing a contact's remark name and description, which also shows the
 * contact's tags and can open a tag editor. onCreate inflates the layout and calls initViews.
 * initViews fills both fields from RemarkManager and attaches one shared text watcher; any edit in
 * either field marks the content edited and enables the complete menu item. The tag line loads
 * from contactsApi in the background and reloads when FriendTagsActivity returns RESULT_OK. Saving
 * always goes through setRemark, from either the complete item or the quit prompt, and on success
 * it posts update events on RxBus.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.tags.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.tags.model.RemarkNameEvent
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.model.contact.Remark
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.room.detail.tools.PromptDialogFragment
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

import kotlinx.android.synthetic.main.finocontacts_activity_friend_remarks.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class FriendRemarkActivity : BaseActivity() {

    /**
     * The remark values as loaded in initViews; null when the stored remark has no value. Back
     * navigation compares the current text against these.
     */
    private var oldName: String? = null
    private var oldDescription: String? = null
    /**
     * Set only in onPrepareOptionsMenu, so it can still be null when the watcher fires; hence the
     * safe calls.
     */
    private var mFinishButton: MenuItem? = null

    /**
     * Set by the watcher and never reset, even if the user types the original text back.
     */
    private var isContentEdited = false

    /**
     * Read from the launching intent on first use, without locking.
     */
    private val mUserId by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(EXTRA_USER_ID)
    }

    /**
     * The display name passed to start; used when no remark name is set.
     */
    private val mRawName by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(EXTRA_USER_DISPLAY_NAME)
    }

    private val mTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
        ) {

        }

        // Fires for both fields, since initViews registers the same watcher on each.
        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            isContentEdited = true
            mFinishButton?.isEnabled = true
        }

        override fun afterTextChanged(editable: Editable?) {

        }
    }

    /**
     * The tag section is shown only when the app config flag personInfoTag is on. A click opens
     * the tag editor for a result, handled in onActivityResult.
     */
    private fun initRemark() {
        if (ServiceFactory.getInstance().options.appConfig.contact.personInfoTag) {
            tagTitle.visibility = View.VISIBLE
            tagContainer.visibility = View.VISIBLE
            tagContainer.setOnClickListener {
                val userId = intent.getStringExtra(EXTRA_USER_ID)
                FriendTagsActivity.start(this, userId, REQUEST_CODE_FRIEND_TAGS)
            }
        } else {
            tagTitle.visibility = View.GONE
            tagContainer.visibility = View.GONE
        }
    }

    private fun initViews() {
        oldName = ""
        val remark = RemarkManager.getRemark(mUserId)
        // Fall back to the raw display name when no remark name is set
        val name = if (remark?.remarkName?.isNotBlank() != true) {
            mRawName
        } else {
            remark?.remarkName
        }

        remarkName.setText(name)
        // Puts the cursor at the end of the prefilled text.
        remarkName.setSelection(name?.length ?: 0)

        // Added after setText, so prefilling does not mark the content edited.
        remarkName.addTextChangedListener(mTextWatcher)
        // Overwrites the empty default; stays null when there is no remark.
        oldName = remark?.remarkName

        oldDescription = ""

        remarkDescription.setText(remark?.desc)
        remarkDescription.addTextChangedListener(mTextWatcher)
        oldDescription = remark?.desc

        initTagsString()
        initRemark()
    }

    private fun initTagsString() {
        val userId = intent.getStringExtra(EXTRA_USER_ID)
        onDestroyDisposer.add(contactsApi.getTagsFromFriend(userId)
                .map {
                    // Joins tag names with a full-width comma; an empty list gives empty text.
                    it.joinToString("，")
                }
                .asyncIO()
                .subscribe({
                    tagsText.text = it
                }, {
                    Log.e(LOG_TAG, "initTagsString()", it)
                }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.finocontacts_activity_friend_remarks)

        initToolBar(toolbar)
        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored. Only a result from the tag screen reloads the tag text.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == REQUEST_CODE_FRIEND_TAGS) {
            initTagsString()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        mFinishButton = menu?.findItem(R.id.complete)
        // Disables the complete item every time the menu is prepared. The invalidateOptionsMenu
        // call on completion re-runs this.
        mFinishButton?.isEnabled = false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (isContentEdited) {
                    val nowName = remarkName.text.toString().trim()
                    val nowDescription = remarkDescription.text.toString().trim()
                    // With no stored name, the trimmed raw name is the baseline. For example, raw
                    // name "Ann " left unchanged trims to "Ann" on both sides, so the screen
                    // closes without a prompt.
                    if (TextUtils.equals(nowName, oldName ?: mRawName?.trim()) && TextUtils.equals(nowDescription, oldDescription ?: "")) {
                        finish()
                    } else {
                        promptQuitEditing()
                    }
                } else {
                    finish()
                }
            }
            // The screen finishes right after starting the save, without waiting for it to
            // complete. The toasts therefore use applicationContext.
            R.id.complete -> {
                invalidateOptionsMenu()
                setRemark()
                finish()
            }
        }
        return true
    }

    /**
     * Asks whether to keep the edits. onClose saves only when confirmed, and the screen finishes
     * either way.
     */
    private fun promptQuitEditing() {

        val bundle = Bundle()

        bundle.putInt("ARG_KEY_TITLE_TEXT_SIZE", dip(16))
        bundle.putString("ARG_KEY_TITLE", "保存本次编辑?")
        bundle.putString("ARG_KEY_CONFIRM", getString(R.string.fc_save))
        bundle.putString("ARG_KEY_CANCEL", "不保存")

        val fragment = PromptDialogFragment()
        fragment.arguments = bundle
        fragment.setEventCallback(object : PromptDialogFragment.EventCallback {

            override fun onClose(confirm: Boolean) {
                if (confirm) {
                    setRemark()
                }
                finish()
            }
        })
        fragment.show(supportFragmentManager, PROMPT_DIALOG_FRAGMENT)
    }

    private fun setRemark() {
        // Blank fields become null, so clearing a field sends null in the Remark.
        val remarkName = remarkName.text.toString().trim().takeIf { it.isNotEmpty() }
        val remarkDescription = remarkDescription.text.toString().trim().takeIf { it.isNotEmpty() }

        RemarkManager.setRemark(mUserId, Remark(remarkName, remarkDescription))
                .asyncIO()
                .subscribe({
                    Toast.makeText(applicationContext, "修改备注成功", Toast.LENGTH_SHORT)
                            .show()
                    RxBus.post(ContactsUIEvent())

                    // Carries the new name, which is null when the field was cleared.
                    RxBus.post(RemarkNameEvent(mUserId, remarkName))
                }, {
                    Toast.makeText(applicationContext, "修改备注失败", Toast.LENGTH_SHORT)
                            .show()
                    Log.e(LOG_TAG, "setRemark", it)
                })
    }

    companion object {

        private const val LOG_TAG = "FriendRemarkActivity"

        private const val PROMPT_DIALOG_FRAGMENT = "PromptDialogFragment"

        private const val EXTRA_USER_ID = "EXTRA_USER_ID"
        private const val EXTRA_USER_DISPLAY_NAME = "EXTRA_USER_DISPLAY_NAME"

        /**
         * Matched in onActivityResult to reload tags after FriendTagsActivity.
         */
        private const val REQUEST_CODE_FRIEND_TAGS = 512

        /**
         * Passes the contact id and fallback display name as intent extras read by the lazy
         * fields.
         */
        fun start(activity: Activity, toFcid: String, displayName: String) {
            activity.startActivity<FriendRemarkActivity>(
                    EXTRA_USER_ID to toFcid,
                    EXTRA_USER_DISPLAY_NAME to displayName
            )
        }
    }

}

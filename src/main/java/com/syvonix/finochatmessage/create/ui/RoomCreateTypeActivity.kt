/*
 * Hosts the room-type picker: it builds a view model from the launching intent, closes if that
 * fails, and shows RoomCreateTypeFragment. The confirm menu item saves straight away. The up arrow
 * and the back key instead open a save prompt. Saving sets RESULT_OK with the view model's result
 * intent and finishes. Callers start the screen with startForResult, which passes the user ID and
 * a CreationContent under the view model's extra keys.
 */
package com.syvonix.finochatmessage.create.ui

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.syvonix.finochat.modules.room.detail.tools.PromptDialogFragment
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.create.bean.CreationContent
import com.syvonix.finochatmessage.create.viewmodel.RoomCreateTypeViewModel
import com.syvonix.utility.utils.replaceFragment
import com.syvonix.utility.utils.setActionBar
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import com.syvonix.finochat.modules.base.BaseActivity

class RoomCreateTypeActivity : BaseActivity() {

    private lateinit var viewModel: RoomCreateTypeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fc_activity_room_create_setting)

        // The view model is checked before the title and fragment are set, so a rejected intent
        // closes the screen with no further setup.
        if (!initViewModel()) {
            finish()
            return
        }

        setTitle(R.string.fc_select_room_type)

        setupFragment()
        setupViews()
        observe()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        // Adds the confirm action that onOptionsItemSelected maps to saveAndExit.
        inflater.inflate(R.menu.fc_menu_confirm, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up and back share promptSave, while confirm skips the prompt and saves directly.
            android.R.id.home -> promptSave()
            R.id.confirm -> saveAndExit()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Super is not called, so pressing back never closes the screen by itself. It only shows the
     * prompt, and the screen closes only if the user agrees to save.
     */
    override fun onBackPressed() {
        promptSave()
    }

    private fun initViewModel(): Boolean {
        viewModel = obtainViewModel()
        return viewModel.init(intent)
    }

    private fun observe() {
    }

    fun obtainViewModel(): RoomCreateTypeViewModel =
        ViewModelProviders.of(this).get(RoomCreateTypeViewModel::class.java)

    private fun promptSave() {
        PromptDialogFragment().apply {
            arguments = Bundle().apply {
                // The dialog reads its settings from these string keys. dip(16) turns 16 dp into
                // pixels for this screen's density, and the title is limited to two lines.
                putString("ARG_KEY_TITLE", this@RoomCreateTypeActivity.getString(R.string.fc_save_current_modify_or_not))
                putInt("ARG_KEY_TITLE_TEXT_SIZE", this@RoomCreateTypeActivity.dip(16))
                putString("ARG_KEY_CONFIRM", this@RoomCreateTypeActivity.getString(R.string.fc_save))
                putInt("ARG_KEY_TITLE_TEXT_MAX_LINES", 2)
            }
            setEventCallback(object : PromptDialogFragment.EventCallback {
                override fun onClose(confirmed: Boolean) {
                    // If the user declines, nothing is saved and the activity stays open with the
                    // dialog dismissed.
                    if (confirmed) {
                        saveAndExit()
                    }
                }
            })
            // The tag names the dialog in the fragment manager.
            show(supportFragmentManager, PROMPT_DIALOG_FRAGMENT)
        }
    }

    private fun saveAndExit() {
        // Whatever the view model has built becomes the result that the starting fragment
        // receives.
        setResult(Activity.RESULT_OK, viewModel.getResultIntent())
        finish()
    }

    private fun setupViews() {
        setActionBar(R.id.toolbar) {
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupFragment() {
        // Only adds a fragment when none is restored in the container, so a rotation does not
        // create a duplicate.
        supportFragmentManager.findFragmentById(R.id.container) ?: replaceFragment(
            R.id.container,
            RoomCreateTypeFragment.newInstance()
        )
    }

    companion object {
        private const val PROMPT_DIALOG_FRAGMENT = "PromptDialogFragment"

        fun startForResult(fragment: Fragment, requestCode: Int, creationContent: CreationContent, userId: String) {
            // Launching through the fragment sends the result to that fragment's onActivityResult
            // with the given requestCode, not to its host activity.
            fragment.startActivityForResult(
                AnkoInternals.createIntent(
                    fragment.requireActivity(),
                    RoomCreateTypeActivity::class.java,
                    arrayOf(RoomCreateTypeViewModel.EXTRA_USER_ID to userId, RoomCreateTypeViewModel.EXTRA_CREATION_CONTENT to creationContent)
                ),
                requestCode
            )
        }
    }
}

/*
 * Hosts the room-creation settings screen: it builds a view model from the launching intent,
 * closes at once if that fails, and otherwise shows RoomCreateSettingFragment in the container.
 * When the view model emits a room ID on reuseDirectRoom, the activity clears loading, sets an OK
 * result carrying that ID and the reuseDirectRoom flag, and finishes. Member-selection results
 * coming back to the activity are passed to the view model's updateMember.
 */
package com.syvonix.finochatmessage.create.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.ViewModelProviders
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.create.viewmodel.RoomCreateSettingViewModel
import com.syvonix.utility.utils.replaceFragment
import com.syvonix.utility.utils.setActionBar
import org.jetbrains.anko.internals.AnkoInternals

class RoomCreateSettingActivity : BaseActivity() {

    private lateinit var viewModel: RoomCreateSettingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fc_activity_room_create_setting)

        setTitle(R.string.fc_room_settings)

        // When init rejects the intent, the activity finishes before the fragment, toolbar or
        // observer are set up, and the return skips that setup.
        if (!initViewModel()) {
            finish()
            return
        }

        setupFragment()
        setupViews()
        observe()
    }

    private fun initViewModel(): Boolean {
        // The lateinit field must be assigned before init runs, because every later step reads it.
        viewModel = obtainViewModel()
        return viewModel.init(intent)
    }

    private fun observe() {
        viewModel.apply {
            reuseDirectRoom.observe {
                // Loading is reset before finishing so the flag is not left set in the view model.
                viewModel.isLoading.value = false
                val result = Intent()
                result.putExtra("roomId", it)
                result.putExtra("reuseDirectRoom", true)
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
    }

    fun obtainViewModel(): RoomCreateSettingViewModel =
        ViewModelProviders.of(this).get(RoomCreateSettingViewModel::class.java)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Every menu item reports as handled, but only the up arrow closes the screen.
        return true
    }

    private fun setupViews() {
        setActionBar(R.id.toolbar) {
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupFragment() {
        // The fragment is added only when the container is empty, so a recreated activity keeps
        // its restored fragment instead of stacking a new one.
        supportFragmentManager.findFragmentById(R.id.container) ?: replaceFragment(
                R.id.container,
                RoomCreateSettingFragment.newInstance()
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, and unknown request codes, are ignored.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                // Result of the member selection
                RoomCreateSettingFragment.REQ_CODE_ADD_MEMBER -> {
                    viewModel.updateMember(data)
                }
            }
            else -> {
            }
        }
    }

    companion object {
        fun start(context: Context, userId: String, members: ArrayList<String>) {
            // Passes userId and members as extras under the keys "userId" and "members", and
            // starts the activity without a request code.
            AnkoInternals.internalStartActivity(
                context,
                RoomCreateSettingActivity::class.java,
                arrayOf("userId" to userId, "members" to members)
            )
        }
    }
}

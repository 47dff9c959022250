/*
 * Screen that sends one space file to the single room named by the "roomId" intent extra. onCreate
 * loads the "file" parcelable into the inherited `file` and wires a throttled send button. A tap
 * checks whether a direct room's members are friends and whether the file may be forwarded, then
 * calls sendForward with a one-element list. Back navigation asks for confirmation only when the
 * security wall settings differ from the file's own.
 */
package com.syvonix.finochat.netdisk.securityWall

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.SpaceFileItemView
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.SecurityWallReplace

import com.jakewharton.rxbinding2.view.RxView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

class SpaceSendActivity : BaseSpaceForwardActivity() {

    /**
     * Read lazily on first use, after the intent is available.
     */
    private val roomId by lazy { intent.getStringExtra("roomId") }

    override fun onBackPressed() {

        // Leaves silently when there is no settings fragment or its model equals the file's stored
        // security wall; otherwise a dialog asks whether to discard the changes.
        if (mFragment == null || mFragment?.getSecurityWallModel() == file.securityWall) {
            super.onBackPressed()
        } else {
            alert(Appcompat, getString(R.string.discard_or_not)) {
                positiveButton(R.string.confirm) { super@SpaceSendActivity.onBackPressed() }
                negativeButton(R.string.cancel) { }
            }.show()
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_space_send)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Must run before any use of `file`, because it is lateinit in the base class.
        file = intent.getParcelableExtra("file")
        findViewById<SpaceFileItemView>(R.id.spaceFileItem).spaceFile = file
        title = getString(R.string.send_settings)

        // throttleFirst drops taps within 3 seconds of a handled one, so taps at 0 s, 1 s and 2.5
        // s forward only once.
        RxView.clicks(findViewById<Button>(R.id.send)).bindToLifecycle(this).throttleFirst(3, TimeUnit.SECONDS).subscribe {
            val dataHandler = mSession.dataHandler
            val block = {
                if (
                    file.securityWall?.isForwardable == false && file.owner != ServiceFactory.getInstance().sessionManager.currentSession?.myUserId
                ) {
                    Toast.makeText(this, SecurityWallReplace.replace(getString(R.string.secret_wall_file_forward)), Toast.LENGTH_SHORT).show()
                } else {
                    sendForward(
                        arrayListOf<String>().apply {
                            add(roomId)
                        }
                    )
                }
            }
            if (RoomSummaryUtils.isDirectRoom(dataHandler, roomId)) {
                // In a direct room without friendship nothing is sent, yet the screen still closes
                // with RESULT_OK after the toast.
                if (dataHandler.getRoom(roomId).isFriendsInDirectRoom()) {
                    block()
                } else {
                    Toast.makeText(this, R.string.fc_are_not_friends_can_not_send_message_tip, Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            } else {
                block()
            }
        }

    }

}

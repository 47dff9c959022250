/*
 * Reuses PrivateFileSpaceFragment's file list as a picker that sends a chosen entry to the room
 * named by the "roomId" argument, with the search field hidden. The action depends on the message
 * type. Text and alert messages go to ForwardConfirmFragment, and audio is refused with a dialog.
 * Any other entry is passed to SpaceSendActivity with request code 10. When that request returns
 * RESULT_OK, the host activity finishes.
 */
package com.syvonix.finochat.netdisk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.annotation.Keep

import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.netdisk.securityWall.SpaceSendActivity
import com.syvonix.finochat.netdisk.text.ForwardConfirmFragment

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.intentFor

@Keep
class SelectFileSpaceFragment : PrivateFileSpaceFragment() {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The file was sent from SpaceSendActivity, so the picker is done
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            activity?.finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.etSearch).visibility = View.GONE
        filesAdapter.isShowOption = false

        // This handler takes the place of whatever click handler filesAdapter had before; a
        // missing "roomId" argument throws on the first tap.
        filesAdapter.onItemClick = { data, _ ->
          val msgtype = data.message?.msgtype
          val roomId = arguments!!.getString("roomId")!!
          when(msgtype){
              "m.text", "m.alert" -> {
                  val forwardContent = ForwardContent(data.content, roomId)
                  // The forward targets a single room, the one this picker was opened for.
                  forwardContent.setDestination("Room")
                  forwardContent.roomsList!!.add(roomId)
                  ForwardConfirmFragment.start(
                      ForwardConfirmFragment.hashCode(),
                      fragmentManager!!,
                      forwardContent
                  )
              }
              "m.audio" -> {
                  activity?.run {
                      alert(getString(R.string.unable_forward_voice_message)){
                          // The dialog only informs the user; confirming dismisses it and nothing
                          // is sent.
                          positiveButton(R.string.confirm) { it.dismiss() }
                      }.show()
                  }
              }
              else -> {
                  // The whole file entry travels as an extra, and the request code matches the
                  // check in onActivityResult; nothing starts if the fragment is detached.
                  activity?.intentFor<SpaceSendActivity>(
                      "roomId" to roomId,
                      "file" to data)?.let { startActivityForResult(it, 10) }
              }
          }
        }
    }
}

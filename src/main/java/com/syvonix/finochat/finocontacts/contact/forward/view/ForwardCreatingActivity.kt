package com.syvonix.finochat.finocontacts.contact.forward.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.trello.rxlifecycle3.android.ActivityEvent
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.finocontacts_activity_forward_creating.*
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError

/**
 * Creates a new group with the contacts picked in ForwardActivity, then confirms the forward into
 * it. The confirm fragment finishes this screen with RESULT_OK, which closes ForwardActivity too;
 * a failed creation finishes it without a result.
 */
class ForwardCreatingActivity : BaseActivity() {

    companion object {
        private const val EXTRA_PAYLOAD = "EXTRA_PAYLOAD"
        private const val EXTRA_CONTACTS = "EXTRA_CONTACTS"
        private const val STATE_ROOM_ID = "STATE_ROOM_ID"

        fun start(activity: Activity, payload: BaseForwardModel, contacts: ArrayList<String>?, requestCode: Int) {
            val intent = Intent(activity, ForwardCreatingActivity::class.java)
            intent.putExtra(EXTRA_PAYLOAD, payload)
            intent.putStringArrayListExtra(EXTRA_CONTACTS, contacts)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private var createdRoomId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_forward_creating)
        initToolBar(toolbar)
        setTitle(R.string.fc_forward_to_new_room)

        // On recreation a shown confirm fragment comes back by itself; otherwise resume waiting or ask again.
        createdRoomId = savedInstanceState?.getString(STATE_ROOM_ID)
        if (savedInstanceState == null) {
            createRoom()
        } else if (supportFragmentManager.fragments.isEmpty()) {
            createdRoomId?.let { waitForSummary(it) } ?: createRoom()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_ROOM_ID, createdRoomId)
    }

    private fun waitForSummary(roomId: String) {
        // The confirm dialog reads the room's summary: wait until the sync has put it in the store.
        Observable.interval(100, TimeUnit.MILLISECONDS)
                .filter { ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getSummary(roomId) != null }
                .take(1)
                .compose(bindUntilEvent<Long>(ActivityEvent.DESTROY))
                .asyncIO()
                .subscribe { confirm(roomId) }
    }

    private fun createRoom() {
        val contacts = intent.getStringArrayListExtra(EXTRA_CONTACTS)
        if (contacts.isNullOrEmpty()) {
            Toast.makeText(this, "没有已选择联系人，发送失败", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // An empty name lets the room be named after its members, as in the room settings screen.
        ServiceFactory.getInstance().chatRoomManager.createRoom("", contacts, object : ApiCallback<String> {
            override fun onSuccess(roomId: String) {
                createdRoomId = roomId
                waitForSummary(roomId)
            }

            override fun onMatrixError(e: MatrixError?) {
                onError(e?.error)
            }

            override fun onNetworkError(e: Exception?) {
                onError(e?.localizedMessage)
            }

            override fun onUnexpectedError(e: Exception?) {
                onError(e?.localizedMessage)
            }
        })
    }

    private fun confirm(roomId: String) {
        if (isFinishing) {
            return
        }
        creatingProgress.visibility = View.GONE
        intent.getParcelableExtra<BaseForwardModel>(EXTRA_PAYLOAD)?.apply {
            setRooms(arrayListOf(roomId))
            ForwardConfirmFragment.start(ForwardConfirmFragment.FORWARD_MODE_MULTI, supportFragmentManager, this, null)
        }
    }

    private fun onError(error: String?) {
        Log.e("ForwardCreatingActivity", "createRoom $error")
        runOnUiThread {
            Toast.makeText(this, "创建群聊失败", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}

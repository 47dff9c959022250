/*
 * Lets the user view and change whether operation monitoring is on for one net-disk space file
 * passed in the intent. On start the switch is off and disabled, then the current setting is
 * fetched from the server and mirrored onto it. Turning the switch on sends the update at once,
 * while turning it off first asks for confirmation in a prompt dialog, and cancelling puts it back
 * on. A failed update shows a toast and flips the switch back. Every programmatic change goes
 * through setCheckedImmediatelyNoEvent, so it is meant not to re-enter the switch listener and
 * start another request.
 */
package com.syvonix.finochat.netdisk.detail

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.space.EnableTraceReq
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.room.detail.tools.PromptDialogFragment
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.rest.getNetDiskApi
import com.syvonix.finochat.netdisk.tools.showOperateMonitorTipDialog

import com.jakewharton.rxbinding2.view.RxView

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fc_activity_space_detail_operation_monitor.*

import org.gallarel.androidsdk.util.Log

class SpaceDetailOperationMonitorActivity : BaseActivity() {
    companion object {
        private const val TAG = "OperationMonitorSet"
        const val EXTRA_DATA_OBJ = "EXTRA_DATA_OBJ"
        private const val PROMPT_DIALOG_FRAGMENT = "PromptDialogFragment"
    }

    /**
     * Read lazily from the intent on first access, which happens in getOperationMonitor.
     */
    private val file by lazy { intent.getParcelableExtra<SpaceFile>(EXTRA_DATA_OBJ) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_space_detail_operation_monitor)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)
        // The subscription is tied to the activity lifecycle through bindToLifecycle, and clicks
        // within two seconds of the last handled one are dropped.
        RxView.clicks(whatIsMonitor)
            .compose(bindToLifecycle())
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe { showOperateMonitorTipDialog(this) }
        // 默认false，等读取到服务器数据后展示
        btnTraceable.isEnabled = false
        btnTraceable.setCheckedImmediately(false)
        btnTraceable.setOnCheckedChangeListener { btn, isChecked ->
            if (isChecked) {
                setOperationMonitor(true)
            } else {
                promptCloseOperationMonitor()
            }
        }
        // Called after the listener is set. The switch stays disabled until this request succeeds,
        // and on error it stays disabled with only a log entry.
        getOperationMonitor()
    }

    private fun getOperationMonitor() {
        getNetDiskApi().getOperationMonitor(file.netdiskID)
            .asyncIO()
            .subscribe({ res ->
                btnTraceable.setCheckedImmediatelyNoEvent(res.traceable)
                // For example, traceable true with a securityWall set leaves the switch on but
                // locked, so it cannot be turned off. With no securityWall it stays changeable.
                if (res.traceable) {
                    btnTraceable.isEnabled = file.securityWall == null
                } else {
                    btnTraceable.isEnabled = true
                }
            }, { e ->
                Log.e(TAG, e.localizedMessage)
            })
    }

    private fun promptCloseOperationMonitor() {
        val prompt = PromptDialogFragment().apply {
            arguments = Bundle().apply {
                putString("ARG_KEY_MESSAGE", this@SpaceDetailOperationMonitorActivity.getString(R.string.fc_close_operation_monitor_tip))
                putString("ARG_KEY_CONFIRM", this@SpaceDetailOperationMonitorActivity.getString(R.string.confirm))
                putInt("ARG_KEY_CONFIRM_TEXT_COLOR", R.color.color_ea4335)
            }
            setEventCallback(object : PromptDialogFragment.EventCallback {
                override fun onClose(confirmed: Boolean) {
                    if (confirmed) {
                        setOperationMonitor(false)
                    } else {
                        // Cancelling restores the on state the user just tried to leave, without
                        // firing the listener.
                        this@SpaceDetailOperationMonitorActivity.btnTraceable.setCheckedImmediatelyNoEvent(true)
                    }
                }
            })
        }
        prompt.show(supportFragmentManager, PROMPT_DIALOG_FRAGMENT)
    }

    /**
     * The switch already shows enable when this runs, so success only confirms it with a toast.
     */
    private fun setOperationMonitor(enable: Boolean) {
        getNetDiskApi().putOperationMonitor(file.netdiskID, EnableTraceReq(enable))
            .asyncIO()
            .subscribe({
                Toast.makeText(this, R.string.fc_set_succeed, Toast.LENGTH_SHORT).show()
            }, { e ->
                Log.e(TAG, e.message)
                Toast.makeText(this, R.string.fc_set_failed, Toast.LENGTH_SHORT).show()
                // Reverts to the state before the user's toggle.
                btnTraceable.setCheckedImmediatelyNoEvent(!enable)
            })
    }
}

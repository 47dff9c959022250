/*
 * Edits a file's security-wall settings (password, expiry time, readable range, favorite and
 * forward limits, operation monitor) and returns them as a SecurityWall. The caller sets
 * spaceFile, monitor visibility and allowChangeTraceable through the chained setters before the
 * activity is created, because onActivityCreated reads those fields to build the screen. If the
 * file already has a wall, its values fill the controls and the main switch is locked. Otherwise
 * turning the switch on asks for confirmation. Readable-range changes arrive as ReadRangeSync
 * events on RxBus, and getSecurityWallModel and isTraceable read the controls' state when called.
 */
package com.syvonix.finochat.netdisk.securityWall

import android.os.Parcelable
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.bindToLifecycleSafely
import com.syvonix.finochat.model.space.ReadRangeSync
import com.syvonix.finochat.model.space.SecurityWall
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.ReadRangeActivity
import com.syvonix.finochat.netdisk.rest.netDiskApi
import com.syvonix.finochat.netdisk.tools.showOperateMonitorTipDialog
import com.syvonix.finochat.netdisk.tools.showSecurityWallTipDialog
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.utils.Utils
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.copyToClipboard
import com.syvonix.utility.views.ClearableEditText
import com.kyleduo.switchbutton.SwitchButton
import com.bigkoo.pickerview.TimePickerView
import com.jakewharton.rxbinding2.view.RxView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fc_fragment_secure_config.*
import org.gallarel.androidsdk.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class SecurityWallFragment : BaseFragment() {

    private var spaceFile: SpaceFile? = null
    /**
     * Becomes true after the first click on the password field generates a random password, so
     * later clicks keep that password.
     */
    var isPasswordCreated = false

    /**
     * When true, turning the wall off enables the traceable switch again.
     */
    private var allowChangeTraceable = false
    private var isMonitorVisible = false
    /**
     * The chosen expiry time; null means no expiry, which the model stores as 0.
     */
    private var mTimeStamp: Date? = null
    private var isSecureEnable: Boolean = false
    /**
     * The latest readable-range selection, either loaded from the file or received over RxBus; it
     * is passed unchanged into the model.
     */
    private var readRangeSync: ReadRangeSync? = null

    private val mTimeListener = object : TimePickerView.OnTimeSelectListener {

        override fun onTimeSelect(date: Date, v: View?) {
            // A time in the past only shows a toast, and the stored expiry is left as it was.
            if (date.time < System.currentTimeMillis()) {
                Toast.makeText(requireActivity(), "请勿选择过去的时间点", Toast.LENGTH_SHORT).show()
            } else {
                setMTimeStamp(date)
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun setMTimeStamp(mTimeStamp: Date?) {
        this.mTimeStamp = mTimeStamp
        updateExpireTimeText()
    }

    /**
     * Turning the wall on forces traceable on and locks it, shows the extra options and switches
     * favorite and forward on, which restricts both. Turning it off hides the options but leaves
     * traceable checked; the switch is unlocked only when allowChangeTraceable is set.
     */
    internal fun setSecureEnable(isSecureEnable: Boolean) {
        this.isSecureEnable = isSecureEnable
        if (isSecureEnable) {
            btnTraceable.setCheckedImmediatelyNoEvent(true)
            btnTraceable.isEnabled = false
            visibleGroup.visibility = View.VISIBLE
            btnFavorite.setCheckedImmediately(true)
            btnForward.setCheckedImmediately(true)
        } else {
            visibleGroup.visibility = View.GONE
            if (allowChangeTraceable) {
                btnTraceable.isEnabled = true
            }
        }
    }

    private fun setTime() {
        val curr = Calendar.getInstance()
        // The earliest time that can be picked is one minute from now; at 10:00 the picker starts
        // at 10:01.
        curr.timeInMillis += 60 * 1000
        val dialog = TimePickerView.Builder(context, mTimeListener)
                .setRangDate(curr, null)
                .setCancelText("重置")
                .setSubmitColor(attrColor(context!!, R.attr.TP_color_normal))
                .setCancelColor(attrColor(context!!, R.attr.TP_color_normal))
                .build()

        // The cancel button is used as a reset. It clears the expiry so the label shows the unset
        // text.
        dialog.findViewById(R.id.btnCancel).setOnClickListener {
            setMTimeStamp(null)
            dialog.dismiss()
        }

        val min = Calendar.getInstance()
        min.timeInMillis += 60 * 1000
        dialog.setDate(min)
        dialog.show()
    }

    private fun updateExpireTimeText() {
        if (mTimeStamp == null) {
            expireTime.text = "未设置"
            expireTime.context?.run {
                expireTime.setTextColor(ContextCompat.getColor(this, com.syvonix.finochat.sdkcommon.R.color.color_9b9b9b))
            }
        } else {
            // Shows the time to the minute; seconds are dropped from the text but kept in
            // mTimeStamp.
            expireTime.text = SimpleDateFormat("yyyy-MM-dd HH:mm").format(mTimeStamp)
            expireTime.context?.run {
                expireTime.setTextColor(ContextCompat.getColor(this, com.syvonix.finochat.sdkcommon.R.color.color_000000))
            }
        }
    }

    private fun updateReadRangeText(isSet: Boolean) {
        if (isSet) {
            readRangeText.text = "已设置"
            readRangeText.context?.run {
                readRangeText.setTextColor(ContextCompat.getColor(this, com.syvonix.finochat.sdkcommon.R.color.color_000000))
            }
        } else {
            readRangeText.text = "未设置"
            readRangeText.context?.run {
                readRangeText.setTextColor(ContextCompat.getColor(this, com.syvonix.finochat.sdkcommon.R.color.color_9b9b9b))
            }
        }
    }

    fun setSpaceFile(spaceFile: SpaceFile): SecurityWallFragment {
        this.spaceFile = spaceFile
        return this
    }

    fun setMonitorVisible(isMonitorVisible: Boolean): SecurityWallFragment {
        this.isMonitorVisible = isMonitorVisible
        return this
    }

    fun allowChangeTraceable(allowChangeTraceable: Boolean): SecurityWallFragment {
        this.allowChangeTraceable = allowChangeTraceable
        return this
    }

    /**
     * Sets the switch without firing its listener, so no confirmation dialog appears.
     */
    fun enableSecure(enabled: Boolean) {
        setSecureEnable(enabled)
        btnSecureWall.setCheckedImmediatelyNoEvent(enabled)
    }

    @SuppressLint("CheckResult")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to the lifecycle; each ReadRangeSync posted while the fragment is alive replaces
        // readRangeSync and refreshes its label.
        RxBus.asObservable()
            .filter { it is ReadRangeSync }
            .cast(ReadRangeSync::class.java).bindToLifecycle(this)
            .subscribe { readableRangeResult(it) }

        // Locked by default; only the branch for a file without a wall unlocks it.
        btnSecureWall.isEnabled = false
        spaceFile?.securityWall?.let { securityWall ->
            readRangeSync = spaceFile?.securityWall?.readableRange
            btnSecureWall.setCheckedImmediately(true)
            btnSecureWall.isEnabled = false
            setSecureEnable(true)
            // A null or empty user list counts as not set.
            updateReadRangeText(readRangeSync?.userList?.isNotEmpty() == true)
            // This first shows the unset state; a stored deadline then replaces it through
            // setMTimeStamp.
            updateExpireTimeText()
            etPassword.setText(securityWall.password)
            spaceFile?.securityWall?.let {
                // A deadline of 1000 ms or less is treated as no expiry, which covers the 0 that
                // getSecurityWallModel writes when none is chosen.
                if (it.deadline > 1000L) {
                    setMTimeStamp(Date(it.deadline))
                }
            }
            // The switches mean "restricted", so the stored permissions are inverted;
            // isFavoriteable true leaves btnFavorite unchecked.
            btnFavorite.setCheckedImmediately(!securityWall.isFavoriteable)
            btnForward.setCheckedImmediately(!securityWall.isForwardable)
        } ?: run {
            btnSecureWall.apply {
                isEnabled = true
                // The listener is only attached for a new wall, so an existing wall can't be
                // switched off from this screen.
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        // The dialog can't be dismissed without a choice. "Yes" applies the wall,
                        // and "Cancel" turns the switch back off without firing this listener
                        // again.
                        AlertDialog.Builder(this@SecurityWallFragment.context!!).apply {
                            setTitle(SecurityWallReplace.replace("确认开启保密墙?"))
                            setMessage(SecurityWallReplace.replace("保密墙开启后将无法关闭"))
                            setPositiveButton("是") { _, _ ->
                                setSecureEnable(isChecked)
                            }
                            setNegativeButton("取消") { _, _ ->
                                btnSecureWall.setCheckedImmediatelyNoEvent(false)
                            }
                            setCancelable(false)
                        }.create().show()
                    } else {
                        setSecureEnable(isChecked)
                    }
                }
            }
        }


        // The llMonitor row is hidden in both branches; only the explanation row and dividers
        // depend on isMonitorVisible.
        if (isMonitorVisible) {
            llMonitor.visibility = View.GONE
            whatIsMonitor.visibility = View.VISIBLE
            monitorDivider.visibility = View.VISIBLE
            whatIsMonitorDivider.visibility = View.VISIBLE
            val fileId = spaceFile?.netdiskID
            // A file with no netdisk ID has no server monitor state, so traceable starts off and
            // can be changed.
            if (fileId.isNullOrEmpty()) {
                btnTraceable.setCheckedImmediatelyNoEvent(false)
                btnTraceable.isEnabled = true
            } else {
                netDiskApi
                    .getOperationMonitor(spaceFile?.netdiskID ?: "")
                    .asyncIO()
                    .bindToLifecycleSafely(this)
                    .subscribe(
                        {
                            // Once the server reports tracing is on, the switch stays checked and
                            // locked.
                            btnTraceable.setCheckedImmediatelyNoEvent(it.traceable)
                            btnTraceable.isEnabled = !it.traceable
                        },
                        {
                            // On failure only a log entry is written, and the switch keeps its
                            // state from above.
                            Log.e(TAG, it.localizedMessage)
                        }
                    )
            }

            btnTraceable.setOnCheckedChangeListener { _, isChecked ->
                if (!isChecked)
                    // Turning traceable off also turns the wall switch off.
                    btnSecureWall.setCheckedImmediately(false)

                if (isChecked) {
                    // "Cancel" turns the switch back off without firing this listener again; "Yes"
                    // leaves it on.
                    AlertDialog.Builder(context!!).apply {
                        setTitle("确认开启操作监控?")
                        setMessage("操作监控开启后将无法关闭")
                        setPositiveButton("是") { _, _ ->

                        }
                        setNegativeButton("取消") { _, _ ->
                            btnTraceable.setCheckedImmediatelyNoEvent(false)
                        }
                        setCancelable(false)
                    }.create().show()
                }
            }
            RxView.clicks(ivWhatIsOperateMonitor).compose(bindToLifecycle()).subscribe {
                showOperateMonitorTipDialog(context!!)
            }
        } else {
            llMonitor.visibility = View.GONE
            whatIsMonitor.visibility = View.GONE
            monitorDivider.visibility = View.GONE
            whatIsMonitorDivider.visibility = View.GONE
        }
        // Copies the password only when it has exactly six characters, at most once every two
        // seconds.
        RxView.clicks(passwordItem)
            .compose(bindToLifecycle())
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe {
                val pwd = etPassword.text.toString()
                if (pwd.length == 6)
                    context!!.copyToClipboard(pwd)
            }
        etPassword.requestFocus()
        etPassword.setOnClickListener {
            if (!isPasswordCreated) {
                // Builds a six-character random string off the main thread and sets it on the main
                // thread. Errors are ignored, which leaves isPasswordCreated false so a later
                // click tries again.
                Observable.just(Utils.getRandomChar(6))
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        etPassword.setText(it)
                        isPasswordCreated = true
                    }, {

                    })
            }
        }

        tvSecurityWallTitle.text = SecurityWallReplace.replace("保密墙")
        RxView.clicks(ivWhatIsSecurityWall).compose(bindToLifecycle()).subscribe {
            showSecurityWallTipDialog(context!!)
        }
        RxView.clicks(btnFileExpiring).compose(bindToLifecycle()).throttleFirst(2, TimeUnit.SECONDS).subscribe {
            setTime()
        }
        // Clicks are throttled to one every two seconds so the picker isn't opened twice.
        RxView.clicks(readRange).compose(bindToLifecycle()).throttleFirst(2, TimeUnit.SECONDS).subscribe {
            val intent = Intent(activity, ReadRangeActivity::class.java)
            // Passes the current selection, or an empty list when there is none, so the picker
            // opens with it preselected.
            intent.putStringArrayListExtra("ARG_SELECTED_LIST", readRangeSync?.userList
                ?: arrayListOf())
            readRangeSync?.let {
                intent.putExtra("ARG_SYNC", it as Parcelable)
            }

            // 4660 is the request code for this launch.
            startActivityForResult(intent, 4660)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fc_fragment_secure_config, container, false)
    }


    /**
     * Returns null while the wall switch is off. isSharable is always false, the deadline is 0
     * when no expiry is chosen, and the readable range may be null.
     */
    fun getSecurityWallModel(): SecurityWall? {
        return if (btnSecureWall.isChecked) {
            val isForwardable = !btnForward.isChecked
            val isFavoriteable = !btnFavorite.isChecked
            val password = etPassword.text.toString()
            val deadline = mTimeStamp?.time ?: 0L
            SecurityWall(
                isForwardable = isForwardable,
                isSharable = false,
                isFavoriteable = isFavoriteable,
                password = password,
                deadline = deadline,
                readableRange = readRangeSync
            )
        } else {
            null
        }
    }

    /**
     * Replaces the stored range with the event's and updates the label; a null or empty user list
     * is shown as not set.
     */
    fun readableRangeResult(bus: ReadRangeSync) {
        readRangeSync = bus
        updateReadRangeText(bus.userList?.isNotEmpty() == true)
    }

    companion object {
        private const val TAG = "SecurityWallFragment"
    }

    /**
     * Reads the switch's current state, whether it came from the server, setSecureEnable or the
     * user.
     */
    fun isTraceable(): Boolean {
        return btnTraceable.isChecked
    }
}

/*
 * Lists the account's devices for the current session and logs out the selected ones. fetchDevice
 * fills two LiveData values. thisDevice gets the entry whose id matches the session's own crypto
 * device, and it fills the header. devices gets the other entries whose display name parses as
 * FCDeviceInfo, in ascending login-time order, and feeds the adapter. Row checkboxes add and
 * remove entries in selectDevice, which enables the logout button. Pressing that button runs one
 * deleteDevice call per selected entry and refetches once all succeed. Each fetch clears the
 * selection and disables the button.
 */
package com.syvonix.finochat.mine.view

import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.model.account.FCDeviceInfo
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.google.gson.Gson
import io.reactivex.Completable
import kotlinx.android.synthetic.main.activity_device_manage.*
import kotlinx.android.synthetic.main.item_device.view.*
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.pid.DeleteDeviceAuth
import org.gallarel.androidsdk.rest.model.pid.DeleteDeviceParams
import org.gallarel.androidsdk.rest.model.sync.DeviceInfo
import org.gallarel.androidsdk.rest.model.sync.DevicesListResponse

class DeviceManageActivity : BaseActivity() {
    companion object {
        private const val TAG = "DeviceManageActivity"
    }

    private val devices = MutableLiveData<List<DeviceInfo>>()

    private val thisDevice = MutableLiveData<DeviceInfo>()

    /**
     * Survives view recycling: each bind restores its checkbox from membership here, matching
     * entries by DeviceInfo equality.
     */
    private val selectDevice = LinkedHashSet<DeviceInfo>()

    // The display name carries the device description as JSON; null when it can't be parsed.
    private fun DeviceInfo.getFcDeviceInfo(): FCDeviceInfo? = try {
        gson.fromJson(this.display_name ?: "", FCDeviceInfo::class.java)
    } catch (ex: Exception) {
        null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_manage)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.device_manage)

        thisDevice.observe {
            val deviceInfo = it.getFcDeviceInfo()
            if (deviceInfo?.system != null) {
                // Case-insensitive system match picks the phone icon for Android or iOS and the PC
                // icon for anything else.
                iv_icon.setImageResource(if (deviceInfo.system.equals("Android", true) || deviceInfo.system.equals("ios", true)) R.drawable.set_mark_phone else R.drawable.set_mark_pc)
                device_name.text = "${deviceInfo.system} (${deviceInfo.deviceName})"
                device_info.text = "${getString(R.string.device_login_time)}${DateFormat.format("yyyy/MM/dd HH:mm", deviceInfo.loginTime)}"
            } else if (!it.display_name.isNullOrBlank()) {
                // Fallback for a display name that is JSON without a "system" field: it expects
                // "system", "systemVersion" and "loginTime", with loginTime as a millisecond count
                // in a decimal string. A display name that can't be read this way shows the device id.
                try {
                    val mapDeviceInfo = Gson().fromJson(it.display_name, HashMap<String, String>().javaClass)
                    iv_icon.setImageResource(if (mapDeviceInfo["system"].equals("Android", true) || mapDeviceInfo["system"].equals("ios", true)) R.drawable.set_mark_phone else R.drawable.set_mark_pc)
                    device_name.text = "${mapDeviceInfo["system"]} (${mapDeviceInfo["systemVersion"]})"
                    device_info.text = "${getString(R.string.device_login_time)}${DateFormat.format("yyyy/MM/dd HH:mm", mapDeviceInfo["loginTime"]!!.toLong())}"
                } catch (ex: Exception) {
                    device_name.text = it.device_id
                    device_info.text = getString(R.string.current_device)
                }
            } else {
                device_name.text = it.device_id
                device_info.text = getString(R.string.current_device)
            }
        }

        rv_device_list.let {
            it.addItemDecoration(it.context.dividerItemDecoration())

            it.adapter = BaseListAdapter<DeviceInfo>(DiffItemCallback()).apply { item(R.layout.item_device, { data, _ ->
                val deviceInfo = data.getFcDeviceInfo()
                // The old listener is removed first, so restoring isChecked on a recycled row
                // cannot add or remove the previous item's entry.
                itemView.cb_select.setOnCheckedChangeListener(null)
                itemView.cb_select.isChecked = selectDevice.contains(data)
                itemView.cb_select.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) selectDevice.add(data) else selectDevice.remove(data)
                    // Enabled only while at least one device is selected.
                    bt_logout.isEnabled = selectDevice.isNotEmpty()
                }
                // The fetch filter keeps every entry that parses, including ones whose system is
                // null; those show the device id with the bare label.
                if (deviceInfo?.system != null) {
                    itemView.device_name.text = "${deviceInfo.system} (${deviceInfo.deviceName})"
                    itemView.device_info.text = "${getString(R.string.login_time)}${DateFormat.format("yyyy/MM/dd HH:mm", deviceInfo.loginTime)}"
                } else {
                    itemView.device_name.text = data.device_id
                    itemView.device_info.text = getString(R.string.login_time)
                }
                itemView.setOnClickListener {
                    // Routes the row click through the checkbox listener, so the selection and
                    // button state change in one place.
                    itemView.cb_select.isChecked = !itemView.cb_select.isChecked
                }
            }) }.apply {
                // Each list posted to devices is diffed against the shown one by the adapter.
                devices.observe(this::submitList)
            }
        }

        bt_logout.setOnClickListener {
            // There is one Completable per selected device. merge runs them together and completes
            // only after all complete. On the first failure it logs the error, with no refetch or
            // toast.
            selectDevice.map {
                deleteDevice(it.device_id)
            }.let {
                Completable.merge(it)
            }.doOnComplete {
                // Runs before the toast, and the refetch clears the selection once it arrives.
                fetchDevice()
            }.subscribe({
                Toast.makeText(this, getString(R.string.logout_succeeded), Toast.LENGTH_SHORT).show()
            }, {
                Log.e(TAG, "delete device", it)
            })
        }

        fetchDevice()
    }

    /**
     * Does nothing without a current session. Failures are only logged, so both LiveData values
     * keep their previous contents.
     */
    private fun fetchDevice() {
        val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()

        session?.getDevicesList(object : ApiCallback<DevicesListResponse> {
            override fun onSuccess(info: DevicesListResponse) {
                info.devices.find {
                    it.device_id == ServiceFactory.getInstance().sessionManager.getCurrentSession()?.crypto?.myDevice?.deviceId
                }?.also {
                    // If the own device is missing from the response, the header keeps its
                    // previous content.
                    thisDevice.setValue(it)
                }

                // Example: own device A, B with loginTime 200, C with an unparseable display name
                // and D with loginTime 100 give the list [D, B].
                devices.setValue(info.devices
                    .filter { it.device_id != ServiceFactory.getInstance().sessionManager.getCurrentSession()?.crypto?.myDevice?.deviceId }
                    .filter { it.getFcDeviceInfo() != null }
                    .sortedBy { it.getFcDeviceInfo()?.loginTime }
                )
                // The rows are replaced, so stale selected entries are dropped and cannot be
                // deleted again on the next press.
                selectDevice.clear()
                bt_logout.isEnabled = false
            }

            // Shared by the three failure callbacks. Matrix errors log their error text, while the
            // others log the exception.
            fun onError(s: String?, e: Exception?) {
                if (e != null)
                    Log.e(TAG, "getDevicesList,$s", e)
                else
                    Log.e(TAG, "getDevicesList,$s")
            }

            override fun onNetworkError(e: Exception) = onError(null, e)
            override fun onMatrixError(e: MatrixError) = onError(e.error, null)
            override fun onUnexpectedError(e: Exception) = onError(null, e)
        })

    }


    /**
     * Nothing is sent until subscription. The auth block carries only the user id. A Matrix error
     * becomes an Exception whose message is "errcode:message".
     */
    private fun deleteDevice(device_id: String): Completable {
        return Completable.create {
            val deleteDevicePamars = DeleteDeviceParams().apply {
                auth = DeleteDeviceAuth().apply {
                    // If there is no session, !! throws inside create, and RxJava delivers that as
                    // this Completable's error.
                    user = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
                }
            }
            ServiceFactory.getInstance().sessionManager.getCurrentSession()?.cryptoRestClient?.deleteDevice(device_id, deleteDevicePamars, object : ApiCallback<Void> {
                override fun onSuccess(info: Void?) = it.onComplete()
                override fun onMatrixError(e: MatrixError) = it.onError(Exception(e.errcode + ":" + e.message))
                override fun onNetworkError(e: Exception) = it.onError(e)
                override fun onUnexpectedError(e: Exception) = it.onError(e)
            })
        }
    }

}

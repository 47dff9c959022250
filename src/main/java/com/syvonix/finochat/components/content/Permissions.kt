package com.syvonix.finochat.components.content

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun Context.isPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Runs onSuccess at once when every permission is granted; otherwise asks for the missing ones and
 * runs onSuccess once they are all granted, onDenied when one is refused, and onNeverAskAgain too
 * when the refusal was final ("don't ask again"). Only a FragmentActivity hears the answer; any
 * other activity just asks.
 */
fun Activity.checkPermissions(
    permissions: Array<String>,
    onSuccess: () -> Unit = {},
    onDenied: (() -> Unit)? = null,
    onNeverAskAgain: (() -> Unit)? = null
) {
    val missing = permissions.filter { !isPermissionGranted(it) }
    if (missing.isEmpty()) {
        onSuccess()
        return
    }
    if (this is FragmentActivity) {
        val fragment = PermissionFragment()
        fragment.permissions = missing.toTypedArray()
        fragment.onSuccess = onSuccess
        fragment.onDenied = onDenied
        fragment.onNeverAskAgain = onNeverAskAgain
        supportFragmentManager.beginTransaction().add(fragment, PermissionFragment.TAG).commitAllowingStateLoss()
    } else {
        ActivityCompat.requestPermissions(this, missing.toTypedArray(), PermissionFragment.REQUEST_CODE)
    }
}

/**
 * A fragment without view that asks for the permissions and removes itself once answered.
 */
class PermissionFragment : Fragment() {
    var permissions: Array<String> = emptyArray()
    var onSuccess: () -> Unit = {}
    var onDenied: (() -> Unit)? = null
    var onNeverAskAgain: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (permissions.isEmpty()) {
            // Recreated by the system after a configuration change: the callbacks are gone
            removeSelf()
        } else {
            requestPermissions(permissions, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE) {
            return
        }
        removeSelf()
        val denied = permissions.filterIndexed { index, _ ->
            grantResults.getOrNull(index) != PackageManager.PERMISSION_GRANTED
        }
        if (grantResults.isNotEmpty() && denied.isEmpty()) {
            onSuccess()
        } else {
            onDenied?.invoke()
            if (denied.any { !shouldShowRequestPermissionRationale(it) }) {
                onNeverAskAgain?.invoke()
            }
        }
    }

    private fun removeSelf() {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        const val TAG = "PermissionFragment"
        const val REQUEST_CODE = 0x5EC
    }
}

/*
 * Receives the result of changing a room's tag and keeps the favourite switch in line with it. On
 * success the switch is set to whether newTag is m.favourite. On any failure the error text is
 * shown in a toast and the switch is set to the opposite value. Both paths switch to the main
 * thread and are bound to the activity's lifecycle, so neither runs after that lifecycle ends.
 */
package com.syvonix.finochatmessage.detail.view

import android.text.TextUtils
import android.widget.Toast

import com.syvonix.finochat.components.widget.TextSwitchView
import com.syvonix.finochatmessage.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError

class RoomTagCallback(private val activity: RoomDetailActivity, private val newTag: String?) : ApiCallback<Void> {

	/**
	 * An empty message is filtered out, so in that case neither the toast nor the switch rollback
	 * happens.
	 */
	private fun onReplaceFails(errorMessage: String) {
		Observable.just(errorMessage)
				.compose(activity.bindToLifecycle<String>())
				.filter { s -> !TextUtils.isEmpty(s) }
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { s ->
					Toast.makeText(activity, s, Toast.LENGTH_LONG).show()
					val isFavourite = "m.favourite" == newTag
					activity.findViewById<TextSwitchView>(R.id.room_favourite_button).switchButton.setCheckedNoEvent(!isFavourite)
				}
	}

	override fun onMatrixError(e: MatrixError) {
		onReplaceFails(e.localizedMessage)
	}

	override fun onNetworkError(e: Exception) {
		// Falls back to toString when there is no localized message, so the failure is still shown
		// and the switch is still rolled back.
		onReplaceFails(e.localizedMessage ?: e.toString())
	}

	override fun onUnexpectedError(e: Exception) {
		onReplaceFails(e.localizedMessage ?: e.toString())
	}

	override fun onSuccess(v: Void?) {
		Observable.just(0)
				.compose(activity.bindToLifecycle<Int>())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe {
					val isFavourite = "m.favourite" == newTag
					activity.findViewById<TextSwitchView>(R.id.room_favourite_button).switchButton.setCheckedNoEvent(isFavourite)
				}
	}
}

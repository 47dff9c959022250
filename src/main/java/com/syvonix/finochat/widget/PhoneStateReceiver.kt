package com.syvonix.finochat.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log

class PhoneStateReceiver constructor(private val onPhoneStateChanged: (Int, String) -> Unit) : BroadcastReceiver() {

  private var telephony: TelephonyManager? = null

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == PHONE_STATE_ACTION) {
      // The TelephonyManager is looked up on the first matching broadcast and reused afterwards.
      if (telephony == null) {
        telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
      }
      // The state comes from TelephonyManager, not from the intent. If the service is unavailable,
      // this is null, no branch matches and the callback is not called.
      val callState = telephony?.callState
      when {
        callState == TelephonyManager.CALL_STATE_RINGING -> {
          // 电话来啦
          val incomingNumber = intent.getStringExtra(INCOMING_NUMBER_ACTION)
          Log.i(LOG_TAG, "incoming phone call : $incomingNumber")
          // Only the ringing state passes a number. The other states pass an empty string.
          onPhoneStateChanged(TelephonyManager.CALL_STATE_RINGING, incomingNumber ?: "")
        }
        callState == TelephonyManager.CALL_STATE_OFFHOOK -> {
          // 通话中
          onPhoneStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "")
        }
        callState == TelephonyManager.CALL_STATE_IDLE -> {
          // 空闲
          onPhoneStateChanged(TelephonyManager.CALL_STATE_IDLE, "")
        }
      }


    }
  }

  companion object {
    private const val LOG_TAG = "PhoneStateReceiver"
    private const val PHONE_STATE_ACTION = "android.intent.action.PHONE_STATE"
    private const val INCOMING_NUMBER_ACTION = "incoming_number"
  }

}

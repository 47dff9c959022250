/*
 * On a broadcast, refreshes the current session's token through TokenManager and reports the
 * outcome on the main thread. It stops early when there is no session, no home server config or no
 * user id, and a 401 from the refresh call itself opens the token-invalid dialog.
 */
package com.syvonix.finochat.rest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

import io.reactivex.android.schedulers.AndroidSchedulers

class RefreshTokenBroadcastReceiver: BroadcastReceiver() {
    companion object{
        private const val TAG = "RefreshTokenBroadcastReceiver"
        const val ACTION = "com.syvonix.refreshtokenaction"
    }
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG,"begin refresh work")
        val sessionManager = ServiceFactory.getInstance().sessionManager
        val session = sessionManager.getCurrentSession() ?: return
        val hsConfig = session.homeServerConfig ?: return

        val userid = hsConfig.credentials.userId
        // True when userid is null (null != false) or empty, so only a non-empty id goes on to the
        // refresh.
        if(userid?.isEmpty() != false) {
            return
        }

        // onReceive returns before this finishes; the result is delivered later on the main thread
        // by the subscription.
        TokenManager.refreshToken(hsConfig)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if(it.isSuccessful){
                        Log.d(TAG, "refresh success")
                    }else if(it.code() ==401){
                        Log.e(TAG, "refresh token expired")
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { TokenManager.showTokenInvalidDialog(true,"") }
                    }else{
                        Log.e(TAG, "refresh token failed, ${it.code()}")
                    }
                },{
                    Log.e(TAG, "refresh token failed", it)
                })


    }
}

/*
 * An OkHttp interceptor that, when a response comes back 401 for a logged-in user, refreshes the
 * token synchronously and sends the same request once more. Any other outcome, including a refresh
 * that fails or throws, hands the first 401 response back to the caller.
 */
package com.syvonix.finochat.rest

import android.os.Handler
import android.os.Looper

import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

import okhttp3.Interceptor
import okhttp3.Response

class RefreshTokenInterceptor: Interceptor {
    companion object{
        private const val TAG = "RefreshTokenInterceptor"
    }
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        //原始response
        val response = chain.proceed(request)
        if(response.code()==401){
            Log.d(TAG,"token expired, refresh")
            //refresh token
            val sessionManager = ServiceFactory.getInstance().sessionManager
            val session = sessionManager.getCurrentSession()                ?: return response //已注销
            val hsConfig = session.homeServerConfig                         ?: return response

            val userid = hsConfig.credentials.userId
            if(userid?.isEmpty() != false) {
                return response
            }
            
            try{
                // Blocks this network thread until the refresh Observable emits; an error from it
                // surfaces as an exception that the catch below logs.
                val refres = TokenManager.refreshToken(hsConfig).blockingFirst()

                if(refres.isSuccessful){
                    Log.d(TAG, "refresh success")
                    //replay
                    response.close()
                    return chain.proceed(request)
                }else if(refres.code() ==401){
                    Log.e(TAG, "refresh token expired")
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { TokenManager.showTokenInvalidDialog(true,"") }
                }else{
                    Log.e(TAG, "refresh token failed,${refres.code()}")
                }
            }catch (t: Exception){
                Log.e(TAG, "refresh error", t)
            }
        }
        
        // Reached unchanged for non-401 codes and for every refresh path that did not succeed.
        return response
    }
}

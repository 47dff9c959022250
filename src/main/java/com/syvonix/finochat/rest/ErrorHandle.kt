/*
 * Reads the JSON error body of a failed Retrofit Response or HttpException into a typed object
 * with the shared Gson instance, and passes a Throwable on to a handler only when it is an
 * HttpException.
 */
package com.syvonix.finochat.rest

import com.syvonix.finochat.components.utils.gson.getGson
import com.syvonix.finochat.model.CommonRsp
import retrofit2.HttpException
import retrofit2.Response

inline fun <reified T : Any> Response<*>.error(): T {
    return getGson().fromJson(errorBody()?.charStream(), T::class.java)
}

fun Response<*>.commonError(): CommonRsp {
    return getGson().fromJson(errorBody()?.charStream(), CommonRsp::class.java)
}

fun onHttpError(e: Throwable, block: (HttpException) -> Unit) {
    e.let {
        if(it is HttpException) block(it)
    }
}

inline fun <reified T : Any> HttpException.error(): T {
    return getGson().fromJson(response()!!.errorBody()?.charStream(), T::class.java)
}

fun HttpException.commonError(): CommonRsp {
    return getGson().fromJson(response()!!.errorBody()?.charStream(), CommonRsp::class.java)
}

/**
 * Any other Throwable, such as a network IOException, yields null instead of a parsed body.
 */
inline fun <reified T : Any> parseError(e:Throwable): T?{
    if(e is HttpException){
        return e.error()
    }
    return null
}

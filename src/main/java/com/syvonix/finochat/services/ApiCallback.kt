/*
 * A callback that receives either a result in success or a Throwable in error.
 */
package com.syvonix.finochat.services

interface ApiCallback<T> {

    fun success(data: T)

    fun error(e: Throwable)
}

/*
 * Holds shared numeric error codes as compile-time constants.
 */
package com.syvonix.finchat

object JsApiError {

    /**
     * 参数错误
     */
    const val PARAM_ERROR = 100
}

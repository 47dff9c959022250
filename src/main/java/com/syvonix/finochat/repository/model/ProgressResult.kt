/*
 * Carries a progress value and optional result data, where non-null data marks the result as
 * complete.
 */
package com.syvonix.finochat.repository.model

data class ProgressResult<out T>(
        val progress: Int = 0,
        val data: T? = null
) {

    val isComplete = data != null

    inline fun handleResult(block: (T) -> Unit) {
        if (isComplete) {
            // isComplete already required data to be non-null, so this assertion cannot throw.
            block(data!!)
        }
    }

    inline fun showProgress(block: (Boolean, Int) -> Unit) {
        if (isComplete) {
            //完成
            block(false, progress)
        } else {
            //进度中
            block(true, progress)
        }
    }
}

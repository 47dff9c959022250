/*
 * A clickable bar that offers the original image and shows the state of its download. The host
 * calls init once with the file size and a Callback, then drives the view through updateStatus and
 * updateProgress. The stored status decides only whether a click on the bar asks the host to start
 * a download. Cancel clicks are forwarded regardless of status.
 */
package com.syvonix.finochat.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.sdkcommon.R

import com.jakewharton.rxbinding2.view.RxView

import java.util.concurrent.TimeUnit

class ViewOriginalImageView : FrameLayout {

    companion object {

        /**
         * Values for updateStatus. A click on the bar starts a download only in DEFAULT, CANCELED
         * or FAILURE.
         */
        const val STATUS_DEFAULT = 0

        const val STATUS_DOWNLOADING = 1

        const val STATUS_CANCELED = 2

        const val STATUS_SUCCESS = 3

        const val STATUS_FAILURE = 4

    }

    /**
     * Shown in the label for DEFAULT and CANCELED. It stays 0 until init is called.
     */
    private var fileSize: Long = 0

    private var status = STATUS_DEFAULT

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.fc_view_view_original_image, this)
    }

    @SuppressLint("CheckResult")
    fun init(fileSize: Long, callback: Callback) {
        this.fileSize = fileSize
        // throttleFirst lets only the first click in each second through, so a fast double tap
        // sends one request.
        RxView.clicks(this)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe {
                    // Clicks while DOWNLOADING or after SUCCESS are ignored.
                    if (status == STATUS_DEFAULT
                            || status == STATUS_CANCELED
                            || status == STATUS_FAILURE) {
                        callback.onStartToDownload()
                    }
                }
        // The cancel icon is visible only while downloading, so in practice it only fires then.
        RxView.clicks(findViewById<ImageView>(R.id.ivCancelViewOriginalImage))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe {
                    callback.onCancelDownloading()
                }
        // Resets the view to the size label with the cancel icon hidden.
        updateStatus(STATUS_DEFAULT)
    }

    fun updateProgress(progress: Int) {
        val tvViewOriginalImage = findViewById<TextView>(R.id.tvViewOriginalImage)
        // The number and the percent sign are passed as separate arguments, for example 42 gives
        // "42" and "%". The status is left unchanged.
        tvViewOriginalImage.text = context.getString(R.string.fc_view_original_image_progress, "$progress", "%")
    }

    fun updateStatus(status: Int) {
        this.status = status
        when(status) {
            STATUS_DEFAULT, STATUS_CANCELED -> {
                findViewById<TextView>(R.id.tvViewOriginalImage).text = context.getString(R.string.fc_view_original_image, formatFileSize(fileSize))
                findViewById<ImageView>(R.id.ivCancelViewOriginalImage).visibility = View.GONE
            }
            STATUS_DOWNLOADING -> {
                // The label is left as it was until updateProgress rewrites it.
                findViewById<ImageView>(R.id.ivCancelViewOriginalImage).visibility = View.VISIBLE
            }
            STATUS_SUCCESS -> {
                findViewById<TextView>(R.id.tvViewOriginalImage).text = context.getString(R.string.fc_view_original_image_success)
                findViewById<ImageView>(R.id.ivCancelViewOriginalImage).visibility = View.GONE
            }
            STATUS_FAILURE -> {
                findViewById<TextView>(R.id.tvViewOriginalImage).text = context.getString(R.string.fc_view_original_image_failure)
                findViewById<ImageView>(R.id.ivCancelViewOriginalImage).visibility = View.GONE
            }
        }
    }

    interface Callback {

        fun onStartToDownload()

        fun onCancelDownloading()

    }

}

/*
 * Shows and updates the progress of a media download or upload inside a chat message row, using
 * the media cache's transfer ids, stats and listeners. showDownload and showUpload store the
 * current transfer id in the progress layout's tag, register a cache listener, and draw the
 * current stats right away through refreshDownloadViews or refreshUploadViews. Every listener
 * callback first compares its id with that tag, so a row reused for another message ignores events
 * from its old transfer. The companion object turns byte counts and remaining seconds into the
 * text shown next to the bar.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochatmessage.R
import com.google.gson.JsonElement
import java.util.Locale
import org.gallarel.androidsdk.listeners.IMXMediaDownloadListener
import org.gallarel.androidsdk.listeners.IMXMediaUploadListener
import org.gallarel.androidsdk.listeners.MXMediaDownloadListener
import org.gallarel.androidsdk.listeners.MXMediaUploadListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.util.JsonUtils
import org.gallarel.androidsdk.util.Log

/**
 * Base holder for rows with a transfer progress bar; the suppression covers the deprecated
 * adapterPosition used when reporting cancel clicks.
 */
@Suppress("deprecation")
open class ProgressViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {
    protected var progressBar: ProgressBar? = null
    /**
     * Its tag holds the id of the transfer this row now tracks. It must be assigned before any
     * show or refresh call, because those dereference it with !! and throw otherwise.
     */
    protected var progressLayout: View? = null
    private var progressText: TextView? = null
    private var icCancel: ImageView? = null

    /**
     * True only when the cache can resolve a local file for this url and mime type.
     */
    protected fun isFileDownloaded(url: String?, mimeType: String?): Boolean {
        return mMediasCache.mediaCacheFile(url, mimeType) != null
    }

    /**
     * Null stats hide the progress area; otherwise the bar, the size and time text and the cancel
     * handler are all taken from the same stats snapshot.
     */
    protected open fun refreshDownloadViews(event: Event, stats: IMXMediaDownloadListener.DownloadStats?) {
        if (null != stats) {
            progressLayout!!.visibility = View.VISIBLE
            progressText?.text = formatDownloadStats(mContext, stats)
            Log.d(LOG_TAG, "refreshDownloadViews : $stats")
            progressBar?.progress = stats.mProgress
            // The click handler is replaced on each refresh, so a cancel always reports the event
            // and position from the latest refresh.
            icCancel?.setOnClickListener {
                //点击下载取消
                mMessageItemListener?.onEventAction(mAdapter, event, "", R.id.cancel_download, adapterPosition)
            }
        } else {
            progressLayout!!.visibility = View.GONE
        }
    }

    protected open fun refreshUploadViews(event: Event, stats: IMXMediaUploadListener.UploadStats?) {
        if (null != stats) {
            progressLayout!!.visibility = View.VISIBLE
            progressBar?.progress = stats.mProgress
            progressText?.text = formatUploadStats(mContext, stats)
            icCancel?.setOnClickListener {
                mMessageItemListener?.onEventAction(mAdapter, event, "", R.id.cancel_upload, adapterPosition)
            }
            Log.d(LOG_TAG, "refreshUploadViews : $stats")
        } else {
            progressLayout!!.visibility = View.GONE
        }
    }

    /**
     * 显示下载进度
     * @param url
     * @param event
     */
    protected fun showDownload(event: Event, url: String?) {
        var downloadId: String? = mMediasCache.downloadIdFromUrl(url)
        // A negative progress value is treated as having no active download, so the row hides its
        // progress area instead of listening.
        if (mMediasCache.getProgressValueForDownloadId(downloadId) < 0) {
            downloadId = null
        }
        // The tag is set even when it is null, so callbacks still pending for the row's previous
        // download no longer match it.
        progressLayout!!.tag = downloadId
        if (downloadId != null) {
            progressLayout!!.visibility = View.VISIBLE

            mMediasCache.addDownloadListener(downloadId, object : MXMediaDownloadListener() {

                override fun onDownloadError(downloadId: String?, e: JsonElement?) {
                    // Without this id check, a download for a message that has scrolled away could
                    // hide or update this row.
                    val currentDownloadID = progressLayout!!.tag as String?
                    if (TextUtils.equals(downloadId, currentDownloadID)) {
                        var matrixError: MatrixError? = null
                        // A conversion failure is only logged; matrixError then stays null and the
                        // raw JSON path below is used.
                        try {
                            matrixError = JsonUtils.toMatrixError(e)
                        } catch (exception: Exception) {
                            Log.e(LOG_TAG, "Cannot cast to Matrix error " + exception.localizedMessage)
                        }
                        progressLayout!!.visibility = View.GONE

                        // A supported server error shows its localized message, any other non-null
                        // payload shows as raw JSON text, and a null payload shows nothing.
                        if (matrixError != null && matrixError.isSupportedErrorCode) {
                            Toast.makeText(mContext, matrixError.localizedMessage, Toast.LENGTH_LONG).show()
                        } else if (e != null) {
                            Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onDownloadProgress(downloadId: String?, stats: IMXMediaDownloadListener.DownloadStats?) {
                    val currentDownloadID = progressLayout!!.tag as String?
                    if (TextUtils.equals(downloadId, currentDownloadID)) {
                        refreshDownloadViews(event, stats)
                    }
                }

                override fun onDownloadCancel(downloadId: String?) {
                    val currentDownloadID = progressLayout!!.tag as String?
                    if (TextUtils.equals(downloadId, currentDownloadID)) {
                        progressLayout!!.visibility = View.GONE
                    }
                }

                override fun onDownloadComplete(downloadId: String?) {
                    val currentDownloadID = progressLayout!!.tag as String?
                    if (TextUtils.equals(downloadId, currentDownloadID)) {
                        progressLayout!!.visibility = View.GONE
                    }
                }
            })

            // Draws the stats already known, so the row does not wait for the next progress
            // callback.
            refreshDownloadViews(event, mMediasCache.getStatsForDownloadId(downloadId))
        } else {
            progressLayout!!.visibility = View.GONE
        }
    }

    /**
     * 展示上传文件，一般是图片或视频
     * @param event
     * @param uploadId 文件素材的id
     */
    protected fun showUpload(event: Event, uploadId: String?) {
        progressLayout!!.tag = uploadId

        // A message that is no longer sending is reported as failed, with the undeliverable flag
        // deciding the failure state.
        if (!event.isSending) {  //上传文件失败
            progressLayout!!.visibility = View.GONE
            showUploadFailure(event, event.isUndeliverable)
        }

        val stats = mMediasCache.getStatsForUploadId(uploadId)

        // A listener is added only when the cache already has stats for this upload id.
        if (null != stats) {
            mMediasCache.addUploadListener(uploadId, object : MXMediaUploadListener() {
                // Shared by error and cancel: shows the server message only if it is non-empty,
                // marks the upload failed and hides the progress area.
                private fun onUploadStop(uploadErrorMessage: String?) {
                    if (!TextUtils.isEmpty(uploadErrorMessage)) {
                        Toast.makeText(mContext, uploadErrorMessage, Toast.LENGTH_SHORT).show()
                    }
                    showUploadFailure(event, true)
                    progressLayout!!.visibility = View.GONE
                }

                override fun onUploadError(uploadId: String?, serverReponseCode: Int, serverErrorMessage: String?) {
                    val currentUploadID = progressLayout!!.tag as String?
                    if (TextUtils.equals(currentUploadID, uploadId)) {
                        onUploadStop(serverErrorMessage)
                    }
                }

                override fun onUploadComplete(uploadId: String?, contentUri: String?) {
                    val currentUploadID = progressLayout!!.tag as String?
                    if (TextUtils.equals(currentUploadID, uploadId)) {
                        progressLayout!!.visibility = View.GONE
                    }
                }

                override fun onUploadProgress(uploadId: String?, stats: IMXMediaUploadListener.UploadStats?) {
                    val currentUploadID = progressLayout!!.tag as String?
                    if (TextUtils.equals(currentUploadID, uploadId)) {
                        refreshUploadViews(event, stats)
                    }
                }

                override fun onUploadCancel(uploadId: String?) {
                    val currentUploadID = progressLayout!!.tag as String?
                    if (TextUtils.equals(currentUploadID, uploadId)) {
                        // A cancel is passed with no message, so it is marked as failed without a
                        // toast.
                        onUploadStop(null)
                    }
                }
            })
        }

        showUploadFailure(event, false)
        // Hides the progress area when there are no stats and shows the current progress
        // otherwise.
        refreshUploadViews(event, stats)
    }

    protected fun showUploadFailure(event: Event, isFailed: Boolean) {
    }

    companion object {

        private var LOG_TAG = "ProgressViewHolder"

        private fun formatDownloadStats(context: Context, stats: IMXMediaDownloadListener.DownloadStats): String {
            return formatStats(context, stats.mDownloadedSize, stats.mFileSize, stats.mEstimatedRemainingTime)
        }

        private fun formatUploadStats(context: Context, stats: IMXMediaUploadListener.UploadStats): String {
            return formatStats(context, stats.mUploadedSize, stats.mFileSize, stats.mEstimatedRemainingTime)
        }


        /**
         * Builds "done / total" only when the total is positive, then adds the remaining time in
         * parentheses, or alone when there is no size part. For example, total 0 and 30 seconds
         * left gives "30 s", and both zero gives an empty string.
         */
        private fun formatStats(context: Context, size: Int, fileSize: Int, estimatedRemainingTime: Int): String {
            var stats = ""

            if (fileSize > 0) {
                stats += "" + formatFileSize(size.toLong())
                stats += " / " + formatFileSize(fileSize.toLong())
            }

            if (estimatedRemainingTime > 0) {
                stats += if (!TextUtils.isEmpty(stats)) " (" + vectorRemainingTimeToString(context, estimatedRemainingTime) + ")" else vectorRemainingTimeToString(context, estimatedRemainingTime)
            }

            return stats
        }

        /**
         * For example, 1 gives "< 1s", 45 gives "45 s", 125 gives "2m 5s" and 3725 gives
         * "1:02:05". formatStats only passes values above zero, so the empty-string branch is not
         * reached from here.
         */
        private fun vectorRemainingTimeToString(context: Context, remainingSeconds: Int): String {
            return when {
                remainingSeconds < 0 -> ""
                remainingSeconds <= 1 -> "< 1s"
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
                remainingSeconds < 60 -> String.format(Locale.ENGLISH, "%d s", remainingSeconds)
                remainingSeconds < 3600 -> String.format(Locale.ENGLISH, "%1\$dm %2\$ds", remainingSeconds / 60, remainingSeconds % 60)
                else -> DateUtils.formatElapsedTime(remainingSeconds.toLong())
            }
        }
    }

}

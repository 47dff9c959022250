/*
 * Handles long presses on the fragment's WebView. Only image hits get a two-item menu; any other
 * hit is left to default handling. Saving calls the fragment's saveFile on a plain background
 * thread. Sharing downloads the image as a Bitmap on the io scheduler, then builds a send intent
 * on the main thread. It uses a content URI from the fragment's getImageUri and shows a chooser.
 * Every failure path in sharing ends in the same short failure toast.
 */
package com.syvonix.finoapplet.view

import android.graphics.Bitmap
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.syvonix.finoapplet.R
import com.syvonix.finochat.utils.KtAppUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class WebAppsLongClickListener(private val fragment: WebAppsFragment) :
    View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        // The hit test describes what lies under the last touch; for image types its extra holds
        // the image source, read below as pic.
        val result = fragment.webView.hitTestResult
        // Only plain images and images inside links are handled; any other type falls through to
        // return false.
        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            AlertDialog.Builder(fragment.activity!!).also { builder ->
                builder.setItems(arrayOf(fragment.activity!!.getString(R.string.save_image), "分享图片")) { dialog, which ->
                    val pic = result.extra
                    // The index follows the items array: 0 is save, 1 is share.
                    when (which) {
                        // 保存
                        0 -> Thread { fragment.saveFile(pic!!) }.start()
                        1 -> {
                            // Fetching the network image happens on the io scheduler; the result
                            // is observed on the main thread so startActivity and toasts run
                            // there.
                            Observable.create<Bitmap> { emitter ->
                                val bitmap =
                                    KtAppUtils.netPicToBmp(pic!!)
                                // When netPicToBmp returns null, nothing is emitted and the stream
                                // just completes, so neither the share sheet nor a toast appears.
                                bitmap?.let { emitter.onNext(it) }
                                emitter.onComplete()
                            }.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe({ bitmap ->
                                    try {
                                        val intent = Intent(Intent.ACTION_SEND)
                                        intent.type = "image/*"
                                        // A missing activity throws here on purpose, which sends
                                        // control to the catch block instead of sharing a null
                                        // URI.
                                        val uri = bitmap?.let {
                                            fragment.activity?.let { ctx ->
                                                fragment.getImageUri(
                                                    ctx,
                                                    it
                                                )
                                            } ?: throw NullPointerException()
                                        }
                                        intent.putExtra(Intent.EXTRA_STREAM, uri)
                                        fragment.startActivity(Intent.createChooser(intent, "分享图片"))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        val toast = Toast.makeText(
                                            fragment.requireActivity(), "分享失败", Toast.LENGTH_SHORT
                                        )
                                        toast.show()
                                    }
                                }, { throwable ->
                                    (throwable as java.lang.Throwable).printStackTrace()
                                    // Errors raised while fetching the bitmap end in the same
                                    // failure toast as the catch block above.
                                    val toast = Toast.makeText(
                                        fragment.requireActivity(), "分享失败", Toast.LENGTH_SHORT
                                    )
                                    toast.show()
                                })
                        }
                        else -> {
                            // Only two items exist, so this branch covers any other index.
                            val toast =
                                Toast.makeText(fragment.requireActivity(), "分享失败", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            }.show()
            // Returning true consumes the long press for image hits, so the WebView shows no
            // default handling.
            return true
        }
        return false
    }

}

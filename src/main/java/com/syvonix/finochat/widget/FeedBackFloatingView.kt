/*
 * Shows a screenshot thumbnail in a floating window that is hidden after two seconds or opens the
 * feedback web page when tapped. show adds the content view and this view to the window manager
 * and starts the timer. hide cancels the timer, removes the window and detaches the content, so
 * the next show can attach it again.
 */
package com.syvonix.finochat.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

class FeedBackFloatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FloatingWindow(context, attrs, defStyleAttr) {

    private val mruImages = mutableListOf<String>()

    private val mImageView: ImageView
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private val mContentView: View = mInflater.inflate(R.layout.fc_view_floating_feedback_window, this, false)
    private var mDispose: Disposable? = null

    fun show(imagePath: String?) {
        imagePath ?: return
        mruImages.add(imagePath)

        Glide.with(context.applicationContext)
                .load(File(imagePath))
                .into(mImageView)

        setOnClickListener {
            val uri = ServiceFactory.getInstance().options.apiURLTrimmed + "/complaint/report/h5/#/feedback?withScreenShot=true"
            WebViewActivity.startFeedback(context, uri, imagePath)
            // 需要隐藏
            hide()
        }
        addView(mContentView)
        mWindowManager.addView(this, mWindowParams)

        // The hide runs on the main thread two seconds after showing; the stored disposable lets
        // hide cancel it.
        mDispose = io.reactivex.Observable.just(0)
                .delay(2L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    hide()
                }
    }

    fun hide() {
        mDispose?.dispose()
        mWindowManager.removeView(this)
        // Detaching the content lets the next show add it again without an already-has-parent
        // error.
        removeAllViews()
    }

    init {
        // Runs after mContentView is inflated, since property initializers and init blocks execute
        // in declaration order.
        mImageView = mContentView.findViewById(R.id.img)
    }
}

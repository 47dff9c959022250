/*
 * Shows a small popup previewing the newest image above the multimedia button, for sending it
 * quickly. Tapping the popup opens the image preview for result and closes the popup. Left alone,
 * the popup closes itself after a delay.
 */
package com.syvonix.finochatmessage.chat.ui

import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.PopupWindow

import com.syvonix.finochat.components.content.MediaItem
import com.syvonix.finochat.components.content.recentNoticedImages
import com.syvonix.finochat.repository.image.matisse.matissePreview
import com.syvonix.finochatmessage.R

import com.bumptech.glide.Glide

import java.io.File

import io.reactivex.functions.Consumer

import org.jetbrains.anko.dip

internal class QuickSendImageConsumer(private val listener: FuncChangeListener) : Consumer<MediaItem> {
    override fun accept(image: MediaItem) {
        // Recording the path first keeps MediaItemFilter from offering this same image again on
        // later panel switches.
        recentNoticedImages.add(image.data)

        val layout = listener.activity.layoutInflater.inflate(R.layout.layout_quick_send_image, null).apply {
            Glide.with(listener.activity).load(File(image.data)).into(findViewById<ImageView>(R.id.image))
        }
        val pop = PopupWindow(layout, listener.activity.dip(80), listener.activity.dip(120), true)
        pop.setBackgroundDrawable(ColorDrawable())
        layout.setOnClickListener {
            listener.activity.matissePreview(image.id, image.mimeType, image.size, RoomActivity.REQUEST_CODE_PREVIEW_IMAGE)
            pop.dismiss()
        }
        with(listener.activity.mKeyBoard.btnMultimedia) {
            // x lines the popup's right edge up with the button's: a 48px button and 160px popup
            // give x = -112. y lifts the popup above the button by its height plus 10dp.
            pop.showAsDropDown(this, -pop.width + width, -height - pop.height - listener.activity.dip(10))
        }
        // The popup dismisses itself after 20000 ms if the user ignores it.
        listener.activity.mKeyBoard.postDelayed(DismissPopupRunnable(pop), 20000L)
    }
}

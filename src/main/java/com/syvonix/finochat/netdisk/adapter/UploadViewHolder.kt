/*
 * Binds an upload row: an icon picked by the name's extension, the name, a progress bar and a
 * status icon. A full bind sets everything from the UploadFile, while the payload bind from
 * FilesAdapter's progress path moves only the bar.
 */
package com.syvonix.finochat.netdisk.adapter

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.finochat.components.text.getFileExt
import com.syvonix.finochat.model.space.UploadFile
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.utils.FileIcon
import org.jetbrains.anko.alert

class UploadViewHolder(
    adapter: FilesAdapter,
    itemView: View
): BaseViewHolder<UploadFile>(adapter, itemView) {
    val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
    val tvName: TextView = itemView.findViewById(R.id.tvName)
    val pb: ProgressBar = itemView.findViewById(R.id.pb)
    val ivStatus: ImageView = itemView.findViewById(R.id.ivStatus)

    override fun onBind(data: UploadFile, position: Int) {
        val ext = getFileExt(data.name)
        ivImage.setImageResource(FileIcon.getFileIcon(ext))
        tvName.text = data.name
        pb.progress = data.progress
        // Clears any listener left from a recycled row, so only failed rows respond to taps.
        ivStatus.setOnClickListener(null)
        // Status 4 and 5 get icons; any other status clears the icon so a recycled view shows
        // none.
        when (data.status) {
            // 上传失败
            4 -> {
                ivStatus.setImageResource(R.drawable.fc_ic_upload_error)
                // The dialog's buttons pass true to retry or false to delete to onReUploadFile;
                // neither does anything if no callback is set.
                ivStatus.setOnClickListener {
                    itemView.context.alert(R.string.reupload_file_prompt) {
                        positiveButton(R.string.upload) {
                            adapter.onReUploadFile?.invoke(data, true)
                        }
                        negativeButton(R.string.delete) {
                            adapter.onReUploadFile?.invoke(data, false)
                        }
                    }.show()
                }
            }
            // 上传完成
            5 -> {
                ivStatus.setImageResource(R.drawable.fc_ic_upload_finished)
            }
            else -> ivStatus.setImageDrawable(null)
        }
    }

    fun onBind(data: UploadFile, position: Int, payloads: MutableList<Any>) {
        // The last payload is the newest progress Int sent by onUploadProgressChange. Only the bar is
        // updated.
        pb.progress = payloads[payloads.size - 1] as Int
    }
}

/*
 * Shows a list of pending uploads. Each row has a group name, a network type label, a file icon,
 * the file name and a progress bar, and it switches to a failed layout when the file status is 4.
 * The owner assigns data to replace the whole list, calls onUploadProgressChange to send a new
 * progress value as a partial-bind payload, and calls delFile to remove one row. Tapping the
 * cancel or failed icon opens a confirmation dialog, and the chosen action is reported through
 * onFunctionItemClickListener with one of the ACTION constants.
 */
package com.syvonix.finochat.netdisk.shareddisk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.text.getFileExt
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.shareddisk.upload.ExtUploadFile
import com.syvonix.finochat.utils.FileIcon

import org.jetbrains.anko.alert

class UploadFileAdapter : RecyclerView.Adapter<UploadFileAdapter.UploadFIleViewHolder>() {
    /**
     * Receives the row's item and ACTION_DEL, ACTION_REUPLOAD or ACTION_CANCEL. When this is null,
     * the dialog buttons only close the dialog.
     */
    var onFunctionItemClickListener: ((ExtUploadFile, Int) -> Unit)? = null
    companion object {
        const val ACTION_DEL = 0x100
        const val ACTION_REUPLOAD = 0x101
        const val ACTION_CANCEL = 0x102
    }
    /**
     * Assigning a new list redraws every row. Changing the list in place sends no notification,
     * except through delFile.
     */
    var data: ArrayList<ExtUploadFile> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = data.size

    /**
     * Rows are matched by file id, and unknown ids are ignored. The progress value travels as a
     * payload, so only the bar is redrawn. A later full bind reads data.file.progress, which this
     * method leaves unchanged.
     */
    fun onUploadProgressChange(fileId: String, progress: Int) {
        val index = data.indexOfFirst { it.file.id == fileId }
        if (index == -1) return
        notifyItemChanged(index, progress)
    }

    /**
     * The row is found with equals, and remove drops that same first match. Its index is taken
     * before removal so the animation targets the right row. A file that is not in the list is
     * ignored.
     */
    fun delFile(file: ExtUploadFile) {
        val position = data.indexOf(file)
        if (position != -1) {
            data.remove(file)
            notifyItemRemoved(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UploadFIleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_shared_upload, parent, false)
        return UploadFIleViewHolder(view)
    }

    override fun onBindViewHolder(holder: UploadFIleViewHolder, position: Int) {
        holder.bind(data[position])
    }

    /**
     * An empty payload list means a full rebind. Otherwise the progress-only bind runs. Merged
     * notifyItemChanged calls can deliver several payloads at once.
     */
    override fun onBindViewHolder(holder: UploadFIleViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            holder.bind(data[position])
        } else {
            holder.bind(data[position], position, payloads)
        }
    }

    inner class UploadFIleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: ExtUploadFile, position: Int, payloads: MutableList<Any>) {
            // Only the latest payload is read, and it must be an Int.
            itemView.findViewById<ProgressBar>(R.id.pb_upload).progress = payloads.last() as Int
        }

        fun bind(data: ExtUploadFile) {
            // The group name comes from the extra map, and a missing value clears the text.
            itemView.findViewById<TextView>(R.id.tv_group).text = data.extra["groupName"] as CharSequence?
            (data.extra["netdiskType"] as String?)?.let {
                // "1" shows the inner label and "2" the outer label. Any other value leaves the
                // text unchanged.
                when (it) {
                    "1" -> itemView.findViewById<TextView>(R.id.tv_type).text =
                        itemView.context.getString(R.string.net_inner)
                    "2" -> itemView.findViewById<TextView>(R.id.tv_type).text =
                        itemView.context.getString(R.string.net_outer)
                }
            }
            itemView.findViewById<ImageView>(R.id.iv_icon).apply {
                setImageResource(FileIcon.getFileIcon(data.file.name.getFileExt()))
            }
            itemView.findViewById<TextView>(R.id.tv_name).text = data.file.name
            itemView.findViewById<ProgressBar>(R.id.pb_upload).apply {
                progress = data.file.progress
            }
            // The listeners are set again on every full bind, so each one captures the item
            // currently shown in this row.
            itemView.findViewById<ImageView>(R.id.iv_upload_cancel).setOnClickListener {
                itemView.context.alert(R.string.net_canel_upload_hint) {
                    positiveButton(R.string.confirm) {
                        onFunctionItemClickListener?.invoke(data, ACTION_CANCEL)
                    }
                    negativeButton(R.string.cancel) {}
                }.show()
            }
            itemView.findViewById<ImageView>(R.id.iv_upload_failed).setOnClickListener {
                itemView.context.alert(R.string.reupload_file_prompt) {
                    positiveButton(R.string.upload) {
                        onFunctionItemClickListener?.invoke(data, ACTION_REUPLOAD)
                    }
                    // In the failed dialog, the negative button deletes the upload instead of only
                    // closing the dialog.
                    negativeButton(R.string.delete) {
                        onFunctionItemClickListener?.invoke(data, ACTION_DEL)
                    }
                }.show()
            }
            // status 4 means the upload failed
            if (data.file.status != 4) {
                // Rows that have not failed show the cancel icon and the bar. Failed rows swap
                // these for the retry icon and the failure text.
                itemView.findViewById<ImageView>(R.id.iv_upload_cancel).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.iv_upload_failed).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_upload_failed).visibility = View.GONE
                itemView.findViewById<ProgressBar>(R.id.pb_upload).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.iv_upload_cancel).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.iv_upload_failed).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_upload_failed).visibility = View.VISIBLE
                itemView.findViewById<ProgressBar>(R.id.pb_upload).visibility = View.GONE
            }
        }
    }
}

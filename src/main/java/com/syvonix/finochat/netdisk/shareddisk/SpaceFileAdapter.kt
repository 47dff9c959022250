/*
 * RecyclerView adapter that lists shared-disk files as rows. The files list can be replaced,
 * appended to, prepended to or shrunk, and each change notifies the RecyclerView. Each row is
 * inflated once and filled in by bind. Images and videos get a thumbnail, and other files get a
 * type icon. Row taps and taps on the more button go to the listener, along with the item and its
 * position.
 */
package com.syvonix.finochat.netdisk.shareddisk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.text.spaceFileListTsToString
import com.syvonix.finochat.model.space.SharedDiskFile
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.rest.NetDiskApi
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.utils.FileIcon

import org.jetbrains.anko.dip
import org.jetbrains.anko.find

class SpaceFileAdapter(
    val sharedDiskPermission: Boolean
) : RecyclerView.Adapter<SpaceFileAdapter.SpaceFileViewHolder>() {

    /**
     * Stays null until setListener is called, and taps are ignored until then.
     */
    private var listener: OnItemClickListener? = null
    // Files of zero size are dropped when the list is replaced.
    var files: ArrayList<SharedDiskFile> = arrayListOf()
        set(value) {
            // The old list is cleared first, and then a new filtered ArrayList replaces it, so
            // later changes to the caller's list don't reach the adapter.
            field.clear()
            field = ArrayList(value.filter { it.size != 0L })
            notifyDataSetChanged()
        }

    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = files.size

    override fun onBindViewHolder(holder: SpaceFileViewHolder, position: Int) {
        holder.bind(files[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpaceFileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fc_item__public_space_file, parent, false)
        return SpaceFileViewHolder(view)
    }

    /**
     * Appends without the zero-size filter the setter applies, then redraws the whole list.
     */
    fun add(files: List<SharedDiskFile>) {
        this.files.addAll(files)
        notifyDataSetChanged()
    }

    /**
     * Prepends, so the newest file appears at the top and only that row is animated in.
     */
    fun add(file: SharedDiskFile) {
        this.files.add(0, file)
        notifyItemInserted(0)
    }

    fun del(file: SharedDiskFile) {
        // indexOf matches by equals, so the first equal item is removed. The position is read
        // before removal because notifyItemRemoved needs the old index. A file that isn't in the
        // list leaves everything unchanged.
        val position = this.files.indexOf(file)
        if (position != -1) {
            this.files.remove(file)
            notifyItemRemoved(position)
        }
    }

    inner class SpaceFileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The position captured by the click lambdas is the one at bind time.
         */
        fun bind(data: SharedDiskFile, position: Int) {
            val ctx = itemView.context
            // Shows the name without its last extension, with &, = and % turned into underscores.
            // For example, "a&b.v2.pdf" becomes "a_b.v2".
            itemView.find<TextView>(R.id.tv_name).text = data.fileName.substringBeforeLast(".")
                .replace("&", "_").replace("=", "_").replace("%", "_")

            // With no dot, the extension is empty.
            val fileType = FileIcon.getFileType(data.fileName.substringAfterLast(".", ""))

            val thumbnailUrl =
                NetDiskApi.thumbnailUrl(data.netdiskId)

            // Videos and images both load a 50dp thumbnail, and videos also show the play overlay.
            // Every branch sets all three visibilities because recycled rows keep whatever the
            // last bind left.
            when (data.type) {
                "m.video" -> {
                    itemView.find<ImageView>(R.id.iv_icon).visibility = View.GONE
                    itemView.find<FrameLayout>(R.id.fl_media).visibility = View.VISIBLE
                    itemView.find<ImageView>(R.id.iv_play).visibility = View.VISIBLE
                    ImageLoaders.chatMsgLoader().loadChatMsgImage(
                        ctx,
                        thumbnailUrl,
                        itemView.find(R.id.iv_media),
                        ctx.dip(50), ctx.dip(50)
                    )
                }
                "m.image" -> {
                    itemView.find<ImageView>(R.id.iv_icon).visibility = View.GONE
                    itemView.find<FrameLayout>(R.id.fl_media).visibility = View.VISIBLE
                    itemView.find<ImageView>(R.id.iv_play).visibility = View.GONE
                    ImageLoaders.chatMsgLoader().loadChatMsgImage(
                        ctx,
                        thumbnailUrl,
                        itemView.find(R.id.iv_media),
                        ctx.dip(50), ctx.dip(50)
                    )
                }
                else -> {
                    itemView.find<ImageView>(R.id.iv_icon).visibility = View.VISIBLE
                    itemView.find<FrameLayout>(R.id.fl_media).visibility = View.GONE
                    itemView.find<ImageView>(R.id.iv_play).visibility = View.GONE
                    itemView.find<ImageView>(R.id.iv_icon).also {
                        Glide.with(it.context)
                            .load(FileIcon.getShareFileIcon(fileType))
                            .into(it)
                    }
                }
            }

            // The tag is shown only when netdiskType is exactly "1".
            itemView.find<TextView>(R.id.tv_tag).visibility =
                if (data.netdiskType == "1") View.VISIBLE else View.GONE

            val fileSize = formatFileSize(data.size)

            // For example, "Report.pdf" shows "PDF", and a name with no dot shows nothing.
            itemView.find<TextView>(R.id.tv_file_type).text = data.fileName.substringAfterLast(".", "").toUpperCase()
            itemView.find<TextView>(R.id.tv_file_size).text = fileSize.toUpperCase()
            // A missing updater name shows blank rather than "null".
            itemView.find<TextView>(R.id.tv_creator).text = data.updateUserName ?: ""
            itemView.find<TextView>(R.id.tv_date).text =
                spaceFileListTsToString(itemView.context, data.updateTime)

            itemView.find<ImageView>(R.id.iv_share_more).setOnClickListener {
                listener?.onItemMoreClick(data, position)
            }

            itemView.setOnClickListener {
                listener?.onItemClick(data, position)
            }
        }
    }

    /**
     * Both callbacks receive the bound item and its position at bind time.
     */
    interface OnItemClickListener {
        fun onItemClick(item: SharedDiskFile, position: Int)
        fun onItemMoreClick(item: SharedDiskFile, position: Int)
    }
}

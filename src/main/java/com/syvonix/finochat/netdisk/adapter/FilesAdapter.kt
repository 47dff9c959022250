/*
 * Backs a RecyclerView with three stacked sections: upload rows first, then space file rows, then
 * at most one capacity row, which appears once setSpaceCapacity has been called. Each
 * position-based method maps an adapter position to a section by comparing it with
 * uploadFiles.size and uploadFiles.size + files.size. The lists should be changed through the
 * adapter's own methods, which send the matching notify calls. Selection is a set of adapter
 * positions, so inserts and removals shift it to keep it on the same items. Upload progress takes
 * a payload path that rebinds only the progress bar.
 */
package com.syvonix.finochat.netdisk.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.recyclerview.DiffCallback
import com.syvonix.finochat.components.recyclerview.dispatchChanges
import com.syvonix.finochat.model.space.Capacity
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.UploadFile
import com.syvonix.finochat.netdisk.R

class FilesAdapter : RecyclerView.Adapter<BaseViewHolder<*>>() {
    /**
     * setUploadFiles fills this with copy() results rather than the caller's objects.
     */
    val uploadFiles = mutableListOf<UploadFile>()
    val files = mutableListOf<SpaceFile>()
    /**
     * Null until setSpaceCapacity is called; while null, getItemCount adds no capacity row.
     */
    private var capacity: Capacity? = null
    var isMultiSelectEnabled = true
    var isShowOption = true
    var onItemClick: ((SpaceFile, Int) -> Unit)? = null
    var onMoreClick: ((SpaceFile, Int) -> Unit)? = null
    var onReUploadFile: ((UploadFile, Boolean) -> Unit)? = null // 重传或删除文件
    var onSelectModeChanged: ((Boolean) -> Unit)? = null
    var onSelectedItemChanged: ((Set<Int>) -> Unit)? = null
    /**
     * Leaving select mode clears selected before the listener runs; every change rebinds all rows.
     */
    var isSelectMode = false
    set(value) {
        field = value
        if (!value) {
            selected.clear()
        }
        onSelectModeChanged?.invoke(value)
        notifyDataSetChanged()
    }
    /**
     * Holds adapter positions, including the upload-row offset, not indices into files.
     */
    val selected = mutableSetOf<Int>()

    /**
     * Outside select mode, selection changes are not reported.
     */
    fun notifySelectedItemChanged() {
        if (isSelectMode) {
            onSelectedItemChanged?.invoke(selected)
        }
    }

    /**
     * The three space types share one layout and holder class and differ only by setImage or
     * setText, called once at creation, so a holder is reused only for rows of the same variant.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_UPLOAD -> UploadViewHolder(this, LayoutInflater.from(parent.context).inflate(R.layout.fc_item_upload_file, parent, false))
            TYPE_SPACE, TYPE_SPACE_IMAGE, TYPE_SPACE_TEXT -> {
                val holder = FileViewHolder(this, LayoutInflater.from(parent.context).inflate(R.layout.fc_item_space_file, parent, false))
                if (viewType == TYPE_SPACE_IMAGE) {
                    holder.setImage()
                } else if (viewType == TYPE_SPACE_TEXT) {
                    holder.setText()
                }
                holder
            }
            TYPE_SPACE_CAPACITY -> return SpaceCapacityHolder(this, LayoutInflater.from(parent.context).inflate(R.layout.fc_item_space_capacity, parent, false))
            else -> throw IllegalStateException()
        }
    }

    override fun getItemCount(): Int {
        // Example: 2 uploads, 10 files and a capacity give 13, with positions 0-1 upload, 2-11
        // files and 12 capacity.
        return uploadFiles.size + files.size + if (capacity == null) 0 else 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position < uploadFiles.size -> TYPE_UPLOAD
            position < uploadFiles.size + files.size -> {
                val file = getItem<SpaceFile>(position)
                // Images and videos get the image style only when securityWall is null; otherwise
                // the text check decides.
                return if (file.securityWall == null && (file.type == "m.image" || file.type == "m.video")) {
                    TYPE_SPACE_IMAGE
                } else if (file.isText) {
                    TYPE_SPACE_TEXT
                } else {
                    TYPE_SPACE
                }
            }
            else -> TYPE_SPACE_CAPACITY
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getItem(position: Int): T {
        return when {
            position < uploadFiles.size -> uploadFiles[position] as T
            position < uploadFiles.size + files.size -> files[position - uploadFiles.size] as T
            else -> capacity as T
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        when (holder) {
            is FileViewHolder -> holder.onBind(getItem<SpaceFile>(position), position)
            is UploadViewHolder -> holder.onBind(getItem<UploadFile>(position), position)
            is SpaceCapacityHolder -> holder.onBind(getItem<Capacity>(position), position)
        }
    }

    /**
     * A non-empty payload list only updates upload rows; other holders are left as they are.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            if (holder is UploadViewHolder) {
                holder.onBind(getItem<UploadFile>(position), position, payloads)
            }
        }
    }

    // 上传列表
    fun setUploadFiles(files: List<UploadFile>) {
        // With 3 old uploads and 1 new, selections at position 3 or above move down by 2.
        val oldFiles = uploadFiles.toList()
        uploadFiles.clear()
        uploadFiles.addAll(files.map { it.copy() })
        // Selected positions after the upload rows move with the change in upload count.
        shiftSelected(oldFiles.size, files.size - oldFiles.size)
        // Old and new lists are matched by id, so the RecyclerView gets row-level changes.
        dispatchChanges(DiffCallback(oldFiles, files, UploadFile::id))
    }

    fun onUploadProgressChange(fileId: String, progress: Int) {
        // The progress value is not stored in uploadFiles; an unknown id is ignored.
        val index = uploadFiles.indexOfFirst { it.id == fileId }
        if (index >= 0) {
            notifyItemChanged(index, progress)
        }
    }

    // 文件列表
    fun setFiles(data: List<SpaceFile>) {
        files.clear()
        files.addAll(data)
        notifyDataSetChanged()
    }

    fun setSpaceCapacity(capacity: Capacity) {
        val hadCapacity = this.capacity != null
        this.capacity = capacity
        if (hadCapacity) {
            // The capacity row always sits at uploadFiles.size + files.size.
            notifyItemChanged(uploadFiles.size + files.size)
        } else {
            notifyItemInserted(uploadFiles.size + files.size)
        }
    }

    fun appendFiles(data: List<SpaceFile>) {
        files.addAll(data)
        // Example: 2 uploads, 5 old files and 3 new give files.size 8, so inserts start at 8 - 3 +
        // 2 = 7.
        notifyItemRangeInserted(files.size - data.size + uploadFiles.size, data.size)
    }

    fun deleteFile(file: SpaceFile) {
        // Matching uses SpaceFile equality; with no match, nothing changes.
        val index = files.indexOf(file)
        if (index >= 0) {
            files.removeAt(index)
            val position = uploadFiles.size + index
            // Example: with 1 upload, removing files[2] at position 3 drops 3 from selected and
            // moves 4 and 5 to 3 and 4.
            val wasSelected = selected.remove(position)
            shiftSelected(position + 1, -1)
            notifyItemRemoved(position)
            if (wasSelected) {
                notifySelectedItemChanged()
            }
        }
    }

    /**
     * Adds delta to every position at or after from; a negative delta closes a gap and a positive
     * one opens it.
     */
    private fun shiftSelected(from: Int, delta: Int) {
        if (delta == 0) return
        val shifted = selected.map { if (it >= from) it + delta else it }
        selected.clear()
        selected.addAll(shifted)
    }

    fun getFile(netDiskId: String): SpaceFile? {
        // Searches only the loaded files and returns null when none matches.
        return files.firstOrNull { it.netdiskID == netDiskId }
    }

    fun getSelectedFiles(): List<SpaceFile> {
        // Sorting puts the result in list order, since positions rise with list order.
        return selected.sorted().map {
            getItem<SpaceFile>(it)
        }
    }

    companion object {
        private const val TYPE_UPLOAD = 1
        private const val TYPE_SPACE = 2 // 非图片文件类型的样式
        private const val TYPE_SPACE_IMAGE = 3
        private const val TYPE_SPACE_TEXT = 4
        private const val TYPE_SPACE_CAPACITY = 5
    }
}

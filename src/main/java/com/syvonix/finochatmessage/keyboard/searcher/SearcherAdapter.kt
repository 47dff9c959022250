/*
 * Feeds a RecyclerView with knowledge search results, or with one tip row when the search found
 * nothing or failed. addAll stores the status, list and key together and refreshes everything, and
 * the count, view type and binding all branch on that stored status. Result rows use a text or
 * image layout depending on the source's avatar URL. Taps go to the callback or web listener.
 */
package com.syvonix.finochatmessage.keyboard.searcher

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Utils
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.model.knowledge.Answer
import com.syvonix.finochatmessage.model.knowledge.Source
import com.syvonix.utility.utils.attrColor

import org.jetbrains.anko.dip

/**
 * mStatus starts at 0, which matches no constant, so no rows show until addAll is called.
 */
class SearcherAdapter(private val mContext: Context) :
    RecyclerView.Adapter<SearcherAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var mStatus: Int = 0
    private var mList: List<Source>? = null
    private var mCallback: SearcherCallback? = null
    private var mWebListener: WebListener? = null
    private var mKey: String = ""
    /**
     * Highlights the key in the no-results message, while result captions use the themed
     * mColorSuccess.
     */
    private val mColorError: Int = Color.parseColor("#222222")
    private val mColorSuccess: Int = mContext.attrColor(R.attr.TP_color_normal)

    override fun getItemCount(): Int {
        return when (mStatus) {
            // With STATUS_SUCCESS the list must be non-null, as it is dereferenced here and in
            // binding. Empty and error states show exactly one tip row.
            STATUS_SUCCESS -> mList!!.size
            STATUS_EMPTY -> 1
            STATUS_ERROR -> 1
            else -> 0
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (mStatus) {
            // Sources without an avatar URL get the text layout and the rest get the image layout.
            // Other statuses are returned unchanged, so STATUS_EMPTY (-1) falls to the else branch
            // of onCreateViewHolder and also gets the tip layout.
            STATUS_SUCCESS -> if (TextUtils.isEmpty(mList!![position].avatarUrl)) STATUS_SUCCESS else STATUS_SUCCESS_IMG
            else -> mStatus
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        when (viewType) {
            STATUS_ERROR -> return createOnError(parent)
            STATUS_SUCCESS -> return createOnSuccess(parent)
            STATUS_SUCCESS_IMG -> return createOnSuccessImg(parent)
            else -> return createOnError(parent)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (mStatus) {
            STATUS_SUCCESS -> bindOnSuccess(holder, position)
            STATUS_EMPTY -> {
                // Long search keys are shortened to their first 6 characters
                val key = if (mKey.length > 6) mKey.substring(0, 6) + "..." else mKey
                // For example the key "abcdefgh" becomes "abcdef...", and that shortened form is
                // what gets highlighted in the message.
                val text = Utils.highLight(
                    mColorError,
                    "没有找到与 \"$key\" 相关的内容",
                    key
                )
                bindOnError(holder, R.drawable.ic_noresult, text)
            }
            STATUS_ERROR -> {
                val text = mContext.getText(R.string.fino_emotion_kb_network_error)
                bindOnError(holder, R.drawable.ic_network_error, text)
            }
        }
    }

    /**
     * The list is stored, not copied, and notifyDataSetChanged redraws every row instead of
     * animating changes.
     */
    fun addAll(list: List<Source>?, key: String, status: Int) {
        mStatus = status
        mList = list
        mKey = key
        notifyDataSetChanged()
    }

    private fun createOnSuccess(parent: ViewGroup): ViewHolder {
        val view = mInflater.inflate(R.layout.item_searcher_text, parent, false)
        val holder = ViewHolder(view)
        holder.caption = view.findViewById(R.id.searcher_caption)
        holder.description = view.findViewById(R.id.searcher_description)
        holder.send = view.findViewById(R.id.web_searcher_item_send)
        holder.source = view.findViewById(R.id.searcher_time)
        holder.forward = view.findViewById(R.id.searcher_card_forward)
        // Forward is visible only when the app config's chat forward option is on and isSwan() is
        // false. This is decided once per created holder, not on each bind.
        holder.forward.visibility = if (ServiceFactory.getInstance().options.appConfig.chat.forward && (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan().not())) View.VISIBLE else View.GONE
        return holder
    }

    private fun createOnSuccessImg(parent: ViewGroup): ViewHolder {
        val view = mInflater.inflate(R.layout.item_searcher_img, parent, false)
        val holder = ViewHolder(view)
        holder.caption = view.findViewById(R.id.searcher_caption)
        holder.description = view.findViewById(R.id.searcher_description)
        holder.send = view.findViewById(R.id.web_searcher_item_send)
        holder.source = view.findViewById(R.id.searcher_time)
        holder.forward = view.findViewById(R.id.searcher_card_forward)
        holder.forward.visibility = if (ServiceFactory.getInstance().options.appConfig.chat.forward && (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan().not())) View.VISIBLE else View.GONE
        holder.image = view.findViewById(R.id.searcher_img)
        return holder
    }

    /**
     * Tip holders set only caption and image, so their other lateinit views stay unset and only
     * bindOnError may use them.
     */
    private fun createOnError(parent: ViewGroup): ViewHolder {
        val view = mInflater.inflate(R.layout.item_searcher_error_tips, parent, false)
        val holder = ViewHolder(view)
        holder.caption = view.findViewById(R.id.searcher_caption)
        holder.image = view.findViewById(R.id.iv_searcher_img)
        return holder
    }

    /**
     * A fresh Answer is built on each bind, so the click handlers below capture this row's answer.
     */
    private fun bindOnSuccess(holder: ViewHolder, position: Int) {
        val bean = mList!![position]
        val date = DateUtil.getInstance().strNormalToDate(bean.updateTime)
        val item = Answer(
            bean.standardQuestion,
            bean.nickname, bean.answer, bean.avatarUrl, bean.detailUrl
        )

        holder.caption.text = Utils.highLight(mColorSuccess, item.title, mKey)
        // A null date leaves the label with an empty date part.
        holder.source.text = "知识库" + "    " +  (date ?: "")
        holder.description.text = item.description

        // The !! on mCallback and mWebListener means setCallback and setWebListener must run
        // before a row can be tapped.
        holder.send.setOnClickListener {
            mCallback!!.onSend(item)
        }
        holder.forward.setOnClickListener {
            mCallback!!.onForward(item)
        }
        holder.itemView.setOnClickListener {
            mWebListener!!.open(item)
        }
        // image is null for text-layout holders, so only the image layout loads a thumbnail.
        holder.image?.apply {
            val url = item.thumbnail
            ImageLoaders
                .chatMsgLoader()
                .loadUrlImage(mContext, url, this)
        }
    }

    private fun bindOnError(holder: ViewHolder, icon: Int, sequence: CharSequence?) {
        Glide.with(holder.image!!.context)
            .load(icon)
            .into(holder.image!!)

        holder.caption!!.text = sequence
        holder.itemView.setOnClickListener(null)
        val params = holder.itemView.layoutParams as RecyclerView.LayoutParams
        // Sets a 16 dp top margin, converted to pixels by anko's dip.
        params.setMargins(0, mContext.dip(16), 0, 0)
        holder.itemView.layoutParams = params
    }

    /**
     * image is nullable because the text result layout has none, and the lateinit views are filled
     * only by the create method that inflates them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView? = null
        lateinit var caption: TextView
        lateinit var description: TextView
        lateinit var send: TextView
        lateinit var source: TextView
        lateinit var forward: ImageView
    }

    fun setCallback(callback: SearcherCallback) {
        mCallback = callback
    }

    fun setWebListener(listener: WebListener) {
        mWebListener = listener
    }

    interface WebListener {
        fun open(answer: Answer)
    }

    /**
     * Callers pass STATUS_ERROR, STATUS_EMPTY or STATUS_SUCCESS to addAll. STATUS_SUCCESS_IMG
     * serves only as a view type.
     */
    companion object {
        const val STATUS_ERROR = -2
        const val STATUS_EMPTY = -1
        const val STATUS_SUCCESS = 1
        private const val STATUS_SUCCESS_IMG = 2
    }
}

/*
 * Shows a list-style chat message as a nested vertical RecyclerView. onBind gives the ListMessage
 * to ListItemAdapter, which treats each inner group in info.list as one row. The first row uses a
 * header layout and the other rows use a content layout. When info.url is non-empty, the adapter
 * adds one footer row that opens that URL through FinoRouter when tapped. Header and content
 * holders each fill up to four fixed label pairs from a group. setData sets the adapter's message
 * and items together, and it must run before a footer is bound.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.router.FinoRouter
import com.syvonix.finochatmessage.R
import com.syvonix.utility.utils.setTextColor
import com.jakewharton.rxbinding2.view.RxView
import java.util.concurrent.TimeUnit
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.ListItem
import org.gallarel.androidsdk.rest.model.message.ListMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.Log

class ListHolder(itemView: View) : BaseMessageViewHolder(itemView) {
    companion object {
        private const val TAG = "ListHolder"
    }

    // Sub-views
    private val rvList: RecyclerView = itemView.findViewById(R.id.rvList)

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        // The cast throws ClassCastException for any other Message subtype, so this holder must
        // only be bound to list message rows.
        val listMessage = message as ListMessage
        if (listMessage.info != null) {
            // A fresh layout manager and adapter are built on every bind. The adapter is cleared
            // when info is null.
            rvList.layoutManager = LinearLayoutManager(itemView.context).apply { orientation = LinearLayoutManager.VERTICAL }
            rvList.adapter = ListItemAdapter(itemView.context).also { listItemAdapter -> listItemAdapter.setData(listMessage) }
        } else {
            // Removing the adapter empties the nested list, so a recycled row does not keep
            // showing the groups of an earlier message.
            rvList.adapter = null
        }
    }

    /**
     * Positions map straight onto items, and the footer, when present, sits at index items.size.
     */
    internal class ListItemAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        companion object {
            private const val VIEW_TYPE_HEADER = 1
            private const val VIEW_TYPE_CONTENT = 2
            private const val VIEW_TYPE_FOOTER = 3
        }

        private val inflater = LayoutInflater.from(context)
        /**
         * Each element is one group of ListItem entries shown as a single row.
         */
        private val items: MutableList<List<ListItem>> = ArrayList()

        /**
         * Stays null until setData runs; getItemCount reads it to decide on the footer, and the
         * footer holder receives it.
         */
        var message: ListMessage? = null

        override fun getItemCount(): Int {
            // One footer slot is added only when a message is set and its info.url is non-empty.
            // For example, 3 groups with a URL give 4 positions, 3 groups without one give 3, and
            // with no message the count is items.size.
            return message?.let {
                if (!it.info.url.isNullOrEmpty()) {
                    items.size + 1 // 需要加一个总体footer
                } else {
                    items.size
                }
            } ?: items.size
        }

        override fun getItemViewType(position: Int): Int {
            // Position 0 is the header only when at least one group exists. Position items.size is
            // the footer, and it exists only when getItemCount added it. With 3 groups and a URL,
            // position 0 is the header, 1 and 2 are content and 3 is the footer. With no groups
            // but a URL, position 0 equals items.size, so it becomes the footer.
            return if (position == 0 && items.isNotEmpty()) {
                VIEW_TYPE_HEADER
            } else if (position == items.size) {
                VIEW_TYPE_FOOTER
            } else {
                VIEW_TYPE_CONTENT
            }
        }

        /**
         * Dispatches on the holder type made by onCreateViewHolder. The header shows group 0, and
         * the footer needs the message stored by setData, hence the !!. A content row is told
         * whether it holds the last group so it can hide its anchor.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ListItemHeaderViewHolder -> holder.onBind(items[position])
                is ListItemFooterViewHolder -> holder.onBind(message!!)
                is ListItemContentViewHolder -> holder.onBind(items[position], position == items.size - 1)
            }
        }

        /**
         * Any view type other than header or footer falls back to the content layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_HEADER -> ListItemHeaderViewHolder(inflater.inflate(R.layout.fc_item_list_massage_header, parent, false))
                VIEW_TYPE_FOOTER -> ListItemFooterViewHolder(inflater.inflate(R.layout.fc_item_list_massage_footer, parent, false))
                else -> ListItemContentViewHolder(inflater.inflate(R.layout.fc_item_list_massage_content, parent, false))
            }
        }

        /**
         * The caller must pass a message whose info is non-null, because info.list here and
         * info.url later are read without null checks.
         */
        fun setData(message: ListMessage) {
            this.message = message
            items.clear()
            items.addAll(message.info.list)
            notifyDataSetChanged()
        }
    }

    /**
     * Groups one slot's container with its main and secondary text so holders can fill slots by
     * index.
     */
    private class ListItemViewModel(val parentView: RelativeLayout, val textView: TextView, val textViewSub: TextView)

    /**
     * Uses a fixed four-slot layout for the first group, so entries past the fourth in a group are
     * not shown.
     */
    private class ListItemHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Sub-views
        private val rlItemOne: RelativeLayout = itemView.findViewById(R.id.rlItemOne)
        private val tvItemOne: TextView = itemView.findViewById(R.id.tvItemOne)
        private val tvItemOneSub: TextView = itemView.findViewById(R.id.tvItemOneSub)

        private val rlItemTwo: RelativeLayout = itemView.findViewById(R.id.rlItemTwo)
        private val tvItemTwo: TextView = itemView.findViewById(R.id.tvItemTwo)
        private val tvItemTwoSub: TextView = itemView.findViewById(R.id.tvItemTwoSub)

        private val rlItemThree: RelativeLayout = itemView.findViewById(R.id.rlItemThree)
        private val tvItemThree: TextView = itemView.findViewById(R.id.tvItemThree)
        private val tvItemThreeSub: TextView = itemView.findViewById(R.id.tvItemThreeSub)

        private val rlItemFour: RelativeLayout = itemView.findViewById(R.id.rlItemFour)
        private val tvItemFour: TextView = itemView.findViewById(R.id.tvItemFour)
        private val tvItemFourSub: TextView = itemView.findViewById(R.id.tvItemFourSub)

        private val itemViewModels: ArrayList<ListItemViewModel> = arrayListOf(
                ListItemViewModel(rlItemOne, tvItemOne, tvItemOneSub),
                ListItemViewModel(rlItemTwo, tvItemTwo, tvItemTwoSub),
                ListItemViewModel(rlItemThree, tvItemThree, tvItemThreeSub),
                ListItemViewModel(rlItemFour, tvItemFour, tvItemFourSub)
        )

        /**
         * Hides the view when text is null or empty and shows it otherwise. The color string and
         * the fallback color resource go to the setTextColor extension.
         */
        private fun setTextView(view: TextView, text: String?, color: String?, defaultRes: Int) {
            view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            view.text = text
            view.setTextColor(color, defaultRes)
        }

        fun onBind(items: List<ListItem>) {
            // An empty group returns before any slot is touched, so the views keep whatever state
            // they already had.
            if (items.isEmpty()) {
                return
            }

            // Slots that have a matching entry are filled and shown, and the remaining slots are
            // hidden along with both their texts. For example, a group of 2 shows slots one and
            // two and hides three and four.
            itemViewModels.forEachIndexed { index, viewModel ->
                if (index < items.size) {
                    setTextView(viewModel.textView, items[index].value, items[index].color, R.color.color_030d1e)
                    setTextView(viewModel.textViewSub, items[index].subvalue, items[index].subcolor, R.color.color_030d1e)
                    viewModel.parentView.visibility = View.VISIBLE
                } else {
                    viewModel.parentView.visibility = View.GONE
                    viewModel.textView.visibility = View.GONE
                    viewModel.textViewSub.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Uses the same four-slot filling as the header, plus an anchor view below the row.
     */
    private class ListItemContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Sub-views
        private val rlItemOne: RelativeLayout = itemView.findViewById(R.id.rlItemOne)
        private val tvItemOne: TextView = itemView.findViewById(R.id.tvItemOne)
        private val tvItemOneSub: TextView = itemView.findViewById(R.id.tvItemOneSub)

        private val rlItemTwo: RelativeLayout = itemView.findViewById(R.id.rlItemTwo)
        private val tvItemTwo: TextView = itemView.findViewById(R.id.tvItemTwo)
        private val tvItemTwoSub: TextView = itemView.findViewById(R.id.tvItemTwoSub)

        private val rlItemThree: RelativeLayout = itemView.findViewById(R.id.rlItemThree)
        private val tvItemThree: TextView = itemView.findViewById(R.id.tvItemThree)
        private val tvItemThreeSub: TextView = itemView.findViewById(R.id.tvItemThreeSub)

        private val rlItemFour: RelativeLayout = itemView.findViewById(R.id.rlItemFour)
        private val tvItemFour: TextView = itemView.findViewById(R.id.tvItemFour)
        private val tvItemFourSub: TextView = itemView.findViewById(R.id.tvItemFourSub)

        private val anchor: View = itemView.findViewById(R.id.anchor)

        private val itemViewModels: ArrayList<ListItemViewModel> = arrayListOf(
                ListItemViewModel(rlItemOne, tvItemOne, tvItemOneSub),
                ListItemViewModel(rlItemTwo, tvItemTwo, tvItemTwoSub),
                ListItemViewModel(rlItemThree, tvItemThree, tvItemThreeSub),
                ListItemViewModel(rlItemFour, tvItemFour, tvItemFourSub)
        )

        private fun setTextView(view: TextView, text: String?, color: String?, defaultRes: Int) {
            view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            view.text = text
            view.setTextColor(color, defaultRes)
        }

        /**
         * isLastContent is nullable, and only an explicit true hides the anchor; null and the
         * default false both leave it visible.
         */
        fun onBind(items: List<ListItem>, isLastContent: Boolean? = false) {
            if (items.isEmpty()) {
                return
            }

            itemViewModels.forEachIndexed { index, viewModel ->
                if (index < items.size) {
                    setTextView(viewModel.textView, items[index].value, items[index].color, R.color.color_030d1e)
                    setTextView(viewModel.textViewSub, items[index].subvalue, items[index].subcolor, R.color.color_030d1e)
                    viewModel.parentView.visibility = View.VISIBLE
                } else {
                    viewModel.parentView.visibility = View.GONE
                    viewModel.textView.visibility = View.GONE
                    viewModel.textViewSub.visibility = View.GONE
                }
            }

            anchor.visibility = if (isLastContent == true) View.GONE else View.VISIBLE
        }
    }

    internal class ListItemFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(message: ListMessage) {
            // A new click subscription is made on every bind. throttleFirst passes the first click
            // and drops any others within the next 2 seconds, so a double tap navigates once.
            // Errors from the stream are logged under TAG.
            RxView.clicks(itemView)
                    .throttleFirst(2, TimeUnit.SECONDS)
                    .subscribe({
                        FinoRouter.navigate(itemView.context, message.info.url)
                    }, {
                        e: Throwable ->
                        Log.e(TAG, e.localizedMessage)
                    })
        }
    }

}

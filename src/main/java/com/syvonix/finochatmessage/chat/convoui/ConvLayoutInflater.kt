/*
 * Builds an Android view tree for one conversational UI message from its layout model, so the
 * message can be shown inside the chat list. inflate() takes message.layout and sends it to
 * inflateLayout, which picks the composite, linear, grid or table builder by the layout's type
 * string. Those builders call inflateWidget for each widget, and inflateWidget picks a widget
 * builder by the widget's type string. Composite layouts call inflateLayout again, so layouts can
 * nest. Tapping an action widget calls the listener's onConvAction with the message, the layout
 * and the widget, while href widgets open a page.
 */
package com.syvonix.finochatmessage.chat.convoui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.syvonix.finochat.components.view.noMoreClick
import com.syvonix.finochat.components.view.setPadding
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.modules.custom.bubbleStateListDrawable
import com.syvonix.finochat.router.FinoRouter
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.AbstractMessagesAdapter
import com.syvonix.finochatmessage.model.convo.composite.ConvCompositeLayout
import com.syvonix.finochatmessage.model.convo.grid.ConvGridLayout
import com.syvonix.finochatmessage.model.convo.linear.ConvLinearLayout
import com.syvonix.finochatmessage.model.convo.models.ConvoLayout
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.syvonix.finochatmessage.model.convo.table.ConvTableLayout
import com.syvonix.finochatmessage.model.convo.widget.BaseWidget
import com.syvonix.finochatmessage.model.convo.widget.ConvButton
import com.syvonix.finochatmessage.model.convo.widget.ConvRadioButton
import com.syvonix.finochatmessage.model.convo.widget.RadioButtonReplyParams
import com.syvonix.finochatmessage.model.convo.widget.Widget
import com.syvonix.utility.utils.attrDimensionPixelSize

import org.jetbrains.anko.dip

/**
 * Wraps one message for inflation. isSender only changes the table's text bubble (its background
 * and which side it sits on) and the start margin of table rows. When the listener is null, action
 * clicks do nothing.
 */
class ConvLayoutInflater(
    val context: Context,
    val message: ConvoMessage,
    val isSender: Boolean,
    private val mMessageItemListener: AbstractMessagesAdapter.IMessageItemListener?
) {

    /**
     * Starts as the screen width in pixels and can be changed because it is a var. Set it before
     * inflate() to narrow tables. Only inflateTableLayout reads it, and only for a table that is
     * not fixed and has widgets.
     */
    var maxContentWidth = context.resources.displayMetrics.widthPixels

    private fun inflateButton(
        button: ConvButton,
        layout: ConvoLayout
    ): View {
        // A fixed layout gives the button black text on the keyboard background, and any other
        // layout gives white text on the bubble button background.
        val isFixed = layout.display.type == "fixed"
        val view = Button(context, null, R.attr.borderlessButtonStyle).apply {
            text = button.title
            isAllCaps = false
            setPadding(dip(9))
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(if (isFixed) Color.BLACK else Color.WHITE)
            textSize = 16f
            // Width 0 with weight 1 and height MATCH_PARENT makes buttons in a horizontal grid or
            // table row split the width equally and fill the row height.
            layoutParams = LinearLayout.LayoutParams(0,  -1).apply { weight = 1f }
            setBackgroundResource(if (isFixed) R.drawable.conv_keyboard_btn_bg else R.drawable.conv_btn_bg)

            // A null expiration becomes -1, which means the button never expires. Any other value
            // is compared with System.currentTimeMillis(), so the button turns disabled once that
            // epoch-millisecond moment has passed.
            val expiration = button.expiration ?: -1L
            isEnabled = expiration == -1L || expiration > System.currentTimeMillis()
        }

        view.setOnClickListener {
            mMessageItemListener?.onConvAction(message, layout, button)
        }
        return view
    }

    /**
     * Stacks the nested layouts vertically inside a half-dp padded frame. Each child goes back
     * through inflateLayout, so the nesting can be as deep as the model is.
     */
    private fun inflateCompositeLayout(layout: ConvCompositeLayout): LinearLayout {
        val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            setBackgroundResource(R.drawable.shape_convo_inplace_background)
            setPadding(dip(0.5f))
        }

        // Null params or a null layouts list leave an empty frame.
        layout.params?.layouts?.forEach { layout ->
            view.addView(inflateLayout(layout))
        }

        return view
    }

    /**
     * Sets the title only when it is present. The click handler depends on the order of the steps
     * below.
     */
    private fun inflateFooter(item: Widget, layout: ConvoLayout): View {
        val footer = ConvoFooter(context)
        item.title?.let { title ->
            footer.setText(title)
        }

        item.params?.let { params ->
            params.href?.let { href ->
                if (!href.isBlank()) {
                    // A non-blank href sends the tap to FinoRouter.navigate.
                    footer.setOnClickListener {
                        FinoRouter.navigate(context, item.params.href)
                    }
                }
            }
        }
        // This runs after the href step. When an action is present, this listener replaces the
        // href one, so the action wins.
        item.params.action?.let {
            footer.setOnClickListener {
                mMessageItemListener?.onConvAction(message, layout, item)
            }
        }

        return footer
    }

    /**
     * Fixed width is the screen width minus 130dp; it does not use maxContentWidth.
     */
    private fun inflateGridLayout(layout: ConvGridLayout): ViewGroup {
        val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val avatarWidth = dip(130)
            val width = context.resources.displayMetrics.widthPixels - avatarWidth
            layoutParams = ViewGroup.LayoutParams(width, -2)
        }

        // Only the first 12 rows are used, and only the first 4 widgets of each row. For example,
        // 15 rows of 5 widgets renders as 12 rows of 4, which is 48 widgets, and the rest are
        // dropped.
        layout.params?.widgets?.take(12)?.forEach { lineWidgets ->
            val lineLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = ViewGroup.LayoutParams(-1, -2)
            }

            lineWidgets.take(4).forEach {
                val view = inflateWidget(it, layout)
                lineLayout.addView(view)
            }

            view.addView(lineLayout)
        }

        return view
    }

    /**
     * Sets title, date and icon only when each is present. A non-blank href opens WebViewActivity
     * on tap.
     */
    private fun inflateHeader(item: Widget): View {
        val header = ConvoHeader(context)
        item.title?.let { header.setTitle(it) }
        item.params?.let {
            it.date?.let { date -> header.setDate(date) }
            it.icon?.let { icon -> header.setImage(icon) }
            it.href?.let { href ->
                if (!href.isBlank()) {
                    header.setOnClickListener {
                        WebViewActivity.start(header.context, item.params.href)
                    }
                }
            }
        }
        header.layoutParams = LinearLayout.LayoutParams(-2, -2)
        return header
    }

    /**
     * Used for both the "hypertext" and "linkText" widget types.
     */
    private fun inflateHyperText(item: Widget): View {
        val hvw = TextView(context).apply {
            val padding = dip(14)
            layoutParams = LinearLayout.LayoutParams(-2, -2)
            setPadding(padding, padding, padding, padding)

            // Text colour and size are set only when a title exists.
            item.title?.let { title ->
                text = title
                setTextColor(Color.BLACK)
                textSize = 16f
            }

            // Takes the line cap from the app config. A value of 0 means no cap is set, so the
            // text is not limited and the end ellipsis only applies when a cap exists.
            val maxLine = ServiceFactory.getInstance().options.appConfig.chat.convUiHyperTextLines
            if (maxLine != 0) {
                setMaxLines(maxLine)
            }
            ellipsize = TextUtils.TruncateAt.END
        }
        item.params?.href?.let { href ->
            if (href.isNotEmpty()) {
                hvw.setOnClickListener {
                    WebViewActivity.start(context, item.params.href)
                }
            }
        }

        return hvw
    }

    /**
     * Shows a full-width link-coloured row of at most 2 lines. Its tap handling follows the same
     * rule as the footer: href first, then the action replaces it when present.
     */
    private fun inflateItem(item: Widget, layout: ConvoLayout): View {
        val view = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            setPadding(dip(16), dip(8), dip(16), dip(8))
            setBackgroundResource(R.drawable.selector_click)
            maxLines = 2
            // If the widget title is null, the text comes from params.title instead.
            item.title?.let {
                text = it
            } ?: run {
                text = item.params.title
            }
            setTextColor(Color.parseColor("#4285f4"))
            textSize = 14f
        }

        item.params?.href?.let { href ->
            if (href.isNotEmpty()) {
                view.setOnClickListener {
                    WebViewActivity.start(context, item.params.href)
                }
            }
        }

        item.params.action?.let {
            view.setOnClickListener {
                mMessageItemListener?.onConvAction(message, layout, item)
            }
        }
        return view
    }

    /**
     * Builds a white vertical key/value list. Each entry passes its key, value and their colours
     * to addItem.
     */
    private fun inflateKVList(item: Widget): View {
        val kvl = ConvoKeyValueList(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dip(4), 0, dip(4))
            setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
        // The lambda parameter hides the outer widget only inside this loop. After the loop, item
        // again means the widget, whose href is checked next.
        item.params.items?.forEach { item ->
            kvl.addItem(item.key, item.value, item.kcolor, item.vcolor)
        }

        item.params?.href?.let { href ->
            if (href.isNotEmpty()) {
                kvl.setOnClickListener {
                    WebViewActivity.start(context, item.params.href)
                }
            }
        }
        return kvl
    }

    /**
     * The cast in each branch assumes the type string matches the model subclass. Any other type
     * gives an empty View, so that part of the message shows nothing.
     */
    private fun inflateLayout(layout: ConvoLayout): View {
        return when (layout.type) {
            "composite" -> {
                inflateCompositeLayout(layout as ConvCompositeLayout)
            }

            "linear" -> {
                inflateLinearLayout(layout as ConvLinearLayout)
            }

            "grid" -> {
                inflateGridLayout(layout as ConvGridLayout)
            }

            "table" -> {
                inflateTableLayout(layout as ConvTableLayout)
            }

            else -> View(context)
        }
    }

    /**
     * Draws a 0.5dp grey full-width divider with 14dp margins on each side.
     */
    private fun inflateLine(item: Widget): View {
        return LinearLayout(context).apply {
            setBackgroundResource(R.color.color_d9d9d9)
            val height = dip(0.5f)
            layoutParams = LinearLayout.LayoutParams(-1, height).apply {
                val margin = dip(14)
                setMargins(margin, 0, margin, 0)
            }
        }
    }

    /**
     * Stacks all widgets vertically at full width. Unlike grid and table, it puts no cap on how
     * many widgets it shows.
     */
    private fun inflateLinearLayout(layout: ConvLinearLayout): LinearLayout {
        val verticalLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            setBackgroundResource(R.drawable.shape_convo_inplace_background)
        }

        layout.params?.widgets?.forEach { item ->
            val view = inflateWidget(item, layout)
            verticalLayout.addView(view)
        }

        return verticalLayout
    }
    /**
     * CheckResult is suppressed because the subscription returned by subscribe below is not kept.
     */
    @SuppressLint("CheckResult")
    private fun inflateRadioButton(
        radioButton: ConvRadioButton,
        layout: ConvoLayout
    ): View {

        // The cast requires the radio button's params to be RadioButtonReplyParams. params.height
        // is in dp; when it is null the height wraps its content, and the background defaults to
        // white.
        val params = radioButton.params as RadioButtonReplyParams
        val button = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, if (params.height != null) dip(params.height!!) else -2)
            gravity = Gravity.CENTER
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.parseColor(params.background ?: "#ffffff"))
        }
        val icon = ImageView(button.context).apply {
            layoutParams = LinearLayout.LayoutParams(dip(15), dip(15)).apply {
                marginEnd = dip(2)
            }
        }
        // When an icon exists, the width-filling params are replaced with zero width and weight 1,
        // so buttons with icons share a row evenly. Glide loads the 15dp icon in the background
        // and shows it before the text.
        params.icon?.let {
            button.layoutParams =
                LinearLayout.LayoutParams(0, if (params.height != null) button.dip(params.height!!) else -2).apply {
                    weight = 1f
                }
            Glide.with(button.context).load(it).into(icon)
            button.addView(icon)
        }

        val textView = TextView(button.context).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2)
            text = radioButton.title
            setTextColor(Color.parseColor(params.color ?: "#000000"))
            // params.size is treated as sp and defaults to 16.
            textSize = params.size?.toFloat() ?: 16F// sp
        }
        button.addView(textView)


        val appType = ServiceFactory.getInstance().options.appType

        // The button stays enabled unless clickable is false.
        button.isEnabled = params.clickable ?: true
        // The button stays visible when show is null, when show matches appType ignoring case, or
        // when appType is "all". For example, if show is "x" and appType is "y", the button is
        // GONE.
        button.visibility =
            if (params.show != null && (!appType.equals(params.show, true) && appType != "all")) View.GONE else View.VISIBLE
        // Taps reach onConvAction through the stream that noMoreClick returns, and 2000 ms is
        // passed as its argument.
        button.noMoreClick(2000L)
            .subscribe {
                mMessageItemListener?.onConvAction(message, layout, radioButton)
            }
        return button
    }

    @SuppressLint("SetTextI18n")
    private fun inflateTableLayout(layout: ConvTableLayout): View {
        val isFixed = layout.display.type == "fixed"  // 判断是否是键盘显示状态
        // The same spacer size is used between rows and between the cells of each row.
        val kDividerSize = if (isFixed) context.dip(5) else context.dip(6)
        val table = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // A fixed table fills its parent's width. Any other table with widgets is
            // maxContentWidth minus 3dp wide, for example 1080 - 9 = 1071 px at density 3, and
            // without widgets it wraps its content.
            layoutParams = ViewGroup.LayoutParams(
                if (isFixed) -1 else
                    (if ((layout.params?.widgets?.size ?: 0) > 0) (maxContentWidth) - dip(3) else -2), // 如果不是键盘显示状态，宽度是表格需要的宽度
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            // The GradientDrawable has no colour, so it only adds empty space of the given size.
            dividerDrawable = GradientDrawable().apply {
                setSize(kDividerSize, kDividerSize)
            }
            // Only the fixed (keyboard) table gets the grey panel background and the padding.
            if (isFixed) {
                setPadding(kDividerSize, dip(10), kDividerSize, dip(10))
                setBackgroundColor(Color.parseColor("#dee2e6"))
            }
        }

        // 如果表格存在文本并且不是键盘显示状态
        if (layout.params?.text?.isNotEmpty() == true && !isFixed) {
            // The bubble view is inflated against the table but not attached to it, so addView
            // below is what adds it. Its background comes from bubbleStateListDrawable for the
            // sender or receiver side.
            val textView = LayoutInflater.from(context)
                .inflate(R.layout.fc_item_msg_text, table, false) as TextView
            textView.apply {
                text = layout.params?.text
                gravity = Gravity.CENTER_VERTICAL
                minHeight = dip(40)
                setLineSpacing(0f, 1f)
                setTextColor(Color.parseColor("#222222"))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, context.attrDimensionPixelSize(R.attr.Bubble_textSize).toFloat())
                background = bubbleStateListDrawable(context, isSender)
                // The bubble spans the full width when widgets follow it and wraps its text
                // otherwise. It sits on the end side for the sender and on the start side for the
                // receiver.
                layoutParams = FrameLayout.LayoutParams(
                    if ((layout.params?.widgets?.size ?: 0) > 0) -1 else -2,
                    -2
                ).apply {
                    setMargins(0, 0, 0, dip(2))
                    gravity = if (isSender) Gravity.END else Gravity.START
                }
            }
            table.addView(textView);
        }

        // Uses the same 12-row and 4-cells-per-row cap as the grid.
        layout.params?.widgets?.take(12)?.forEach { lineWidgets ->
            val lineLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                dividerDrawable = GradientDrawable().apply {
                    setSize(kDividerSize, kDividerSize)
                }
            }

            // Every row is 40dp high. Only a table that is not fixed, on the receiver side, gets
            // the 6dp start margin.
            val layoutParams = if (isFixed || isSender) {
                ViewGroup.MarginLayoutParams(-1, lineLayout.dip(40))
            } else {
                ViewGroup.MarginLayoutParams(-1, lineLayout.dip(40)).apply {
                    marginStart = lineLayout.dip(6)
                }
            }
            // 如果表格没有文本
            if (layout.params?.text.isNullOrEmpty()) {
                // This end margin is added whether or not the table is fixed or on the sender
                // side.
                layoutParams.marginEnd = lineLayout.dip(6)
            }
            lineLayout.layoutParams = layoutParams

            lineWidgets.take(4).forEach {
                val view = inflateWidget(it, layout)
                lineLayout.addView(view)
            }

            table.addView(lineLayout)
        }
        return table
    }

    /**
     * Glide loads params.url into the image in the background. The image is shown full width,
     * scaled to fit inside a 14dp padding.
     */
    private fun inflateThumbnail(item: Widget): View {
        val imageView = ImageView(context).apply {
            val padding = dip(14)
            setPadding(padding, padding, padding, padding)
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        Glide.with(imageView.context).load(item.params.url).into(imageView)
        return imageView
    }

    /**
     * The cast in each branch depends on the type string matching the widget subclass. An unknown
     * type gives an empty View.
     */
    private fun inflateWidget(item: BaseWidget, layout: ConvoLayout): View {
        return when (item.type) {
            "button" -> {
                inflateButton(item as ConvButton, layout)
            }
            "footer" -> {
                inflateFooter(item as Widget, layout)
            }
            "header" -> {
                inflateHeader(item as Widget)
            }
            "item" -> {
                inflateItem(item as Widget, layout)
            }

            "kvlist" -> {
                inflateKVList(item as Widget)
            }

            "line" -> {
                inflateLine(item as Widget)
            }

            "thumbnail" -> {
                inflateThumbnail(item as Widget)
            }

            "linkText",
            "hypertext" -> {
                inflateHyperText(item as Widget)
            }

            "radioButton" -> {
                inflateRadioButton(item as ConvRadioButton, layout)
            }

            else -> View(context)
        }
    }

    /**
     * Entry point. Each call builds a new view tree from message.layout, and the click handlers it
     * sets hold this message and this listener.
     */
    fun inflate(): View {
        val layout = message.layout
        return inflateLayout(layout)
    }
}

/*
 * Builds the emoji keyboard adapter for an EmoticonsEditText, with one page set per emoji
 * category. A recent category comes first when Preferences holds earlier picks. Each page's grid
 * is created lazily and bound to one display listener that draws either an emoji cell or the
 * delete button. Tapping an emoji inserts it at the cursor and saves the updated recent list to
 * Preferences on every tap.
 */
package com.syvonix.finochat.utils

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.syvonix.finochat.repository.Preferences
import com.syvonix.finochat.sdkcommon.R
import java.util.LinkedList
import sj.keyboard.adpater.PageSetAdapter
import sj.keyboard.interfaces.EmoticonDisplayListener
import sj.keyboard.widget.EmoticonPageView
import sj.keyboard.widget.EmoticonsEditText

fun initEmotionKeyboard(editText: EmoticonsEditText): PageSetAdapter {

    // A mutable copy shared by pushEmotion and the recent page. Each page set takes its own
    // ArrayList copy, so later taps don't change pages that are already built.
    val recentEmotions = LinkedList(Preferences.recentEmotions)

    // Moves the emoji to the front of the recent list, keeping at most 20 entries
    val pushEmotion: (String) -> Unit = {
        recentEmotions.remove(it)
        recentEmotions.add(0, it)
        if (recentEmotions.size > 20) {
            // With 20 entries, a new pick makes 21 and the oldest one at the end is dropped. A
            // repeated pick is removed first, so it never appears twice.
            recentEmotions.removeLast()
        }
        Preferences.recentEmotions = recentEmotions
    }


    val emoticonDisplayListener: EmoticonDisplayListener<Any> = object : EmoticonDisplayListener<Any> {
        override fun onBindView(position: Int, parent: ViewGroup, viewHolder: sj.keyboard.adpater.EmoticonsAdapter.ViewHolder, emoticon: Any?, isDelBtn: Boolean) {
            val emojiBean = emoticon as? String
            // Cells with no String emoticon stay blank unless they are the delete button.
            if (emojiBean == null && !isDelBtn) {
                return
            }

            viewHolder.ly_root.setBackgroundResource(com.keyboard.view.R.drawable.selector_emoticon)
            viewHolder.tv_emoticon.setTextColor(Color.BLACK)

            if (isDelBtn) {
                viewHolder.tv_emoticon.setBackgroundResource(R.drawable.icon_del)
            } else {
                viewHolder.tv_emoticon.text = emojiBean
            }

            viewHolder.rootView.setOnClickListener {
                if (isDelBtn) {
                    // Sends a backspace key so the edit text's own key handling deletes the text,
                    // instead of this code editing it directly.
                    val event = KeyEvent(0, KeyEvent.KEYCODE_DEL)
                    editText.onKeyDown(KeyEvent.KEYCODE_DEL, event)
                } else {
                    if (TextUtils.isEmpty(emojiBean)) {
                        return@setOnClickListener
                    }
                    val selectionStart = editText.selectionStart
                    val editable = editText.text
                    editable.insert(selectionStart, emojiBean)
                    pushEmotion(emojiBean!!)
                }
            }
        }
    }

    val pageAdapter: sj.keyboard.interfaces.PageViewInstantiateListener<sj.keyboard.data.EmoticonPageEntity<*>> = object : sj.keyboard.interfaces.PageViewInstantiateListener<sj.keyboard.data.EmoticonPageEntity<*>> {
        override fun instantiateItem(container: ViewGroup, position: Int, pageEntity: sj.keyboard.data.EmoticonPageEntity<*>): View {
            var root = pageEntity.rootView
            // The grid is cached on the page entity and reused when the pager asks for the same
            // page again.
            if (root == null) {
                val gridView = EmoticonPageView(container.context)
                gridView.setNumColumns(pageEntity.row)
                pageEntity.rootView = gridView
                try {
                    val adapter = sj.keyboard.adpater.EmoticonsAdapter(container.context, pageEntity)
                    adapter.setOnDisPlayListener(emoticonDisplayListener)
                    gridView.emoticonsGridView.adapter = adapter
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                root = pageEntity.rootView
            }
            return root
        }
    }

    val builder = PageSetAdapter()
    // Map plus keeps insertion order, so emoji_recent becomes the first category.
    val emojis = if (recentEmotions.isNotEmpty()) {
        mapOf(Pair("emoji_recent", recentEmotions as List<String>)) + sj.keyboard.emoji.EmojiTable.getEmojis()
    } else {
        sj.keyboard.emoji.EmojiTable.getEmojis()
    }
    emojis.forEach {
        val key = it.key
        val emojiList = ArrayList(it.value)
        val pageSetEntity = sj.keyboard.data.EmoticonPageSetEntity.Builder<Any>()
        // row also sets the grid's column count in instantiateItem.
        pageSetEntity.setLine(3)
        pageSetEntity.setRow(7)
        pageSetEntity.setEmoticonList(emojiList)
        pageSetEntity.setShowIndicator(emojiList.size > 20)
        pageSetEntity.setIPageViewInstantiateItem(pageAdapter)
        pageSetEntity.setShowDelBtn(sj.keyboard.data.EmoticonPageEntity.DelBtnStatus.LAST)
        // The category key is also used, through the drawable scheme, as the tab icon URI.
        pageSetEntity.setIconUri(sj.keyboard.utils.imageloader.ImageBase.Scheme.DRAWABLE.toUri(key))
        pageSetEntity.setIconTint(R.color.emoji_tint_color)

        builder.add(pageSetEntity.build())
    }
    return builder
}

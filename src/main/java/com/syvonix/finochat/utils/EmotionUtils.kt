package com.syvonix.finochat.utils

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.syvonix.finochat.repository.Preferences
import com.syvonix.finochat.sdkcommon.R
import j.i.a.c
import java.util.LinkedList
import q.a.a.b
import q.a.d.a
import sj.keyboard.widget.EmoticonPageView
import sj.keyboard.widget.EmoticonsEditText

/**
 * Builds the emoticon keyboard for editText. When there are recent emojis, their page set comes
 * before the built-in sets.
 */
fun initEmotionKeyboard(editText: EmoticonsEditText): b {

    // A working copy. Every push writes the whole list back to Preferences.
    val recentEmotions = LinkedList(Preferences.recentEmotions)

    // Moves the emoji to the front of the recent list, keeping at most 20 entries
    val pushEmotion: (String) -> Unit = {
        recentEmotions.remove(it)
        recentEmotions.add(0, it)
        if (recentEmotions.size > 20) {
            // For example, picking a new emoji when 20 are stored makes 21 entries, so the oldest
            // is dropped. A repeated pick is removed first, so no entry is ever duplicated.
            recentEmotions.removeLast()
        }
        Preferences.recentEmotions = recentEmotions
    }


    val emoticonDisplayListener: a<Any> = object : a<Any> {
        override fun onBindView(position: Int, parent: ViewGroup, viewHolder: q.a.a.a.a, o: Any?, isDelBtn: Boolean) {
            val emojiBean = o as? String
            // A cell that is neither a string nor the delete button gets no binding.
            if (emojiBean == null && !isDelBtn) {
                return
            }

            viewHolder.b.setBackgroundResource(c.selector_emoticon)
            viewHolder.c.setTextColor(Color.BLACK)

            if (isDelBtn) {
                viewHolder.c.setBackgroundResource(R.drawable.icon_del)
            } else {
                viewHolder.c.text = emojiBean
            }

            viewHolder.a.setOnClickListener {
                if (isDelBtn) {
                    // Sends a DEL key press, so deleting works like backspace at the cursor.
                    val event = KeyEvent(0, KeyEvent.KEYCODE_DEL)
                    editText.onKeyDown(KeyEvent.KEYCODE_DEL, event)
                } else {
                    if (TextUtils.isEmpty(emojiBean)) {
                        return@setOnClickListener
                    }
                    val selectionStart = editText.selectionStart
                    val editable = editText.text
                    // Inserts at selectionStart. Any selected text stays after the emoji and is
                    // not replaced.
                    editable.insert(selectionStart, emojiBean)
                    pushEmotion(emojiBean!!)
                }
            }
        }
    }

    val pageAdapter: q.a.d.c<q.a.b.a<*>> = object : q.a.d.c<q.a.b.a<*>> {
        override fun instantiateItem(container: ViewGroup, position: Int, pageEntity: q.a.b.a<*>): View {
            var root = pageEntity.a()
            // The grid is built once per page and cached on the entity. If building the adapter
            // throws, the page is still returned, but without an adapter.
            if (root == null) {
                val gridView = EmoticonPageView(container.context)
                gridView.setNumColumns(pageEntity.e())
                pageEntity.a(gridView)
                try {
                    val adapter = q.a.a.a(container.context, pageEntity)
                    adapter.a(emoticonDisplayListener)
                    gridView.emoticonsGridView.adapter = adapter
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                root = pageEntity.a()
            }
            return root
        }
    }

    val builder = b()
    val emojis = if (recentEmotions.isNotEmpty()) {
        // Map plus keeps insertion order, so the recent page stays first.
        mapOf(Pair("emoji_recent", recentEmotions as List<String>)) + q.a.c.a.a()
    } else {
        q.a.c.a.a()
    }
    emojis.forEach {
        val key = it.key
        // This copy means later pushes leave this keyboard's recent page unchanged.
        val emojiList = ArrayList(it.value)
        val pageSetEntity = q.a.b.b.a<Any>()
        pageSetEntity.b(3)
        pageSetEntity.c(7)
        pageSetEntity.a(emojiList)
        pageSetEntity.a(emojiList.size > 20)
        pageSetEntity.a(pageAdapter)
        pageSetEntity.a(q.a.b.a.a.LAST)
        pageSetEntity.a(q.a.e.b.a.a.DRAWABLE.toUri(key))
        pageSetEntity.a(R.color.emoji_tint_color)

        builder.a(pageSetEntity.a())
    }
    return builder
}

package com.syvonix.finochat.components.utils

import android.content.Context
import io.noties.markwon.Markwon
import org.commonmark.node.Document
import org.commonmark.node.Node
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.Text

/**
 * The Markwon instance that renders markdown messages and texts.
 */
fun markwon(context: Context): Markwon = Markwon.create(context)

/**
 * Whether the parsed text holds any markdown element, i.e. anything other than plain paragraphs of
 * text and line breaks. Plain text parses into such nodes only.
 */
fun Node.hasMarkdownNode(): Boolean {
    if (this !is Document && this !is Paragraph && this !is Text && this !is SoftLineBreak) {
        return true
    }
    var child = firstChild
    while (child != null) {
        if (child.hasMarkdownNode()) {
            return true
        }
        child = child.next
    }
    return false
}

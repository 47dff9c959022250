/*
 * Builds two lookup tables, once, on first access to the object: one maps search-category labels
 * to type keys, the other maps the keys back to labels. Most labels come from string resources
 * through the session context, and three are fixed literals. The tables are inverses of each
 * other, so any change to one must be made in the other.
 */
package com.syvonix.finochat.finosearch.viewmodel

import android.content.Context
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.services.ServiceFactory
import java.util.HashMap

object HashContainer {
    val hashFromChn :HashMap<String,String>

    val hashFromType :HashMap<String,String>

    /**
     * Read on first access, so the session manager must already hold a context by then. This
     * property is declared before the init block, so it is set before the maps are built.
     */
    val context: Context = ServiceFactory.getInstance().sessionManager.context

    init {
        // If two labels resolve to the same text, hashMapOf keeps only the last pair with that
        // key.
        hashFromChn = hashMapOf(context.getString(R.string.all) to "none",
            context.getString(R.string.fino_search_type_messages) to "message",
            context.getString(R.string.fino_search_type_contact) to "contact",
            "知识库" to "knowledge_base",
            "小程序" to "applet",
            context.getString(R.string.fino_search_type_netdisk) to "netdisk",
            context.getString(R.string.fino_search_type_groups) to "chat",
            "共享盘" to "shareDisk")
        hashFromType = hashMapOf(
            "none" to context.getString(R.string.all),
            "message" to context.getString(R.string.fino_search_type_messages),
            "contact" to context.getString(R.string.fino_search_type_contact),
            "knowledge_base" to "知识库",
            "applet" to "小程序",
            "netdisk" to context.getString(R.string.fino_search_type_netdisk),
            "chat" to context.getString(R.string.fino_search_type_groups),
            "shareDisk" to "共享盘"
        )
    }
}

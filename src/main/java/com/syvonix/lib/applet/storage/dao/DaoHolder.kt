/*
 * Holds one shared database session and the last context passed to init; getDaoSession stays null
 * until init has run.
 */
package com.syvonix.lib.applet.storage.dao

import android.content.Context
import com.syvonix.lib.applet.db.entity.DaoMaster
import com.syvonix.lib.applet.db.entity.DaoSession

/**
 * The runtime's database session (used applets, report events), opened by FinAppClient.init.
 */
object DaoHolder {

    private var daoSession: DaoSession? = null

    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context
        // A repeated init only replaces the context and keeps the first session.
        if (daoSession == null) {
            daoSession = DaoMaster.newDevSession(context, "fin_applet.db")
        }
    }

    fun getDaoSession(): DaoSession? = daoSession
}

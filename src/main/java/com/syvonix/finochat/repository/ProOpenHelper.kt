package com.syvonix.finochat.repository

import android.content.Context
import com.syvonix.finochat.model.db.DaoMaster
import org.greenrobot.greendao.database.Database

/**
 * The open helper of release builds: a schema upgrade keeps the stored rows and only creates the
 * tables that are new, where DevOpenHelper drops everything.
 */
class ProOpenHelper(context: Context, name: String) : DaoMaster.OpenHelper(context, name) {

    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        DaoMaster.createAllTables(db, true)
    }
}

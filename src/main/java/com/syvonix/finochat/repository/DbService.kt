/*
 * Owns the single greenDAO session; init opens the database and must run before any other member,
 * since daoSession is lateinit and throws until it is set. start and stop only flip isStopped, and
 * stop also wipes the eight DAOs cleared by dropAllData.
 */
package com.syvonix.finochat.repository

import android.content.Context
import com.syvonix.finochat.model.db.DaoMaster
import com.syvonix.finochat.model.db.DaoSession
import com.syvonix.finochat.model.db.Friend
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.services.ServiceFactory
import org.greenrobot.greendao.database.Database

object DbService {
    lateinit var daoSession: DaoSession
        private set
    var isStopped: Boolean = true

    fun dropAllData() {
        daoSession.eventExtDao.deleteAll()
        daoSession.friendDao.deleteAll()
        daoSession.spaceFileDao.deleteAll()
        daoSession.groupDynamicDao.deleteAll()
        daoSession.organizationDao.deleteAll()
        daoSession.organizationUserDao.deleteAll()
        daoSession.statisticsEventDao.deleteAll()
        daoSession.externalUserDao.deleteAll()
    }

    fun getLocalContacts(): List<Friend> {
        // Non-bot friends, sorted by remark.
        return daoSession.friendDao.queryBuilder()
            .where(FriendDao.Properties.IsBot.eq(false))
            .orderAsc(FriendDao.Properties.Remark).list()
    }

    fun init(context: Context) {
        // Debug builds use greenDAO's DevOpenHelper, which drops and recreates all tables on a
        // schema upgrade; createAllTables with true only adds tables that are missing.
        val db: Database = (if (ServiceFactory.getInstance().options.isAppDebug) DaoMaster.DevOpenHelper(context, Constants.DB_NAME)
        else ProOpenHelper(context, Constants.DB_NAME)).writableDb
        DaoMaster.createAllTables(db, true)
        daoSession = DaoMaster(db).newSession()
    }

    fun start() {
        isStopped = false
    }

    fun stop() {
        isStopped = true
        dropAllData()
    }
}

/*
 * Sets up the local greenDAO database of nine entity tables and hands out sessions over it.
 * OpenHelper creates every table when the database file is first made. DevOpenHelper answers any
 * version change by dropping every table and recreating it, which loses all stored rows. A
 * DaoMaster wraps an open database and registers one config per DAO class, and each newSession
 * shares those configs with a new DaoSession. The create, drop and register lists name the same
 * nine DAOs and must be kept in step when an entity is added.
 */
package com.syvonix.finochat.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * The open helpers compare this with the version stored in the database file, so raising it
     * makes existing installs run onUpgrade, which for DevOpenHelper wipes every table.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        FriendDao.createTable(db, ifNotExists);
        EventExtDao.createTable(db, ifNotExists);
        StockDao.createTable(db, ifNotExists);
        SpaceFileDao.createTable(db, ifNotExists);
        GroupDynamicDao.createTable(db, ifNotExists);
        OrganizationDao.createTable(db, ifNotExists);
        OrganizationUserDao.createTable(db, ifNotExists);
        ExternalUserDao.createTable(db, ifNotExists);
        StatisticsEventDao.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        FriendDao.dropTable(db, ifExists);
        EventExtDao.dropTable(db, ifExists);
        StockDao.dropTable(db, ifExists);
        SpaceFileDao.dropTable(db, ifExists);
        GroupDynamicDao.dropTable(db, ifExists);
        OrganizationDao.dropTable(db, ifExists);
        OrganizationUserDao.dropTable(db, ifExists);
        ExternalUserDao.dropTable(db, ifExists);
        StatisticsEventDao.dropTable(db, ifExists);
    }

    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     * Convenience method using a {@link DevOpenHelper}.
     */
    public static DaoSession newDevSession(Context context, String name) {
        // Opening the writable database here runs onCreate or onUpgrade as needed, so on a device
        // holding an older schema version this call drops all stored data.
        Database db = new DaoMaster.DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    /**
     * Wraps the platform SQLiteDatabase in greenDAO's Database interface so both constructors end
     * in the same registration code.
     */
    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // The registrations must follow super so that daoConfigMap holds a config for each DAO
        // before any session is built from it.
        super(db, SCHEMA_VERSION);
        registerDaoClass(FriendDao.class);
        registerDaoClass(EventExtDao.class);
        registerDaoClass(StockDao.class);
        registerDaoClass(SpaceFileDao.class);
        registerDaoClass(GroupDynamicDao.class);
        registerDaoClass(OrganizationDao.class);
        registerDaoClass(OrganizationUserDao.class);
        registerDaoClass(ExternalUserDao.class);
        registerDaoClass(StatisticsEventDao.class);
    }

    @Override
    public DaoSession newSession() {
        // With the Session scope, loading the same key twice within one session returns the same
        // entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Drops all table on Upgrade! Use only during development.
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Rebuilding right after the drop is what lets onCreate pass false for ifNotExists
            // without meeting existing tables.
            onCreate(db);
        }
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // With false, the tables are expected not to exist yet, as in a newly created database
            // file.
            createAllTables(db, false);
        }
    }
}

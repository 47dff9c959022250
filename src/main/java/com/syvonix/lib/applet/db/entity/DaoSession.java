/*
 * Per-session holder for the two DAOs. Each registered DaoConfig is cloned from the master's map,
 * so identity caches belong to this session alone. The DAOs are built on those copies and
 * registered by entity class for the session's generic operations. clear empties both caches
 * without touching the database.
 */
package com.syvonix.lib.applet.db.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig finAppletDaoConfig;
    private final DaoConfig reportEventDaoConfig;

    private final FinAppletDao finAppletDao;
    private final ReportEventDao reportEventDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps initIdentityScope from altering the master's shared config used by other
        // sessions.
        finAppletDaoConfig = daoConfigMap.get(FinAppletDao.class).clone();
        finAppletDaoConfig.initIdentityScope(type);

        reportEventDaoConfig = daoConfigMap.get(ReportEventDao.class).clone();
        reportEventDaoConfig.initIdentityScope(type);

        finAppletDao = new FinAppletDao(finAppletDaoConfig, this);
        reportEventDao = new ReportEventDao(reportEventDaoConfig, this);

        registerDao(FinApplet.class, finAppletDao);
        registerDao(ReportEvent.class, reportEventDao);
    }

    public void clear() {
        finAppletDaoConfig.clearIdentityScope();
        reportEventDaoConfig.clearIdentityScope();
    }

    public FinAppletDao getFinAppletDao() {
        return finAppletDao;
    }

    public ReportEventDao getReportEventDao() {
        return reportEventDao;
    }

}

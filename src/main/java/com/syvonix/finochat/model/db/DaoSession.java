/*
 * Holds one DAO for each stored entity type, for a single database session. The constructor takes
 * the configs that DaoMaster registered and clones each one, so this session's identity scope
 * stays apart from other sessions built from the same map. It then sets the scope type, builds
 * each DAO on its clone, and registers it by entity class. clear() empties every cached scope
 * without touching the database.
 */
package com.syvonix.finochat.model.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig friendDaoConfig;
    private final DaoConfig eventExtDaoConfig;
    private final DaoConfig stockDaoConfig;
    private final DaoConfig spaceFileDaoConfig;
    private final DaoConfig groupDynamicDaoConfig;
    private final DaoConfig organizationDaoConfig;
    private final DaoConfig organizationUserDaoConfig;
    private final DaoConfig externalUserDaoConfig;
    private final DaoConfig statisticsEventDaoConfig;

    private final FriendDao friendDao;
    private final EventExtDao eventExtDao;
    private final StockDao stockDao;
    private final SpaceFileDao spaceFileDao;
    private final GroupDynamicDao groupDynamicDao;
    private final OrganizationDao organizationDao;
    private final OrganizationUserDao organizationUserDao;
    private final ExternalUserDao externalUserDao;
    private final StatisticsEventDao statisticsEventDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // daoConfigMap.get returns null for a DAO that DaoMaster never registered, and the clone()
        // call then throws a NullPointerException.
        friendDaoConfig = daoConfigMap.get(FriendDao.class).clone();
        // With the Session type, this DAO caches loaded entities by primary key, so two loads of
        // one key return the same object. The None type leaves it with no cache.
        friendDaoConfig.initIdentityScope(type);

        eventExtDaoConfig = daoConfigMap.get(EventExtDao.class).clone();
        eventExtDaoConfig.initIdentityScope(type);

        stockDaoConfig = daoConfigMap.get(StockDao.class).clone();
        stockDaoConfig.initIdentityScope(type);

        spaceFileDaoConfig = daoConfigMap.get(SpaceFileDao.class).clone();
        spaceFileDaoConfig.initIdentityScope(type);

        groupDynamicDaoConfig = daoConfigMap.get(GroupDynamicDao.class).clone();
        groupDynamicDaoConfig.initIdentityScope(type);

        organizationDaoConfig = daoConfigMap.get(OrganizationDao.class).clone();
        organizationDaoConfig.initIdentityScope(type);

        organizationUserDaoConfig = daoConfigMap.get(OrganizationUserDao.class).clone();
        organizationUserDaoConfig.initIdentityScope(type);

        externalUserDaoConfig = daoConfigMap.get(ExternalUserDao.class).clone();
        externalUserDaoConfig.initIdentityScope(type);

        statisticsEventDaoConfig = daoConfigMap.get(StatisticsEventDao.class).clone();
        statisticsEventDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has been cloned and scoped, because each DAO
        // takes its identity scope from the config passed to its constructor.
        friendDao = new FriendDao(friendDaoConfig, this);
        eventExtDao = new EventExtDao(eventExtDaoConfig, this);
        stockDao = new StockDao(stockDaoConfig, this);
        spaceFileDao = new SpaceFileDao(spaceFileDaoConfig, this);
        groupDynamicDao = new GroupDynamicDao(groupDynamicDaoConfig, this);
        organizationDao = new OrganizationDao(organizationDaoConfig, this);
        organizationUserDao = new OrganizationUserDao(organizationUserDaoConfig, this);
        externalUserDao = new ExternalUserDao(externalUserDaoConfig, this);
        statisticsEventDao = new StatisticsEventDao(statisticsEventDaoConfig, this);

        // Mapping each entity class to its DAO lets the base session's generic insert, load,
        // update and delete by entity find the right DAO.
        registerDao(Friend.class, friendDao);
        registerDao(EventExt.class, eventExtDao);
        registerDao(Stock.class, stockDao);
        registerDao(SpaceFile.class, spaceFileDao);
        registerDao(GroupDynamic.class, groupDynamicDao);
        registerDao(Organization.class, organizationDao);
        registerDao(OrganizationUser.class, organizationUserDao);
        registerDao(ExternalUser.class, externalUserDao);
        registerDao(StatisticsEvent.class, statisticsEventDao);
    }

    /**
     * Only the in-memory scopes are emptied; database rows stay, and the next load reads them
     * again. A config with no scope, as with the None type, has nothing to clear.
     */
    public void clear() {
        friendDaoConfig.clearIdentityScope();
        eventExtDaoConfig.clearIdentityScope();
        stockDaoConfig.clearIdentityScope();
        spaceFileDaoConfig.clearIdentityScope();
        groupDynamicDaoConfig.clearIdentityScope();
        organizationDaoConfig.clearIdentityScope();
        organizationUserDaoConfig.clearIdentityScope();
        externalUserDaoConfig.clearIdentityScope();
        statisticsEventDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the same DAO instance for the whole life of this session.
     */
    public FriendDao getFriendDao() {
        return friendDao;
    }

    public EventExtDao getEventExtDao() {
        return eventExtDao;
    }

    public StockDao getStockDao() {
        return stockDao;
    }

    public SpaceFileDao getSpaceFileDao() {
        return spaceFileDao;
    }

    public GroupDynamicDao getGroupDynamicDao() {
        return groupDynamicDao;
    }

    public OrganizationDao getOrganizationDao() {
        return organizationDao;
    }

    public OrganizationUserDao getOrganizationUserDao() {
        return organizationUserDao;
    }

    public ExternalUserDao getExternalUserDao() {
        return externalUserDao;
    }

    public StatisticsEventDao getStatisticsEventDao() {
        return statisticsEventDao;
    }

}

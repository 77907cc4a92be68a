/*
 * Builds the data access objects for six entity types on one database and hands them out through
 * getters. The constructor clones each DAO's configuration from the shared map and sets up that
 * clone's identity scope with the given type. It then creates each DAO on its clone with this
 * session as owner and registers it under its entity class, so the inherited session methods can
 * find the DAO for an entity. clear() later empties all six identity scopes, dropping cached
 * instances without touching the database.
 */
package com.garbelor.guide.question.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The config clones and DAOs are final and set only in the constructor, so each getter returns the
 * same instance for the session's whole lifetime.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Each config is this session's own clone, separate from the entry in the map it was built
     * from.
     */
    private final DaoConfig bannerInfoDaoConfig;
    private final DaoConfig cityInfoDaoConfig;
    private final DaoConfig communityInfoDaoConfig;
    private final DaoConfig communityKindInfoDaoConfig;
    private final DaoConfig personInfoDaoConfig;
    private final DaoConfig questionAnswerInfoDaoConfig;

    private final BannerInfoDao bannerInfoDao;
    private final CityInfoDao cityInfoDao;
    private final CommunityInfoDao communityInfoDao;
    private final CommunityKindInfoDao communityKindInfoDao;
    private final PersonInfoDao personInfoDao;
    private final QuestionAnswerInfoDao questionAnswerInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for every one of the six DAO classes; a missing key makes get
        // return null and the clone call throw NullPointerException.
        bannerInfoDaoConfig = daoConfigMap.get(BannerInfoDao.class).clone();
        // Setting up the scope on the clone rather than the shared map entry applies the chosen
        // identity scope type to this session only.
        bannerInfoDaoConfig.initIdentityScope(type);

        cityInfoDaoConfig = daoConfigMap.get(CityInfoDao.class).clone();
        cityInfoDaoConfig.initIdentityScope(type);

        communityInfoDaoConfig = daoConfigMap.get(CommunityInfoDao.class).clone();
        communityInfoDaoConfig.initIdentityScope(type);

        communityKindInfoDaoConfig = daoConfigMap.get(CommunityKindInfoDao.class).clone();
        communityKindInfoDaoConfig.initIdentityScope(type);

        personInfoDaoConfig = daoConfigMap.get(PersonInfoDao.class).clone();
        personInfoDaoConfig.initIdentityScope(type);

        questionAnswerInfoDaoConfig = daoConfigMap.get(QuestionAnswerInfoDao.class).clone();
        questionAnswerInfoDaoConfig.initIdentityScope(type);

        // All configs are prepared above before any DAO is built, because each DAO receives its
        // config at construction.
        bannerInfoDao = new BannerInfoDao(bannerInfoDaoConfig, this);
        cityInfoDao = new CityInfoDao(cityInfoDaoConfig, this);
        communityInfoDao = new CommunityInfoDao(communityInfoDaoConfig, this);
        communityKindInfoDao = new CommunityKindInfoDao(communityKindInfoDaoConfig, this);
        personInfoDao = new PersonInfoDao(personInfoDaoConfig, this);
        questionAnswerInfoDao = new QuestionAnswerInfoDao(questionAnswerInfoDaoConfig, this);

        // Registration maps an entity class to its DAO so the session's generic calls that take an
        // entity or a class reach the right DAO.
        registerDao(BannerInfo.class, bannerInfoDao);
        registerDao(CityInfo.class, cityInfoDao);
        registerDao(CommunityInfo.class, communityInfoDao);
        registerDao(CommunityKindInfo.class, communityKindInfoDao);
        registerDao(PersonInfo.class, personInfoDao);
        registerDao(QuestionAnswerInfo.class, questionAnswerInfoDao);
    }
    
    /**
     * Only the in-memory identity scopes are emptied; database rows stay as they are, and later
     * loads build fresh instances.
     */
    public void clear() {
        bannerInfoDaoConfig.clearIdentityScope();
        cityInfoDaoConfig.clearIdentityScope();
        communityInfoDaoConfig.clearIdentityScope();
        communityKindInfoDaoConfig.clearIdentityScope();
        personInfoDaoConfig.clearIdentityScope();
        questionAnswerInfoDaoConfig.clearIdentityScope();
    }

    public BannerInfoDao getBannerInfoDao() {
        return bannerInfoDao;
    }

    public CityInfoDao getCityInfoDao() {
        return cityInfoDao;
    }

    public CommunityInfoDao getCommunityInfoDao() {
        return communityInfoDao;
    }

    public CommunityKindInfoDao getCommunityKindInfoDao() {
        return communityKindInfoDao;
    }

    public PersonInfoDao getPersonInfoDao() {
        return personInfoDao;
    }

    public QuestionAnswerInfoDao getQuestionAnswerInfoDao() {
        return questionAnswerInfoDao;
    }

}

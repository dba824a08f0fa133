/*
 * Gives one RequestDao bound to a cloned config, so each session keeps its own identity scope of
 * Request entities.
 */
package com.meldelix.core.net.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The session of the request database: holds the RequestDao (greenDAO 2.1 session form).
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig requestDaoConfig;

    private final RequestDao requestDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that initIdentityScope sets this session's scope without touching the master's
        // shared config.
        requestDaoConfig = daoConfigMap.get(RequestDao.class).clone();
        requestDaoConfig.initIdentityScope(type);

        requestDao = new RequestDao(requestDaoConfig, this);

        // Lets the session's generic entity methods find the DAO for Request.
        registerDao(Request.class, requestDao);
    }

    /**
     * Empties the identity scope only; rows in the database stay.
     */
    public void clear() {
        requestDaoConfig.getIdentityScope().clear();
    }

    public RequestDao getRequestDao() {
        return requestDao;
    }

}

/*
 * Singleton wrapper over the ORMLite Dao for FavoriteVo. The find methods take the first row of a
 * filtered query and return null on no match or error. The list method returns an empty list on
 * error. deleteBySelect first queries the matching rows, then deletes them one by one inside a
 * single transaction, so either all are removed or none are.
 */
package com.normetia.hc.model;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.normetia.hc.MyApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FavoriteVoDao {
    private static FavoriteVoDao instance;

    private Dao<FavoriteVo, String> dao;

    private FavoriteVoDao() {
        dao = MyApplication.instance.getDatabaseHelper().getFavoriteDao();
    }

    public static FavoriteVoDao getInstance() {
        if (instance == null)
            instance = new FavoriteVoDao();
        return instance;
    }

    public FavoriteVo findLatestByUserName(String userName) {
        try {
            QueryBuilder<FavoriteVo, String> query = dao.queryBuilder();
            List<FavoriteVo> favoriteList = query.orderBy(FavoriteVo.FAVORITE_DATE, false)
                    .where().eq(FavoriteVo.USER_NAME, userName).query();
            // An empty result makes get(0) throw, and the broad catch turns that into null. So
            // null means either no favorite or a failed query.
            return favoriteList.get(0);
        } catch (Exception e) {
            Log.e("", e.toString());
        }
        return null;
    }

    /**
     * 在事务中删除指定模式选择的所有收藏记录
     * @param currentSelect
     */
    public boolean deleteBySelect(int currentSelect) {
        try {
            QueryBuilder<FavoriteVo, String> query = dao.queryBuilder();
            // Filters only on mode_select, so it matches rows from every user.
            final List<FavoriteVo> favoriteList = query.where()
                    .eq(FavoriteVo.MODE_SELECT, currentSelect).query();
            // False is returned without opening a transaction, so false means either nothing
            // matched or the delete failed.
            if (favoriteList == null || favoriteList.isEmpty())
                return false;
            ConnectionSource connectionSource = dao.getConnectionSource();
            TransactionManager transactionManager = new TransactionManager(connectionSource);
            Callable<Boolean> callable = new Callable<Boolean>() {
                @Override
                public Boolean call() throws SQLException {
                    for (FavoriteVo fvo : favoriteList) {
                        // The deleted-row count is ignored. Only a thrown SQLException makes the
                        // transaction roll back.
                        dao.delete(fvo);
                    }
                    return true;
                }
            };
            return transactionManager.callInTransaction(callable);
        } catch (Exception e) {
            Log.e("", e.toString());
            return false;
        }
    }

    public boolean insert(FavoriteVo favoriteVo) {
        try {
            dao.create(favoriteVo);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Errors are printed and not reported, so the caller cannot tell whether the row was removed.
     */
    public void delete(FavoriteVo oldFavorite) {
        try {
            dao.delete(oldFavorite);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public FavoriteVo findByModeAndDuration(String userName, int currentMode,
                                            String modePosition, int treatType, int duration) {
        try {
            QueryBuilder<FavoriteVo, String> query = dao.queryBuilder();
            // Five equality filters that do not include level, so rows that differ only in level
            // all match. The first one in database order is returned.
            List<FavoriteVo> favoriteList = query.where()
                    .eq(FavoriteVo.MODE_SELECT, currentMode).and()
                    .eq(FavoriteVo.MODE_POSITION, modePosition).and()
                    .eq(FavoriteVo.USER_NAME, userName).and()
                    .eq(FavoriteVo.MODE_TREAT_TYPE, treatType).and()
                    .eq(FavoriteVo.DURATION, duration).query();
            return favoriteList.get(0);
        } catch (Exception e) {
            Log.e("", e.toString());
        }
        return null;
    }

    public FavoriteVo findByMode(String userName, int currentMode,
                                 String modePosition, int treatType) {
        try {
            QueryBuilder<FavoriteVo, String> query = dao.queryBuilder();
            // Same as findByModeAndDuration without the duration filter, so it can match several
            // rows and returns the first in database order.
            List<FavoriteVo> favoriteList = query.where()
                    .eq(FavoriteVo.MODE_SELECT, currentMode).and()
                    .eq(FavoriteVo.MODE_POSITION, modePosition).and()
                    .eq(FavoriteVo.USER_NAME, userName).and()
                    .eq(FavoriteVo.MODE_TREAT_TYPE, treatType).query();
            return favoriteList.get(0);
        } catch (Exception e) {
            Log.e("", e.toString());
        }
        return null;
    }

    /**
     *
     * @param userName
     * @return 最近15个用户数据
     */
    public List<FavoriteVo> listRecentByUserName(String userName) {
        try {
            QueryBuilder<FavoriteVo, String> query = dao.queryBuilder();
            // Gives the newest 15 rows by the text of favorite_date. ORMLite emits LIMIT after
            // ORDER BY, whatever order the builder calls are made in.
            return query.limit(15L).orderBy(FavoriteVo.FAVORITE_DATE, false)
                    .where().eq(FavoriteVo.USER_NAME, userName).query();
        } catch (Exception e) {
            Log.e("", e.toString());
        }
        return new ArrayList<FavoriteVo>();
    }

}

/*
 * Wraps the ORMLite Dao for CustomizeVo in a lazily created singleton. Read methods turn any
 * exception into an empty list or false, so callers never see an error. Writes go through
 * runInTransaction, which runs applyOperation inside a TransactionManager. That method throws when
 * fewer rows change than were passed, and the throw makes the whole batch roll back.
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

/**
 *
 * 自定义数据Dao工具类
 *
 */
public class CustomizeVoDao {
    private static CustomizeVoDao instance;
    private Dao<CustomizeVo, String> dao;

    private CustomizeVoDao() {
        // MyApplication.instance and its database helper must exist before getInstance first runs,
        // because the constructor reads them without a check.
        dao = MyApplication.instance.getDatabaseHelper().getCustomizeDao();
    }

    /**
     * 获取单例
     */
    public static CustomizeVoDao getInstance() {
        if (instance == null)
            instance = new CustomizeVoDao();
        return instance;
    }

    /**
     * 根据用户名获取所有保存过的数据(按日期升序)
     *
     * @param userName
     * @return
     */
    public List<CustomizeVo> listByUserName(String userName) {
        try {
            QueryBuilder<CustomizeVo, String> queryBuilder = dao.queryBuilder();
            // 按自定义名称分組，相同數據都彙總成一條
            queryBuilder.groupBy(CustomizeVo.CUSTOMIZE_NAME);
            // Returns one entry per customize_name for the user, listed by date from oldest to
            // newest.
            queryBuilder.orderBy(CustomizeVo.DATE, true);
            // An exception is swallowed and an empty list is returned, so a failed query looks the
            // same as a user with no saved data.
            return queryBuilder.where().eq(CustomizeVo.USER_NAME, userName).query();
        } catch (Exception e) {
            return new ArrayList<CustomizeVo>();
        }
    }

    /**
     * 根据用户名和自定义名称获取所有保存过的數據列表
     * @param userName
     * @param customize_name
     * @return
     */
    public List<CustomizeVo> listByUserAndName(String userName,String customize_name) {
        try {
            QueryBuilder<CustomizeVo, String> queryBuilder = dao.queryBuilder();
            // Returns every row of one named program, ungrouped, in the order the database gives
            // them.
            return queryBuilder.where().eq(CustomizeVo.USER_NAME, userName)
                    .and().eq(CustomizeVo.CUSTOMIZE_NAME, customize_name)
                    .query();
        } catch (Exception e) {
            return new ArrayList<CustomizeVo>();
        }
    }

    /**
     * 判断自定义是否已经存在
     * @param userName
     * @param customize_name
     * @return
     */
    public boolean existsByUserAndName(String userName,String customize_name) {
        try {
            QueryBuilder<CustomizeVo, String> queryBuilder = dao.queryBuilder();
            List<CustomizeVo> customizeVos = queryBuilder.where().eq(CustomizeVo.USER_NAME, userName)
                    .and().eq(CustomizeVo.CUSTOMIZE_NAME, customize_name)
                    .query();
            // True once at least one row matches. On an exception the error is logged and false is
            // returned, so a failure reads as "not present".
            return  !customizeVos.isEmpty();
        } catch (Exception e) {
            Log.e("",e.toString());
            return false;
        }
    }

    /**
     * 操作符号 1--插入 2--删除 3--更新
     */
    public final static int INSERT = 1;
    /**
     * These codes are matched by applyOperation's switch. Any other value leaves every row
     * untouched.
     */
    public final static int DELETE = 2;
    public final static int UPDATE = 3;

    /**
     * 事务处理
     *
     * @param customizeVos      插入 更新 删除的数据列表
     * @param opt               操作符号 1--插入 2--删除 3--更新
     * @param newMode 如果是插入操作 需要给出其对应的自定义名称
     * @return 事务执行是否成功
     */
    public boolean runInTransaction(final List<CustomizeVo> customizeVos, final int opt, final String newMode) {
        // A new TransactionManager is built on the dao's connection for each call, so the
        // transaction covers only this one batch.
        ConnectionSource connectionSource = dao.getConnectionSource();
        TransactionManager transactionManager = new TransactionManager(connectionSource);
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // 部分失败时抛出异常, 让事务回滚
                if (!applyOperation(customizeVos, opt, newMode)) {
                    throw new SQLException("customize operation " + opt + " failed");
                }
                return true;
            }
        };
        boolean result = false;
        try {
            // A SQLException from the callable or from commit is caught here and result stays
            // false. Example: three rows to delete where only two are removed gives count 2, not
            // 3, so applyOperation returns false, the callable throws, the batch rolls back and
            // false is returned.
            result = transactionManager.callInTransaction(callable);
        } catch (SQLException e) {
        }
        return result;
    }

    /**
     * 操作
     * 1--插入 2--删除 3--更新
     * @param customizeVos
     * @param opt
     * @param newName 插入时需要给出其对应的自定义名称
     * @return 受影响行数是否等于列表大小
     */
    private boolean applyOperation(List<CustomizeVo> customizeVos, int opt,String newName) {
        // Adds up the affected-row counts returned by create, delete and update, to compare with
        // the list size at the end.
        int count = 0;
        try {
            for (CustomizeVo customizeVo : customizeVos) {
                switch (opt) {
                    case INSERT:
                        // Each item's customize_name is overwritten with newName before it is
                        // inserted, so the caller's objects are changed.
                        customizeVo.customize_name = newName;
                        count += dao.create(customizeVo);
                        break;
                    case DELETE:
                        count += dao.delete(customizeVo);
                        break;
                    case UPDATE:
                        count += dao.update(customizeVo);
                        break;
                    default:
                        //无操作
                }
            }
        } catch (SQLException e) {
            // A SQLException stops the loop partway through. The count then stays below the list
            // size, so false is returned and the caller's transaction rolls back.
            e.printStackTrace();
        }
        // An empty list gives 0 == 0, which is true. An unknown opt leaves count at 0, so it
        // succeeds only for an empty list: opt 4 with two items returns false.
        if (count == customizeVos.size())
            return true;
        else
            return false;
    }

}

/*
 * Singleton wrapper over the ORMLite Dao for UserVo. Lookups by name, by name and password, and by
 * name and answer return the first match or null. The existence checks return false on error.
 * Insert and update report success as a boolean, and errors are logged.
 */
package com.normetia.hc.model;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.normetia.hc.MyApplication;

import java.sql.SQLException;
import java.util.List;

public class UserDao {
	private static UserDao instance;

	private Dao<UserVo, String> dao;

	private UserDao() {
		dao = MyApplication.instance.getDatabaseHelper().getUserDao();
	}

	public static UserDao getInstance() {
		if (instance == null)
			instance = new UserDao();
		return instance;
	}

	/**
	 * 根据用户名和密码查询UserVo
	 * 
	 * @param userName
	 * @param password
	 * @return
	 */
	public UserVo findByCredentials(String userName, String password) {
		try {
			QueryBuilder<UserVo, String> query = dao.queryBuilder();
			// Matches the stored password column by exact equality, so the password must be stored
			// in the same form it is passed here.
			List<UserVo> userList = query.where()
					.eq(UserVo.USER_NAME, userName).and()
					.eq(UserVo.USER_PASSWORD, password).query();
			// No match makes get(0) throw, and the exception is logged and becomes null.
			return userList.get(0);
		} catch (Exception e) {
			Log.e("", e.toString());
		}
		return null;
	}

	/**
	 * 保存用户
	 * 
	 * @param user
	 * @return
	 */
	public boolean insert(UserVo user) {
		try {
			// create does not check for an existing userName. existsByUserName is the separate
			// check for that.
			dao.create(user);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 是否已经有用户存在
	 * 
	 * @param userName
	 * @return
	 */
	public boolean existsByUserName(String userName) {
		try {
			QueryBuilder<UserVo, String> query = dao.queryBuilder();
			List<UserVo> userList = query.where()
					.eq(UserVo.USER_NAME, userName).query();
			return !userList.isEmpty();
		} catch (Exception e) {
			Log.e("", e.toString());
		}
		return false;
	}

	/**
	 * 根据用户名查找用户
	 * 
	 * @param userName
	 * @return
	 */
	public UserVo findByUserName(String userName) {
		try {
			QueryBuilder<UserVo, String> query = dao.queryBuilder();
			List<UserVo> userList = query.where()
					.eq(UserVo.USER_NAME, userName).query();
			return userList.get(0);
		} catch (Exception e) {
			Log.e("", e.toString());
		}
		return null;
	}

	/**
	 * 根据用户名和答案查询用户
	 * 
	 * @param userName
	 * @param answer
	 * @return
	 */
	public UserVo findByUserNameAndAnswer(String userName, String answer) {
		try {
			QueryBuilder<UserVo, String> query = dao.queryBuilder();
			// Exact match on the stored answer. This is the lookup that pairs a name with the
			// answer to its question.
			List<UserVo> userList = query.where()
					.eq(UserVo.USER_NAME, userName).and()
					.eq(UserVo.USER_ANSWER, answer).query();
			return userList.get(0);
		} catch (Exception e) {
			Log.e("", e.toString());
		}
		return null;
	}

	/**
	 * 是否有已经存在的用户
	 * 
	 * @return
	 */
	public boolean hasAnyUser() {
		try {
			QueryBuilder<UserVo, String> query = dao.queryBuilder();
			// queryForFirst returns null on an empty table, which gives false.
			UserVo user = query.queryForFirst();
			return (user != null);
		} catch (Exception e) {
			Log.e("", e.toString());
		}
		return false;
	}

	/**
	 * 修改用户信息
	 * 
	 * @param user
	 * @return
	 */
	public boolean update(UserVo user) {
		try {
			// update finds the row by id, so the object must carry an id from an earlier read. The
			// affected-row count is ignored, so true is returned even when no row matched.
			dao.update(user);
			return true;
		} catch (Exception e) {
			Log.e("", e.toString());
		}
		return false;
	}

}

/*
 * Singleton wrapper over the record Dao that holds McuDataVo rows. It reads a row by primary key
 * and saves with createOrUpdate, turning errors into null or false.
 */
package com.normetia.hc.model;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.normetia.hc.MyApplication;

import java.sql.SQLException;

/**
 * McuData工具类
 * 
 * 
 */
public class McuDataDao {
	private static McuDataDao instance;

	private Dao<McuDataVo, String> dao;

	private McuDataDao() {
		dao = MyApplication.instance.getDatabaseHelper().getRecordDao();
	}

	public static McuDataDao getInstance() {
		if (instance == null)
			instance = new McuDataDao();
		return instance;
	}

	/**
	 * 根据id查询McuDataVo
	 * 
	 * @param userId
	 */
	public McuDataVo findById(String userId) {
		try {
			// The key is a String because the Dao is typed with String keys. queryForId returns
			// null when no row has that id, and an exception also ends in null.
			return dao.queryForId(userId);
		} catch (Exception e) {
			Log.e("McuDataVo", e.toString());
		}
		return null;
	}

	/**
	 * 保存McuDataVo
	 * 
	 * @param mcuData
	 * @return
	 */
	public boolean save(McuDataVo mcuData) {
		try {
			// Whether this inserts or updates depends on whether a row with the object's id
			// already exists.
			dao.createOrUpdate(mcuData);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

}

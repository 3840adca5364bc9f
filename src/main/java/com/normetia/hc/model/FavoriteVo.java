/*
 * Maps a user's saved favorite mode to the ORMLite table favorite_vo: mode select, position, treat
 * type, level, duration and the time it was saved. favorite_date is stored as a String, so
 * FavoriteVoDao's ordering on it compares the stored text. Queries in FavoriteVoDao use the
 * column-name constants declared here.
 */
package com.normetia.hc.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 收藏数据
 * 
 */
@DatabaseTable(tableName = "favorite_vo")
public class FavoriteVo implements Serializable {

	private static final long serialVersionUID = 13336627L;
	
	public static final String USER_NAME = "userName";
	
	public static final String USER_ID = "id";

	/** 模式*/
	public static final String MODE_SELECT = "mode_select";
	/** 位置*/
	public static final String MODE_POSITION = "mode_position";
	/** 类型*/
	public static final String MODE_TREAT_TYPE = "mode_treat_type";
	/** 档位*/
	public static final String LEVEL = "level";
	/** 时长*/
	public static final String DURATION = "duration";
	/** 收藏时间*/
	public static final String FAVORITE_DATE = "favorite_date";
	
	@DatabaseField(columnName = MODE_SELECT)
	public int mode_select;
	
	@DatabaseField(columnName = MODE_POSITION)
	public String mode_position;
	
	/**
	 * The defaults of 1 here and on level and duration apply to objects built in code. Rows read
	 * back take the stored values.
	 */
	@DatabaseField(columnName = MODE_TREAT_TYPE)
	public int mode_treat_type = 1;

	@DatabaseField(columnName = FAVORITE_DATE)
	public String favorite_date;

	@DatabaseField(columnName = LEVEL)
	public int level = 1;

	@DatabaseField(columnName = DURATION)
	public int duration = 1;

	/**
	 * USER_ID is the column name of this generated row key.
	 */
	@DatabaseField(generatedId = true, columnName = USER_ID)
	public int id;

	@DatabaseField(columnName = USER_NAME)
	public String userName;

}

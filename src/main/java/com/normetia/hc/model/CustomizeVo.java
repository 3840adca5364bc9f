/*
 * Maps one saved step of a user's custom program to the ORMLite table customizeVovo: level,
 * duration, body parts, treat and press types, sort order and date. Rows are tied to their owner
 * by userName and to their program by customize_name, so several rows can share one name.
 * CustomizeVoDao builds its queries from the column-name constants declared here.
 */
package com.normetia.hc.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * 自定义数据
 * 
 */
@DatabaseTable(tableName = "customizeVovo")
public class CustomizeVo implements Serializable {

	private static final long serialVersionUID = 13332427L;

	public static final String USER_NAME = "userName";
	public static final String BODY_PARTS = "body_parts";
	public static final String TREAT_TYPE = "treat_type";
	public static final String PRESS_TYPE = "press_type";
	public static final String SORT = "sort";
	/** 档位 */
	@DatabaseField(columnName = LEVEL)
	public int level = 0;
	/** 时间 */
	@DatabaseField(columnName = DURATION)
	public int duration = 0;
	/**
	 * LEVEL and DURATION are compile-time constants, so the annotations above can use them even
	 * though they are declared later in the class.
	 */
	public static final String LEVEL = "level";
	public static final String DURATION = "duration";
	/**
	 * No column is named through USER_ID. The generated key at the id field has no columnName, so
	 * ORMLite uses the field name "id", which is the same text.
	 */
	public static final String USER_ID = "id";
	/** 日期 */
	public static final String DATE = "date";
	/**自定义名称*/
	public static final String CUSTOMIZE_NAME = "customize_name";

	@DatabaseField(columnName = SORT)
	public int sort = 0;

	@DatabaseField(columnName = DATE)
	public Date date;

	@DatabaseField(columnName = BODY_PARTS)
	public String body_parts;

	/**
	 * Assigned by the database on insert, so an object built in code has 0 here until it is
	 * created.
	 */
	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField(columnName = TREAT_TYPE)
	public int treat_type;

	@DatabaseField(columnName = CUSTOMIZE_NAME)
	public String customize_name;

	@DatabaseField(columnName = PRESS_TYPE)
	public String press_type;

	@DatabaseField(columnName = USER_NAME)
	public String userName;

}

/*
 * Maps a user account to the ORMLite table uservo: name, gender, password, security question and
 * answer, phone number, remember flag and a head portrait image as bytes. UserDao queries by the
 * name, password and answer constants declared here. The key is generated by the database on
 * insert.
 */
package com.normetia.hc.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 用户数据
 * 
 */
@DatabaseTable(tableName = "uservo")
public class UserVo implements Serializable {

	private static final long serialVersionUID = 13333425L;

	public static final String USER_ID = "id";
	public static final String USER_NAME = "userName";
	public static final String USER_GENDER = "gender";
	public static final String USER_PASSWORD = "password";
	public static final String USER_QUESTION = "question";
	public static final String USER_ANSWER = "answer";
	public static final String USER_TEL_NUMBER = "tel_number";
	public static final String USER_IS_REMEMBER = "is_remember";
	public static final String BITMAP_HEAD_PORTRAIT = "bitmap_head_portrait";

	@DatabaseField(columnName = USER_ID, generatedId = true)
	public int id;

	@DatabaseField(columnName = USER_NAME)
	public String userName;

	@DatabaseField(columnName = USER_GENDER)
	public int gender;

	@DatabaseField(columnName = USER_PASSWORD)
	public String password;

	@DatabaseField(columnName = USER_QUESTION)
	public String question;

	@DatabaseField(columnName = USER_ANSWER)
	public String answer;

	@DatabaseField(columnName = USER_TEL_NUMBER)
	public String tel_number;

	@DatabaseField(columnName = USER_IS_REMEMBER)
	public int is_remember = 0;
	
	/**
	 * DataType.BYTE_ARRAY stores the image bytes as they are in one column.
	 */
	@DatabaseField(columnName = BITMAP_HEAD_PORTRAIT,dataType=DataType.BYTE_ARRAY)
	public byte[] bitmap_head_portrait;

}

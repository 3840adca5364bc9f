/*
 * Maps the device's current state to the ORMLite table mcuDataVo: mode selections, treat type,
 * level, scene position and name, mode position, a recover flag and butType. The column names are
 * literal strings, not shared constants, so queries by column must spell them exactly as written
 * here.
 */
package com.normetia.hc.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * MCU数据
 * 
 */
@DatabaseTable(tableName = "mcuDataVo")
public class McuDataVo implements Serializable {

	/** 模式选择 */
	@DatabaseField(columnName = "modeSelectNub")
	public int modeSelect = 1;
	/** 模式切换 */
	@DatabaseField(columnName = "modeSelecbNubTwo")
	public int modeSelectTwo = 1;
	/** 模式类型选择 */
	@DatabaseField(columnName = "modeTreatTypeNub")
	public int modeTreatType = 1;
	/** 当前档位 */
	@DatabaseField(columnName = "currentLevelValue")
	public int currentLevel = 1;
	@DatabaseField(columnName = "scenePosition")
	public int scenePosition = 0;
	@DatabaseField(columnName = "is_recover")
	public boolean isRecover = true;

	/**
	 * id
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	public int id = 1;
	/**
	 * 场景名称
	 */
	@DatabaseField(columnName = "sceneName")
	public String sceneName;
	/**
	 * 模式位置
	 */
	@DatabaseField(columnName = "modetPosniontString")
	public String  modePosition;

	/** 数据类型 */
	@DatabaseField(columnName = "but_type")
	public int butType;

}

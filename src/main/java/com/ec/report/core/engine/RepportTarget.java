/*
 * Describes how one report field maps to a storage column: field code and display name, data type,
 * target table and column, a use-type byte, and a key number. The fields are package-visible so
 * that TargetSupportbase can sort by keynumber directly.
 */
package com.ec.report.core.engine;

public class RepportTarget {

	public RepportTarget(String field, String filedname, byte type, String tablename, String columnname, byte usetype, int keynumber) {
		this.targetField = field;
		this.type = type;
		this.targetTableName = tablename;
		this.targetColumnName = columnname;
		this.filedname = filedname;
		this.usetype = usetype;
		this.keynumber = keynumber;
	}

	String targetField;

	String filedname;

	byte type;

	String targetTableName;

	String targetColumnName;

	byte usetype;

	/**
	 * A value above zero marks the column as part of the primary key, and its value gives the
	 * key's position when TargetSupportbase sorts the keys.
	 */
	int keynumber;

	public static final byte COLUMN_TYPE_PUBLIC = 1;

	public static final byte COLUMN_TYPE_METRIC = 2;

	public String getTargetTableName() {
		return targetTableName;
	}

	public String getTargetColumnName() {
		return targetColumnName;
	}

	public void setTargetTableName(String targetTableName) {
		this.targetTableName = targetTableName;
	}

	public void setTargetColumnName(String targetColumnName) {
		this.targetColumnName = targetColumnName;
	}

	public byte getUseType() {
		return usetype;
	}

	public String getTargetField() {
		return targetField;
	}

	public byte getType() {
		return type;
	}

	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}

	public void setType(byte dataType) {
		this.type = dataType;
	}

	public String getFiledname() {
		return filedname;
	}

	public void setFiledname(String filedname) {
		this.filedname = filedname;
	}
}

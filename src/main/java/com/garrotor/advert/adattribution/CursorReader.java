package com.garrotor.advert.adattribution;

import android.database.Cursor;

/**
 * Reads columns by name, with a fallback when the result set has no such column. It does not close
 * the cursor; whoever opened it does.
 */
class CursorReader {
	private final Cursor cursor;
	
	public CursorReader(Cursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * Read a string from the cursor.
	 * 
	 * @param columnName the column name
	 * @param defaultValue The default value to return if the column is missing
	 * @return the string matching the column, or the default value if the column does not exist
	 */
	public String getString(String columnName, String defaultValue) {
		int columnIndex = cursor.getColumnIndex(columnName);
		// The default applies only when the column is absent. A present column holding SQL NULL is
		// still read through the cursor.
		return columnIndex >= 0 ? cursor.getString(columnIndex) : defaultValue;
	}
	
	/**
	 * Read an integer from the cursor
	 * 
	 * @param columnName The column name
	 * @param defaultValue The default value to return if the column is missing
	 * @return the int matching the column, or the default value if the column does not exist
	 */
	Integer getInteger(String columnName, Integer defaultValue) {
		int columnIndex = cursor.getColumnIndex(columnName);
		return columnIndex >= 0 ? cursor.getInt(columnIndex) : defaultValue;
	}

	/**
	 * Same rule as getString: the default only covers a missing column.
	 */
	float getFloat(String columnName, float defaultValue) {
		int columnIndex = cursor.getColumnIndex(columnName);
		return columnIndex >= 0 ? cursor.getFloat(columnIndex) : defaultValue;
	}

	double getDouble(String columnName, double defaultValue) {
		int columnIndex = cursor.getColumnIndex(columnName);
		return columnIndex >= 0 ? cursor.getDouble(columnIndex) : defaultValue;
	}
}

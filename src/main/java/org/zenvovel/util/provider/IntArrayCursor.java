/*
 * Exposes an int array as a cursor with a single column, "value", and one row per element. Every
 * getter ignores the column index and reads the element at the current position, which
 * AbstractCursor keeps as the caller moves.
 */
package org.zenvovel.util.provider;

import android.database.AbstractCursor;

/**
 * One row per int, in a single integer column.
 */
public class IntArrayCursor extends AbstractCursor {
	private final int[] data;

	public IntArrayCursor(int[] data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public String[] getColumnNames() {
		return new String[] { "value" };
	}

	@Override
	public String getString(int column) {
		return String.valueOf(data[getPosition()]);
	}

	@Override
	public short getShort(int column) {
		// The narrowing cast keeps the low 16 bits, so 70000 reads as 4464.
		return (short)data[getPosition()];
	}

	@Override
	public int getInt(int column) {
		return data[getPosition()];
	}

	@Override
	public long getLong(int column) {
		return data[getPosition()];
	}

	@Override
	public float getFloat(int column) {
		return data[getPosition()];
	}

	@Override
	public double getDouble(int column) {
		return data[getPosition()];
	}

	@Override
	public int getType(int column) {
		return FIELD_TYPE_INTEGER;
	}

	@Override
	public boolean isNull(int column) {
		// Array elements can't be null, so no row is ever null.
		return false;
	}
}

/*
 * Stores Dates as 8-byte native values converted through NTypes, with the isUTC flag chosen at
 * construction applied to every read and write.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.util.Date;

public final class DateArray extends NativeArray<Date> {

	/**
	 * Set by the constructor and passed to both NTypes.toDate and NTypes.toNativeDate, so one
	 * instance converts the same way in both directions.
	 */
	private boolean isUTC;

	public DateArray(Date[] array, boolean isUTC) {
		this(array != null ? array.length : 0, isUTC);
		if (array != null) {
			write(array);
		}
	}

	public DateArray(int count, boolean isUTC) {
		super(Date.class, count, 8);
		this.isUTC = isUTC;
	}

	public DateArray(Pointer ptr, int count, boolean isUTC) {
		this(ptr, count, true, isUTC);
	}

	public DateArray(Pointer ptr, int count, boolean ownsPtr, boolean isUTC) {
		super(Date.class, ptr, count, ownsPtr, 8);
		this.isUTC = isUTC;
	}

	@Override
	protected void read(Date[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Slot i is at i * 8, e.g. slot 2 at byte 16.
			long value = getLong(i * 8);
			values[i] = NTypes.toDate(value, isUTC);
		}
	}

	@Override
	protected void write(Date[] values) {
		long p = 0;
		for (Date value : values) {
			setLong(p, NTypes.toNativeDate(value, isUTC));
			p += 8;
		}
	}

}

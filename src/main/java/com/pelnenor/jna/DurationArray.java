/*
 * Stores durations as 8-byte native values converted through NTypes, exposed both as Long elements
 * and as primitive long arrays. Private overloads for long[] mirror the Long[] read and write, so
 * the long[] constructor and getLongArray never box.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

public final class DurationArray extends NativeArray<Long> {

	public DurationArray(long[] array) {
		this(array != null ? array.length : 0);
		if (array != null) {
			write(array);
		}
	}

	public DurationArray(Long[] array) {
		this(array != null ? array.length : 0);
		if (array != null) {
			write(array);
		}
	}

	public DurationArray(int count) {
		super(Long.class, count, 8);
	}

	public DurationArray(Pointer ptr, int count) {
		this(ptr, count, true);
	}

	public DurationArray(Pointer ptr, int count, boolean ownsPtr) {
		super(Long.class, ptr, count, ownsPtr, 8);
	}

	private void read(long[] values, int count) {
		for (int i = 0; i < count; i++) {
			long value = getLong(i * 8);
			values[i] = NTypes.toDuration(value);
		}
	}

	/**
	 * Chosen by the long[] constructor over the Long[] override through overload resolution.
	 */
	private void write(long[] values) {
		long p = 0;
		for (long value : values) {
			setLong(p, NTypes.toNativeDuration(value));
			p += 8;
		}
	}

	@Override
	protected void read(Long[] values, int count) {
		for (int i = 0; i < count; i++) {
			long value = getLong(i * 8);
			values[i] = NTypes.toDuration(value);
		}
	}

	@Override
	protected void write(Long[] values) {
		long p = 0;
		// Unboxing into long throws NullPointerException for a null element, after earlier slots
		// are written.
		for (long value : values) {
			setLong(p, NTypes.toNativeDuration(value));
			p += 8;
		}
	}

	public long[] getLongArray() {
		return getLongArray(count);
	}

	/**
	 * Reads the first count slots into a new array; the three-argument form below adds bounds
	 * checks.
	 */
	public long[] getLongArray(int count) {
		long[] values = new long[count];
		read(values, count);
		return values;
	}

	public void getLongArray(long[] array, int count) {
		if (array == null) {
			throw new NullPointerException("array");
		}
		// Checks run in order: null array, count above this.count, then array too short.
		if (this.count < count) {
			throw new IllegalArgumentException("count is greater than instance count");
		}
		if (array.length < count) {
			throw new IllegalArgumentException("array.length is less than count");
		}
		read(array, count);
	}

}

/*
 * Stores ByteOrder values in a native int array, converting each through NIOTypes in both
 * directions.
 */
package com.pelnenor.jna;

import com.pelnenor.io.NIOTypes;
import com.sun.jna.Pointer;

import java.nio.ByteOrder;

/**
 * Each slot takes 4 bytes, at offset i * 4.
 */
public final class ByteOrderArray extends NativeArray<ByteOrder> {

	public ByteOrderArray(ByteOrder[] array) {
		this(array != null ? array.length : 0);
		if (array != null) {
			write(array);
		}
	}

	public ByteOrderArray(int count) {
		super(ByteOrder.class, count, 4);
	}

	public ByteOrderArray(Pointer ptr, int count) {
		this(ptr, count, true);
	}

	/**
	 * Wraps existing memory; the ownsPtr flag is passed to NativeArray, and the two-argument form
	 * passes true.
	 */
	public ByteOrderArray(Pointer ptr, int count, boolean ownsPtr) {
		super(ByteOrder.class, ptr, count, ownsPtr, 4);
	}

	@Override
	protected void read(ByteOrder[] values, int count) {
		for (int i = 0; i < count; i++) {
			// NIOTypes.getByteOrder maps the stored int back to a ByteOrder; write uses
			// NIOTypes.getValue, its counterpart.
			int value = getInt(i * 4);
			values[i] = NIOTypes.getByteOrder(value);
		}
	}

	@Override
	protected void write(ByteOrder[] values) {
		long p = 0;
		for (ByteOrder value : values) {
			setInt(p, NIOTypes.getValue(value));
			p += 4;
		}
	}
}

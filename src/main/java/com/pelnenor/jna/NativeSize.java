/*
 * A JNA integer type whose width matches the platform size_t, used to pass byte counts to native
 * calls. ZERO is one shared instance holding 0.
 */
package com.pelnenor.jna;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

public final class NativeSize extends IntegerType {

	private static final long serialVersionUID = -6513517561483284492L;

	public static final int SIZE = Native.SIZE_T_SIZE;
	public static final NativeSize ZERO = new NativeSize();
	
	public NativeSize() {
		this(0L);
	}

	public NativeSize(long value) {
		super(SIZE, value);
	}
	
}

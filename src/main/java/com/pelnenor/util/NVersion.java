/*
 * Packs a version into 16 bits, with a signed major byte high and a signed minor byte low, and
 * relies on the native library for its type descriptor and text form. The static block binds the
 * native methods to the library and registers the class with the type map as a short type.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NShortType;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

public final class NVersion implements NShortType, Comparable<NVersion> {

	static {
		Native.register(NVersion.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addShortType(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NVersionTypeOf(rhValue);
			}
		}, NVersion.class);
	}

	private static native int NVersionTypeOf(HNObjectByReference rhValue);

	private static native int NVersionToStringN(short value, HNString format, HNStringByReference rhValue);

	/**
	 * Fetches the native type handle and wraps it as an NType. Clearing hValue after wrapping
	 * means the finally unrefs the handle only if fromHandle threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NVersionTypeOf(rhValue));

		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private short value;

	public NVersion() {
		value = 0;
	}

	public NVersion(short value) {
		this.value = value;
	}

	/**
	 * Both parts must fit a signed byte. Example: 1 and 2 give (1 << 8) | 2 = 258. Minor -1 is
	 * masked to 255, so 1 and -1 give 511.
	 */
	public NVersion(int major, int minor) {
		if (major < Byte.MIN_VALUE || major > Byte.MAX_VALUE) throw new IllegalArgumentException("major");
		if (minor < Byte.MIN_VALUE || minor > Byte.MAX_VALUE) throw new IllegalArgumentException("minor");
		value = (short) ((major << 8) | (minor & 0xFF));
	}

	public int getMajor() {
		// The byte casts restore the sign: for 511, value >> 8 is 1 and (byte) 511 is -1.
		return (byte) (value >> 8);
	}

	public int getMinor() {
		return (byte) value;
	}

	@Override
	public short getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + value;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NVersion) {
			NVersion value = (NVersion)obj;
			return this.value == value.value;
		}

		return false;
	}

	@Override
	public final String toString() {
		return toString(null);
	}

	/**
	 * A null format is passed through the wrapper to the native formatter. The returned native
	 * string is freed after conversion, and the format wrapper is disposed even if formatting
	 * fails.
	 */
	public final String toString(String format) {
		NStringWrapper f = new NStringWrapper(format);
		try {
			HNStringByReference rhValue = new HNStringByReference();
			NResult.check(NVersionToStringN(value, f.getHandle(), rhValue));

			HNString hValue = rhValue.getValue();
			try {
				return NTypes.toString(hValue);
			} finally {
				NTypes.free(hValue);
			}
		} finally {
			f.dispose();
		}
	}

	@Override
	public int compareTo(NVersion o) {
		// Compares the raw signed shorts, so the major byte dominates, but a negative minor sorts
		// high within its major: 1 and -1 (511) ranks above 1 and 2 (258).
		return value < o.value ? -1 : value > o.value ? 1 : 0;
	}
}

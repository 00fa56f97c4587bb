/*
 * Packs an inclusive-looking pair of versions into one int, with from in the high 16 bits and to
 * in the low 16, and delegates containment, intersection and formatting to native functions that
 * take the packed ints directly. The static block binds those natives and registers the class with
 * the type map as an int type.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NIntType;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

public final class NVersionRange implements NIntType {

	static {
		Native.register(NVersionRange.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addIntType(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NVersionRangeTypeOf(rhValue);
			}
		}, NVersionRange.class);
	}

	private static native int NVersionRangeTypeOf(HNObjectByReference rhValue);

	/**
	 * The natives receive raw packed values; NVersion arguments are passed as their short
	 * encodings.
	 */
	private static native boolean NVersionRangeContains(int value, short version);

	private static native boolean NVersionRangeContainsRange(int value, int range);

	private static native boolean NVersionRangeIntersectsWith(int value, int range);

	private static native int NVersionRangeIntersect(int value1, int value2);

	private static native int NVersionRangeToStringN(int value, HNString format, HNStringByReference rhValue);

	/**
	 * Wraps the native type handle as an NType; the handle is unref'd in finally only when
	 * wrapping did not take it over.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NVersionRangeTypeOf(rhValue));

		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private int value;

	public NVersionRange() {
		value = 0;
	}

	public NVersionRange(int value) {
		this.value = value;
	}

	public NVersionRange(NVersion from, NVersion to) {
		// The mask stops sign extension of to from overwriting from. Example: from 258 and to 511
		// give 0x010201FF, but a to with a negative major, such as (short) 0xFF01, would spread
		// 0xFFFF into the high half without it.
		value = (from.getValue() << 16) | (to.getValue() & 0xFFFF);
	}

	public NVersion getFrom() {
		// Arithmetic shift, then a short cast, recover from's exact 16 bits, including a negative
		// major.
		return new NVersion((short) (value >> 16));
	}

	public NVersion getTo() {
		return new NVersion((short) (value));
	}

	@Override
	public int getValue() {
		return value;
	}

	public boolean contains(NVersion value) {
		return NVersionRangeContains(this.value, value.getValue());
	}

	public boolean contains(NVersionRange value) {
		return NVersionRangeContainsRange(this.value, value.value);
	}

	public boolean intersectsWith(NVersionRange value) {
		return NVersionRangeIntersectsWith(this.value, value.value);
	}

	public NVersionRange intersect(NVersionRange value) {
		return intersect(this, value);
	}

	/**
	 * The intersection is computed natively on the packed values of both arguments and wrapped in
	 * a new range.
	 */
	public NVersionRange intersect(NVersionRange value1, NVersionRange value2) {
		return new NVersionRange(NVersionRangeIntersect(value1.value, value2.value));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NVersionRange) {
			NVersionRange value = (NVersionRange)obj;
			return this.value == value.value;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Uses the packed int itself, which stays consistent with equals.
		return value;
	}

	@Override
	public final String toString() {
		return toString(null);
	}

	/**
	 * Formats natively with an optional format, then frees the native string and the format
	 * wrapper in that order.
	 */
	public final String toString(String format) {
		NStringWrapper f = new NStringWrapper(format);
		try {
			HNStringByReference rhValue = new HNStringByReference();
			NResult.check(NVersionRangeToStringN(value, f.getHandle(), rhValue));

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
}

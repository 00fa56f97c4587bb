/*
 * Holds a mutable pair of ints, from and to, and formats it by copying them into a native
 * NRangeData structure and calling a native formatter. The static initializer binds the natives
 * and maps the class to NRangeData before either native function can run.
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
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.jna.NRangeData;
import com.sun.jna.Native;

public final class NRange {

	static {
		Native.register(NRange.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NRangeTypeOf(rhValue);
			}
		}, NRange.class, NRangeData.class);
	}

	private static native int NRangeTypeOf(HNObjectByReference rhValue);

	/**
	 * Wraps the native type handle in an NType. Setting hValue to null after wrapping means unref
	 * receives the raw handle only if fromHandle threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NRangeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * The fields are public and plain. The constructors store both values as given, with no order
	 * check between from and to.
	 */
	public int from;
	public int to;

	public NRange() {
		this(0, 0);
	}

	public NRange(int from, int to) {
		this.from = from;
		this.to = to;
	}

	private static native int NRangeToStringN(NRangeData value, HNString format, HNStringByReference rhValue);

	@Override
	public final String toString() {
		return toString(null);
	}

	/**
	 * Copies the two fields into a temporary structure, asks the native side for a string handle,
	 * turns it into a Java String, and frees the handle and wrappers in finally blocks. toString()
	 * passes a null format.
	 */
	public final String toString(String format) {
		NStringWrapper f = new NStringWrapper(format);
		try {
			NRangeData value = new NRangeData();
			try {
				value.setObject(this);
				HNStringByReference rhValue = new HNStringByReference();
				NResult.check(NRangeToStringN(value, f.getHandle(), rhValue));
				HNString hValue = rhValue.getValue();
				try {
					return NTypes.toString(hValue);
				} finally {
					NTypes.free(hValue);
				}
			} finally {
				value.dispose();
			}
		} finally {
			f.dispose();
		}
	}
}

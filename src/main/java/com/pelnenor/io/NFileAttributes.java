/*
 * Native file attribute flags exposed as a Java enum and registered as a native enum type. The
 * static block builds a map from each constant's integer code, and get uses it to map native
 * values back to constants. nativeTypeOf fetches the native type descriptor and hands ownership of
 * the handle to the returned NType.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NFileAttributes implements NEnum {

	NONE(0x0),
	/**
	 * NONE has code 0 and DIRECTORY has code 1, so a native value of 1 maps to DIRECTORY.
	 */
	DIRECTORY(0x1);

	private int value;

	private NFileAttributes(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	private static final Map<Integer, NFileAttributes> lookup;

	private static native int NFileAttributesTypeOf(HNObjectByReference rhValue);

	static {
		Native.register(NFileAttributes.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference rhValue) {
				return NFileAttributesTypeOf(rhValue);
			}
		}, NFileAttributes.class);
		// The map is filled once, during class initialisation, with an entry for every declared
		// constant.
		lookup = NTypes.getEnumMap(NFileAttributes.class);
		for (NFileAttributes v : EnumSet.allOf(NFileAttributes.class)) {
			lookup.put(v.getValue(), v);
		}
	}

	/**
	 * Gets the NFileAttributes constant for the specified integer {@code value}.
	 */
	public static NFileAttributes get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFileAttributesTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Nulling the handle after fromHandle means finally releases it only when wrapping
			// threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

}

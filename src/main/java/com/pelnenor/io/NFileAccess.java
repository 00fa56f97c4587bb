/*
 * File access modes as bit flags matched to native integer codes, registered as a native enum
 * type. The static block fills a value-to-constant map from every constant, which get uses to turn
 * native integers back into constants; nativeTypeOf returns the native type descriptor.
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

public enum NFileAccess implements NEnum {

	READ(0x01),
	WRITE(0x02),
	/**
	 * 0x03 is the bitwise OR of READ (0x01) and WRITE (0x02).
	 */
	READ_WRITE(0x03);

	private int value;

	private NFileAccess(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	private static final Map<Integer, NFileAccess> lookup;

	private static native int NFileAccessTypeOf(HNObjectByReference rhValue);

	static {
		Native.register(NFileAccess.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference rhValue) {
				return NFileAccessTypeOf(rhValue);
			}
		}, NFileAccess.class);
		// The map comes from NTypes.getEnumMap and is keyed by each constant's integer value, so
		// get(3) finds READ_WRITE.
		lookup = NTypes.getEnumMap(NFileAccess.class);
		for (NFileAccess v : EnumSet.allOf(NFileAccess.class)) {
			lookup.put(v.getValue(), v);
		}
	}

	/**
	 * Gets the NFileAccess constant for the specified integer {@code value}.
	 */
	public static NFileAccess get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFileAccessTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// On success the handle now belongs to the NType, so nulling it skips the release in
			// finally.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

}

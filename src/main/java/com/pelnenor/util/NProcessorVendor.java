/*
 * Lists processor vendors as enum constants, each tied to the integer code used by native code.
 * get(int) translates a native code into a constant through a lookup map, and getValue gives the
 * code back. The static initializer registers the native type query and adds the enum to NTypeMap.
 */
package com.pelnenor.util;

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

import java.util.Map;

public enum NProcessorVendor implements NEnum {

	UNKNOWN(0),

	AMD(1),

	CENTAUR(2),

	CYRIX(3),

	INTEL(4),

	NATIONAL_SEMICONDUCTOR(5),

	NEX_GEN(6),

	RISE_TECHNOLOGY(7),

	SIS(8),

	TRANSMETA(9),

	UMC(10),

	VIA(11),

	;

	private int value;
	/**
	 * Enum constants are created before other static fields, so this map is built after all twelve
	 * vendors exist.
	 */
	private static final Map<Integer, NProcessorVendor> lookup = NTypes.getEnumMap(NProcessorVendor.class);

	static {
		Native.register(NProcessorVendor.class, NCore.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NProcessorVendorTypeOf(rhValue);
			}
		}, NProcessorVendor.class);
	}

	private static native int NProcessorVendorTypeOf(HNObjectByReference rhValue);

	/**
	 * The type handle is released only if turning it into an NType throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NProcessorVendorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private NProcessorVendor(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Translation is done by NTypes.getEnum over the map of codes; for example, code 4 maps to
	 * INTEL.
	 */
	public static NProcessorVendor get(int value) {
		return NTypes.getEnum(value, lookup);
	}

}

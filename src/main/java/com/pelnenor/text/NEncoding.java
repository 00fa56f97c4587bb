/*
 * Enum of text encodings, each constant storing its native integer code; a map built from all
 * constants gives the reverse lookup used by get. The static block binds the native type query and
 * registers it with NTypeMap for this enum. nativeTypeOf fetches that native type object directly.
 */
package com.pelnenor.text;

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

public enum NEncoding implements NEnum {

	DEFAULT(0x0000),

	UTF_8(0x0001),

	ASCII(0x0002),

	UTF_7(0x0003),

	UTF_16_BE(0x0004),

	UTF_16_LE(0x0005),

	UTF_32_BE(0x0006),

	UTF_32_LE(0x0007);

	private int value;

	private NEncoding(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Initialized before the static block below, because after the constants, field initializers
	 * and static blocks run in textual order.
	 */
	private static final Map<Integer, NEncoding> lookup = NTypes.getEnumMap(NEncoding.class);

	static {
		Native.register(NEncoding.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NEncodingTypeOf(rhValue);
			}
		}, NEncoding.class);
	}

	private static native int NEncodingTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		int result = 0;
		HNObjectByReference rhValue = new HNObjectByReference();
		result = NEncodingTypeOf(rhValue);
		NResult.check(result);
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			// Clearing hValue once the NType holds the handle means the finally unrefs it only
			// when fromHandle threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NEncoding get(int value) {
		return NTypes.getEnum(value, lookup);
	}
}

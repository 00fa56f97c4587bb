/*
 * Enum of operating-system families, each coded as a distinct single-bit int shared with the
 * native library. The static block binds the native methods and registers the enum with NTypeMap.
 * It then builds the value-to-constant map that get and getSet use. getCurrent asks the native
 * library for its current family and maps the returned int through the same lookup.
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

import java.util.EnumSet;
import java.util.Map;

@SuppressWarnings("all")
public enum NOSFamily implements NEnum {

	/**
	 * Each value is its own bit, so families can be OR-ed into a mask, for example WINDOWS 0x01 |
	 * LINUX 0x20 = 0x21.
	 */
	WINDOWS(0x00000001),
	WINDOWS_CE(0x00000002),
	WINDOWS_PHONE(0x00000004),
	MAC_OS_X(0x00000008),
	IOS(0x00000010),
	LINUX(0x00000020),
	EMBEDDED_LINUX(0x00000040),
	ANDROID(0x00000080),
	UNIX(0x00000100),
	MOBILE(0x00000200),
	;

	private int value;

	private static final Map<Integer, NOSFamily> lookup;

	static {
		Native.register(NOSFamily.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NOSFamilyTypeOf(rhValue);
			}
		}, NOSFamily.class);
		// The constants already exist when this static block runs, so the map can be built from
		// them here, after registration.
		lookup = NTypes.getEnumMap(NOSFamily.class);
	}

	private static native int NOSFamilyTypeOf(HNObjectByReference rhValue);

	private static native int NOSFamilyGetCurrent();

	public static NType nativeTypeOf() {
		final HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NOSFamilyTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			final NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NOSFamily getCurrent() {
		// The native int goes through the same lookup as get.
		return get(NOSFamilyGetCurrent());
	}

	private NOSFamily(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static EnumSet<NOSFamily> getSet(int value) {
		// Passes the mask and the shared lookup to NTypes.getEnumSet, which builds the set of
		// families.
		return NTypes.getEnumSet(value, lookup, NOSFamily.class);
	}

	public static NOSFamily get(int value) {
		return NTypes.getEnum(value, lookup);
	}
}

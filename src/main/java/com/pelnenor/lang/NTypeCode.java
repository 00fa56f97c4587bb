/*
 * Enumerates native type codes, each with a fixed integer value. get maps an integer back through
 * a lookup table built from the constants. The static block binds the native type query and
 * registers the enum with NTypeMap, so native enum values can be mapped to it.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.util.Map;

public enum NTypeCode implements NEnum {

	/**
	 * Numbers are contiguous from 0 to 35, so for example RATIONAL is 26 and URATIONAL is 25.
	 */
	NONE(0), OTHER(1), BYTE(2), SBYTE(3), UINT_16(4), INT_16(5), UINT_32(6), INT_32(7), UINT_64(8), INT_64(9), SINGLE(10), DOUBLE(11), BOOLEAN(12), SIZE_TYPE(13), SSIZE_TYPE(14), POINTER(15), RESULT(
			16), ACHAR(17), WCHAR(18), STRING(19), OBJECT(20), VALUE(21), ARRAY(22), TIME_SPAN(23), DATE_TIME(24), URATIONAL(25), RATIONAL(26), COMPLEX(27), GUID(28), BUFFER(29), CALLBACK(30), ASYNC_OPERATION(
			31), OBJECT_PART(32), COLLECTION(33), DICTIONARY(34), ARRAY_COLLECTION(35);

	static {
		Native.register(NTypeCode.class, NCore.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NTypeCodeTypeOf(rhValue);
			}
		}, NTypeCode.class);
	}

	private int value;

	/**
	 * Static initializers run in source order, so this table is assigned only after the
	 * registration block above has finished.
	 */
	private static final Map<Integer, NTypeCode> lookup = NTypes.getEnumMap(NTypeCode.class);

	private NTypeCode(int value) {
		this.value = value;
	}

	private static native int NTypeCodeTypeOf(HNObjectByReference rhValue);

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Example: get(26) looks up 26 in the table and returns RATIONAL.
	 */
	public static NTypeCode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Same pattern as the other nativeTypeOf methods: the handle is unreffed here only when
	 * wrapping it in an NType fails.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeCodeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			final NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
}

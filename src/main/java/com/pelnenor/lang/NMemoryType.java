/*
 * Maps the native memory-type values 0 to 2 to enum constants. The static block binds the native
 * methods and registers the enum with NTypeMap. get looks a value up in the lookup map, and
 * nativeTypeOf returns the enum's native type object.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.util.Map;

public enum NMemoryType implements NEnum {

	/**
	 * Who frees the memory a buffer wraps; the numbers are the native core's (stubs/ncore/io.h).
	 */
	NONE(0), CORE(1), C_RUNTIME(2);

	static {
		Native.register(NMemoryType.class, NCore.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMemoryTypeTypeOf(rhValue);
			}
		}, NMemoryType.class);
	}

	private int value;

	/**
	 * Built by NTypes from the three constants' values; get resolves ints against it.
	 */
	private static final Map<Integer, NMemoryType> lookup = NTypes.getEnumMap(NMemoryType.class);

	private NMemoryType(int value) {
		this.value = value;
	}

	private static native int NMemoryTypeTypeOf(HNObjectByReference rhValue);

	@Override
	public int getValue() {
		return value;
	}

	public static NMemoryType get(int value) {
		return NTypes.getEnum(value, lookup);
	}


	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMemoryTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			final NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Nulled once fromHandle succeeds, so the finally passes unref null on success and the
			// real handle only if fromHandle threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
}

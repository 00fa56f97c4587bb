/*
 * Defines the three seek origins, each tied to an int code that getValue returns. When the class
 * loads it binds the native type query and registers the enum with NTypeMap. get maps a code back
 * to its constant through a map built once from the enum. nativeTypeOf asks the native library for
 * the matching type object and wraps the handle it returns.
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

import java.util.Map;

public enum NSeekOrigin implements NEnum {

	BEGIN(0), CURRENT(1), END(2);

	private int value;
	private static final Map<Integer, NSeekOrigin> lookup = NTypes.getEnumMap(NSeekOrigin.class);

	static {
		Native.register(NSeekOrigin.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NSeekOriginTypeOf(rhValue);
			}
		}, NSeekOrigin.class);
	}

	private static native int NSeekOriginTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSeekOriginTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();		
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Clearing hValue once wrapping succeeds means the finally block passes the handle to
			// unref only when fromHandle throws.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);	
		}
	}

	private NSeekOrigin(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static NSeekOrigin get(int value) {
		return NTypes.getEnum(value, lookup);
	}
}

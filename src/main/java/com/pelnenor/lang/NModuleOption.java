/*
 * Maps native module option bits to enum constants. The static block binds the native methods and
 * registers the enum with NTypeMap under its type-of function. get and getSet resolve ints against
 * the lookup map, and nativeTypeOf fetches the native type object.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NModuleOption implements NEnum {

	/**
	 * Bits, combined into one int; the numbers must match the native core.
	 */
	UNICODE(0x1), NOUNICODE(0x2);

	static {
		Native.register(NModuleOption.class, NCore.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NModuleOptionTypeOf(rhValue);
			}
		}, NModuleOption.class);
	}

	private int value;

	private static final Map<Integer, NModuleOption> lookup = NTypes.getEnumMap(NModuleOption.class);

	private NModuleOption(int value) {
		this.value = value;
	}

	private static native int NModuleOptionTypeOf(HNObjectByReference rhValue);

	@Override
	public int getValue() {
		return value;
	}

	public static NModuleOption get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Takes a combined int such as UNICODE|NOUNICODE (0x3) and resolves it against the lookup map
	 * through NTypes.getEnumSet.
	 */
	public static EnumSet<NModuleOption> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NModuleOption.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NModuleOptionTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			final NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Nulled once fromHandle succeeds, so the finally passes unref null; the handle itself
			// is passed only when fromHandle throws.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
}

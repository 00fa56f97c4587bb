/*
 * Maps native attribute flag values to enum constants. The static block binds the native methods
 * and registers the enum with NTypeMap under its native type-of function. get and getSet turn ints
 * back into one constant or a set. nativeTypeOf asks the native side for the enum's type object.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NAttribute implements NEnum {

	/**
	 * Distinct bits, combined into one int; the numbers must match the native core.
	 */
	ARRAY(0x1), CACHE(0x2), GLOBAL(0x4), LOCAL(0x8), NO_WRITE(0x10), NULLABLE(0x20), PROMOTE_VALUE(0x40), SIGN_NEUTRAL(0x80), SINGLE_VALUE(0x100);

	static {
		// The native methods are bound first, so the typeOf callback handed to addEnum can call
		// NAttributeTypeOf.
		Native.register(NAttribute.class, NCore.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NAttributeTypeOf(rhValue);
			}
		}, NAttribute.class);
	}

	private int value;

	/**
	 * Built by NTypes from the constants' values; get and getSet look ints up in it.
	 */
	private static final Map<Integer, NAttribute> lookup = NTypes.getEnumMap(NAttribute.class);

	private NAttribute(int value) {
		this.value = value;
	}

	private static native int NAttributeTypeOf(HNObjectByReference rhValue);

	@Override
	public int getValue() {
		return value;
	}

	public static NAttribute get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Takes a combined int such as NO_WRITE|NULLABLE (0x30) and resolves it against the lookup map
	 * through NTypes.getEnumSet.
	 */
	public static EnumSet<NAttribute> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NAttribute.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NAttributeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			final NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Nulled once fromHandle succeeds, so the finally block passes unref null on success
			// and the real handle only if fromHandle threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
}

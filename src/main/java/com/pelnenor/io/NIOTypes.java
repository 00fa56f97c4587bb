/*
 * Binds the native functions with Native.register when the class loads and registers type lookups
 * for ByteOrder and for this class with the seek, mode, access and share enums. It also converts
 * ByteOrder to and from its integer code.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

import java.nio.ByteOrder;

public final class NIOTypes {

	static {
		Native.register(NIOTypes.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NByteOrderTypeOf(rhValue);
			}
		}, ByteOrder.class);
		// A single NIOTypesTypeOf lookup is shared by NIOTypes and the four enum classes listed
		// after it.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NIOTypesTypeOf(rhValue);
			}
		}, NIOTypes.class, NSeekOrigin.class, NFileMode.class, NFileAccess.class, NFileShare.class);
	}

	private static native int NByteOrderTypeOf(HNObjectByReference rhValue);

	private static native int NIOTypesTypeOf(HNObjectByReference rhValue);

	private NIOTypes() {
	}

	public static NType byteOrderNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NByteOrderTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		// hValue is set to null once fromHandle succeeds, so the finally block unrefs the handle
		// only when the conversion throws.
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NIOTypesTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * LITTLE_ENDIAN maps to 0 and BIG_ENDIAN to 1, getByteOrder reverses this mapping, and any
	 * other code throws UnsupportedOperationException.
	 */
	public static int getValue(ByteOrder value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		if (value == ByteOrder.LITTLE_ENDIAN) {
			return 0;
		}
		if (value == ByteOrder.BIG_ENDIAN) {
			return 1;
		}
		throw new UnsupportedOperationException();
	}

	public static ByteOrder getByteOrder(int value) {
		switch (value) {
		case 0:
			return ByteOrder.LITTLE_ENDIAN;
		case 1:
			return ByteOrder.BIG_ENDIAN;
		default:
			throw new UnsupportedOperationException();
		}
	}

}

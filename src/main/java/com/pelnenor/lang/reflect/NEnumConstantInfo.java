/*
 * Wraps a native handle that describes one enum constant and exposes that constant's value as a
 * Java object. The static block binds the native functions and registers a factory, so handles of
 * this native type are wrapped as NEnumConstantInfo. getValue gets the value as a native handle,
 * converts it through a temporary NValue, and releases that wrapper.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;

/**
 * Represents constant information for an enum type.
 */
public final class NEnumConstantInfo extends NMemberInfo {

	static {
		// Binds the static native methods below to the core library; this must happen before any
		// of them is called.
		Native.register(NEnumConstantInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NEnumConstantInfoTypeOf(rhValue);
			}
		}, NEnumConstantInfo.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NEnumConstantInfo(handle, false);
			}
		});
	}

	private static native int NEnumConstantInfoTypeOf(HNObjectByReference rhValue);

	private static native int NEnumConstantInfoGetValue(HNObject handle, HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NEnumConstantInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing hValue hands the handle to the returned wrapper, so the finally block
			// releases it only if fromHandle threw.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NEnumConstantInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Gets the value of the enum constant.
	 *
	 * @return The value of the enum constant.
	 */
	public Object getValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NEnumConstantInfoGetValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				// The temporary NValue is disposed even when toObject throws; the null check skips
				// dispose when no wrapper was produced.
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}
}

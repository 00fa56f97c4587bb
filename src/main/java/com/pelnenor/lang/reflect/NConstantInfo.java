/*
 * Wraps a native constant-description member, exposing the constant's NType and its value
 * converted to a plain Java object. As in NCollectionInfo, the static initializer binds the
 * natives and registers a type-of callback and handle factory with NTypeMap.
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

public final class NConstantInfo extends NMemberInfo {

	private static native int NConstantInfoTypeOf(HNObjectByReference rhValue);
	private static native int NConstantInfoGetConstantType(HNObject handle, HNObjectByReference rhType);
	private static native int NConstantInfoGetValue(HNObject handle, HNObjectByReference rhValue);

	static {
		Native.register(NConstantInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NConstantInfoTypeOf(rhValue);
			}
		}, NConstantInfo.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NConstantInfo(handle, false);
			}
		});
	}

	/**
	 * The success flag makes finally release the type-of handle only if conversion to NType
	 * throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NConstantInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		boolean success = false;
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			success = true;
			return value;
		} finally {
			if (!success) {
				unref(hValue);
			}
		}
	}

	private NConstantInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * value is set to null after conversion, so the unref in finally acts on a live handle only
	 * when fromHandle throws.
	 */
	public NType getConstantType() {
		HNObjectByReference rValueType = new HNObjectByReference();
		NResult.check(NConstantInfoGetConstantType(getHandle(), rValueType));
		HNObject value = rValueType.getValue();
		try {
			NType type = NObject.fromHandle(value, true, true, NType.class);
			value = null;
			return type;
		} finally {
			unref(value);
		}
	}

	/**
	 * The handle is wrapped as an NValue and then no longer released by the outer finally.
	 * NValue.toObject yields the Java value, and the inner finally disposes the wrapper even when
	 * that conversion throws.
	 */
	public Object getValue() {
		HNObjectByReference rValue = new HNObjectByReference();
		NResult.check(NConstantInfoGetValue(getHandle(), rValue));
		HNObject hValue = rValue.getValue();
		try {
			NValue value = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

}

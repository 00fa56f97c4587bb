/*
 * Gives Java access to a native custom property descriptor and the data object stored with it. The
 * static block binds the native entry points to this class and registers a factory, so handles of
 * this native type become NCustomPropertyDescriptor instances. Each method calls a native
 * function, passes the code to NResult.check, then wraps or converts the handle it got back.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NValue;
import com.pelnenor.plugins.beans.NPluginPropertyDescriptor;
import com.sun.jna.Native;

public class NCustomPropertyDescriptor extends NPropertyDescriptor {

	static {
		Native.register(NCustomPropertyDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NCustomPropertyDescriptorTypeOf(rhValue);
			}
		}, NCustomPropertyDescriptor.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NCustomPropertyDescriptor(handle, false);
			}
		}, NPluginPropertyDescriptor.class);
	}

	private static native int NCustomPropertyDescriptorTypeOf(HNObjectByReference rhValue);

	private static native int NCustomPropertyDescriptorGetData(HNObject hDescriptor, HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCustomPropertyDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// If fromHandle throws, hValue is still set and the finally unrefs it. After success
			// it is cleared, so the new NType is not left holding a released handle.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	protected NCustomPropertyDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public final Object getData() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCustomPropertyDescriptorGetData(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

}

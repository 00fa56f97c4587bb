/*
 * Exposes a native custom method descriptor and the data object bound to it. Loading the class
 * registers its native functions and adds a type-map entry whose factory wraps incoming handles
 * without claiming them. nativeTypeOf returns the native type object, and getData fetches the
 * attached value, converts it to a Java object and disposes the temporary wrapper.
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
import com.pelnenor.plugins.beans.NPluginMethodDescriptor;
import com.sun.jna.Native;

public class NCustomMethodDescriptor extends NMethodDescriptor {

	static {
		Native.register(NCustomMethodDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NCustomMethodDescriptorTypeOf(rhValue);
			}
		}, NCustomMethodDescriptor.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NCustomMethodDescriptor(handle, false);
			}
		}, NPluginMethodDescriptor.class);
	}

	private static native int NCustomMethodDescriptorTypeOf(HNObjectByReference rhValue);

	private static native int NCustomMethodDescriptorGetData(HNObject hDescriptor, HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCustomMethodDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Once fromHandle has produced the wrapper, hValue is set to null so the unref in
			// finally does not release a handle the NType now holds.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	protected NCustomMethodDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public final Object getData() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCustomMethodDescriptorGetData(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				// The value is converted to a Java object first, then the NValue wrapper is
				// disposed in the finally. The null check skips disposal when fromHandle yields
				// null.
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

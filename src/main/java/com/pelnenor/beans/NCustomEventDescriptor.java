/*
 * Wraps a native custom event descriptor so Java code can read the payload attached to it. The
 * static initializer binds the native functions and registers the class with NTypeMap, so handles
 * of this native type can be turned into instances. nativeTypeOf and getData then call into the
 * library, check the result code and convert the returned handles.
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
import com.pelnenor.plugins.beans.NPluginEventDescriptor;
import com.sun.jna.Native;

public class NCustomEventDescriptor extends NEventDescriptor {

	static {
		Native.register(NCustomEventDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NCustomEventDescriptorTypeOf(rhValue);
			}
		}, NCustomEventDescriptor.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NCustomEventDescriptor(handle, false);
			}
		}, NPluginEventDescriptor.class);
	}

	private static native int NCustomEventDescriptorTypeOf(HNObjectByReference rhValue);

	private static native int NCustomEventDescriptorGetData(HNObject hDescriptor, HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCustomEventDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing the local hands the handle to the wrapper, so the finally below releases it
			// only if wrapping threw.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	protected NCustomEventDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public final Object getData() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCustomEventDescriptorGetData(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				// The NValue only carries the result: its content is turned into a plain Java
				// object, and the wrapper is disposed in the finally even when that conversion
				// throws.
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

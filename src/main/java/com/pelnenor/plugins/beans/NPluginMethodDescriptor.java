/*
 * Binds the native type of plugin method descriptors to Java. The static initializer binds the
 * native methods and registers with NTypeMap so that handles of that type are wrapped as
 * NPluginMethodDescriptor without being claimed. nativeTypeOf returns that native type.
 */
package com.pelnenor.plugins.beans;

import com.pelnenor.beans.NCustomMethodDescriptor;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class NPluginMethodDescriptor extends NCustomMethodDescriptor {

	static {
		Native.register(NPluginMethodDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NPluginMethodDescriptorTypeOf(rhValue);
			}
		}, NPluginMethodDescriptor.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NPluginMethodDescriptor(handle, false);
			}
		});
	}

	private static native int NPluginMethodDescriptorTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPluginMethodDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Once fromHandle has succeeded the local is cleared, so the finally block hands a
			// handle to unref only if fromHandle threw.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NPluginMethodDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

}

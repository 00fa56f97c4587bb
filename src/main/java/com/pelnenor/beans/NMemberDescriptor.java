/*
 * Base wrapper for member descriptors, adding a query for the member's component type. The static
 * block binds the native functions and registers this class in the type map together with
 * NMethodDescriptor, NPropertyDescriptor and NEventDescriptor.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public class NMemberDescriptor extends NDescriptor {

	static {
		Native.register(NMemberDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NMemberDescriptorTypeOf(rhValue);
			}
		}, NMemberDescriptor.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NMemberDescriptor(handle, false);
			}
		}, NMethodDescriptor.class, NPropertyDescriptor.class, NEventDescriptor.class);
	}

	private static native int NMemberDescriptorTypeOf(HNObjectByReference rhValue);

	private static native int NMemberDescriptorGetComponentType(HNObject hDescriptor, HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMemberDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// hValue is cleared only after the wrapper exists, which leaves the finally to unref
			// it when fromHandle throws.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	protected NMemberDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public final NType getComponentType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMemberDescriptorGetComponentType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Unlike nativeTypeOf, this uses the two-argument fromHandle overload. The same
			// clear-then-finally pattern releases the handle only on failure.
			NType value = NObject.fromHandle(hValue, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

}

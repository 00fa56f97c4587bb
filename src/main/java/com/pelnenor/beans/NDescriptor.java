/*
 * Base wrapper for native descriptors, giving each one a name and a set of attributes. The static
 * block binds the native functions and registers a factory for plain NDescriptor handles together
 * with NParameterDescriptor and NMemberDescriptor. Getters pass this object's handle to a native
 * function, check the result code and convert what comes back into Java types.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.EnumSet;

public class NDescriptor extends NObject {

	static {
		Native.register(NDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NDescriptorTypeOf(rhValue);
			}
		}, NDescriptor.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NDescriptor(handle, false);
			}
		}, NParameterDescriptor.class, NMemberDescriptor.class);
	}

	private static native int NDescriptorTypeOf(HNObjectByReference rhValue);

	private static native int NDescriptorGetName(HNObject hDescriptor, HNStringByReference rhValue);

	private static native int NDescriptorGetAttributes(HNObject hDescriptor, IntByReference rValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	protected NDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public final String getName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NDescriptorGetName(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			// The native string is converted into a Java String, and the finally frees the native
			// string on both the success and the exception paths.
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	public final EnumSet<NAttribute> getAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NDescriptorGetAttributes(getHandle(), rValue));
		// Attributes arrive as one int, which NAttribute.getSet expands into an EnumSet.
		// NCustomParameterDescriptor.create packs a set into an int with NTypes.getValue for its
		// native call.
		return NAttribute.getSet(rValue.getValue());
	}
}

/*
 * Java wrapper for a native object that exposes a property bag. A static block binds the native
 * methods and registers the type with NTypeMap: a type-of callback and a factory that wraps a
 * handle without claiming it. nativeTypeOf and getProperties both receive a handle from native
 * code, wrap it with fromHandle, and unref it only if wrapping fails.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

@SuppressWarnings("all")
public class NExpandableObject extends NObject implements Cloneable {

	static {
		// Binds the native methods declared in this class to the shared library so later calls go
		// straight to it.
		Native.register(NExpandableObject.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NExpandableObjectTypeOf(rhValue);
			}
		}, NExpandableObject.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Handles passed to this factory are wrapped with claimHandle false.
				return new NExpandableObject(handle, false);
			}
		}, NPropertyBag.class);
	}

	private static native int NExpandableObjectTypeOf(HNObjectByReference rhValue);

	private static native int NExpandableObjectGetProperties(HNObject handle, HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		final HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NExpandableObjectTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// On success hValue is nulled so the finally does not unref a handle now held by the
			// returned object; if fromHandle throws, the finally releases it.
			final NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	protected NExpandableObject(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NPropertyBag getProperties() {
		final HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NExpandableObjectGetProperties(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			final NPropertyBag value = fromHandle(hValue, true, true, NPropertyBag.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}
}

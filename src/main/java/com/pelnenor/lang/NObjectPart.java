/*
 * Wraps a native object-part handle as an NObject. The static block binds the native functions and
 * registers the class with NTypeMap, together with a factory that wraps a handle without claiming
 * it. nativeTypeOf and getObjectPartInfo each fetch a handle through a native call and pass it to
 * fromHandle, and they release the handle only if wrapping fails.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.reflect.NObjectPartInfo;
import com.pelnenor.util.NArrayCollection;
import com.pelnenor.util.NCollection;
import com.pelnenor.util.NDictionary;
import com.sun.jna.Native;

public class NObjectPart extends NObject {

	private static native int NObjectPartTypeOf(HNObjectByReference rhValue);
	private static native int NObjectPartGetObjectPartInfo(HNObject hObjectPart, HNObjectByReference rhValue);

	static {
		// Binds the private native methods to the core library; until this runs, calls to them
		// fail with a link error.
		Native.register(NObjectPart.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NObjectPartTypeOf(rhValue);
			}
		}, NObjectPart.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NObjectPart(handle, false);
			}
		}, NCollection.class, NDictionary.class, NArrayCollection.class);
	}

	/**
	 * This method returns the NType corresponding to the object part class.
	 *
	 * @return an NType corresponding to a object part.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectPartTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing hValue once fromHandle succeeds keeps the finally block from unreferencing
			// a handle the wrapper now holds, while a throwing fromHandle still lets it be
			// released.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	protected NObjectPart(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public final NObjectPartInfo getObjectPartInfo() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectPartGetObjectPartInfo(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NObjectPartInfo value = fromHandle(hValue, NObjectPartInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

}

/*
 * Wraps a native plugin object in Java. The static initializer binds the native methods and
 * registers the class with NTypeMap, so handles of this native type come back as NPlugin
 * instances. nativeTypeOf fetches the native type descriptor itself.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A plugin plugged by the native plugin manager.
 */
public final class NPlugin extends NObject {

	private static native int NPluginTypeOf(HNObjectByReference rhValue);

	static {
		Native.register(NPlugin.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPluginTypeOf(rhValue);
			}
		}, NPlugin.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPlugin(handle, false);
			}
		});
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPluginTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Clearing the local hands the handle to the returned NType, so the finally block
			// passes it to unref only when fromHandle threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private NPlugin(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

}

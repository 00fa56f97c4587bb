/*
 * Creates and configures a native plugin module from Java. The public constructor gets a fresh
 * handle from create and claims it. The setters then pass the plugin name, interface type and
 * priority to the native object, each result going through NResult.check so a failing call throws.
 * The static initializer registers the class with NTypeMap, also naming NPlugin.class, so native
 * handles of this type are wrapped as NPluginModule.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Module of a plugin, as created by a Java plugin module implementation.
 */
public final class NPluginModule extends NModule {

	private static native int NPluginModuleTypeOf(HNObjectByReference rhValue);

	private static native int NPluginModuleCreate(HNObjectByReference rhValue);

	private static native int NPluginModuleSetPluginNameN(HNObject handle, HNString hValue);

	private static native int NPluginModuleSetInterfaceTypeN(HNObject handle, HNString hValue);

	private static native int NPluginModuleSetPriority(HNObject handle, int value);

	static {
		Native.register(NPluginModule.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPluginModuleTypeOf(rhValue);
			}
		}, NPluginModule.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPluginModule(handle, false);
			}
		}, NPlugin.class);
	}

	/**
	 * Returns a fresh native handle that the public constructor then claims.
	 */
	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// NResult.check runs before the reference is read, so a failed create throws rather than
		// returning whatever the reference holds.
		NResult.check(NPluginModuleCreate(rhValue));
		return rhValue.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPluginModuleTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private NPluginModule(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NPluginModule() {
		// create runs before the superclass constructor, and true makes this object the owner of
		// that new handle.
		this(create(), true);
	}

	public void setPluginName(String value) {
		// The Java string is copied into a native string wrapper that the finally block disposes
		// even when the native call fails.
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NPluginModuleSetPluginNameN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	public void setInterfaceType(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NPluginModuleSetInterfaceTypeN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * The value goes to the native side unchanged; no range is checked here.
	 */
	public void setPriority(int value) {
		NResult.check(NPluginModuleSetPriority(getHandle(), value));
	}

}

/*
 * Base for plugin modules whose entry points are Java code called from the native library.
 * Subclasses supply the name, interface type, versions pointer and plug/unplug behavior. create()
 * builds an NPluginModule, copies those values in, and registers three callback pointers with it
 * through the native setters. Each callback runs the matching Java method and returns 0 on
 * success. Any Throwable is turned into the code from NResult.setLastError, so no Java exception
 * crosses into native code.
 */
package com.pelnenor.plugins.impl;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.impl.NModuleImpl;
import com.pelnenor.plugins.NPluginModule;
import com.pelnenor.plugins.beans.NPluginPropertyDescriptor;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class NPluginModuleImpl extends NModuleImpl {

	static {
		// Binds the static native methods below to the core native library when the class loads.
		Native.register(NPluginModuleImpl.class, NCore.NATIVE_LIBRARY);
	}

	/**
	 * Converts the native directory handle to a Java string before calling plugNative;
	 * interfaceVersion and both pointers are passed through unchanged.
	 */
	private NPluginModulePlugProc plugProc = new NPluginModulePlugProc() {

		@Override
		public int invoke(final HNString hDirectory, final short interfaceVersion,
				final Pointer pHostInt, final Pointer hPlugin) {
			try {
				plugNative(NTypes.toString(hDirectory), interfaceVersion, pHostInt, hPlugin);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};
	/**
	 * Callback objects and their pointers are kept as instance fields so they stay reachable while
	 * native code may call them; a JNA callback that is garbage collected can no longer be
	 * invoked.
	 */
	private Pointer pPlugProc = NTypes.getPointerForCallback(plugProc);
	private NPluginModuleUnplugProc unplugProc = new NPluginModuleUnplugProc() {

		@Override
		public int invoke() {
			try {
				unplugNative();
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};
	private Pointer pUnplugProc = NTypes.getPointerForCallback(unplugProc);
	/**
	 * Wraps getProperties() in an NObjectArray and hands it to the native out-parameters via
	 * detach. The wrapper is disposed in finally even if detach fails.
	 */
	private NPluginModuleGetPropertiesProc getPropertiesProc = new NPluginModuleGetPropertiesProc() {

		@Override
		public int invoke(final PointerByReference parhProperties,
				final IntByReference rPropertyCount) {
			try {
				NObjectArray<NPluginPropertyDescriptor> properties = new NObjectArray<NPluginPropertyDescriptor>(NPluginPropertyDescriptor.class, getProperties());
				try {
					properties.detach(parhProperties, rPropertyCount);
				} finally {
					properties.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};
	private Pointer pGetPropertiesProc = NTypes.getPointerForCallback(getPropertiesProc);

	private static native int NPluginModuleSetInterfaceVersions(HNObject hModule,
			Pointer pInterfaceVersions, int interfaceVersionCount);

	private static native int NPluginModuleSetPlug(HNObject hModule, Pointer pPlug);

	private static native int NPluginModuleSetUnplug(HNObject hModule, Pointer pUnplug);

	private static native int NPluginModuleSetGetProperties(HNObject hModule, Pointer pGetProperties);

	protected NPluginModuleImpl() {

	}

	/**
	 * Registers the versions pointer with a fixed count of one, so the native side is told there
	 * is exactly one version at that pointer.
	 */
	private void setInterfacesVersions(NModule module, Pointer value) {
		int res = NPluginModuleSetInterfaceVersions(module.getHandle(), value, 1);
		NResult.check(res);
	}

	private void setPlug(NModule module, Pointer value) {
		int res = NPluginModuleSetPlug(module.getHandle(), value);
		NResult.check(res);
	}

	private void setUnplug(NModule module, Pointer value) {
		int res = NPluginModuleSetUnplug(module.getHandle(), value);
		NResult.check(res);
	}

	private void setGetProperties(NModule module, Pointer value) {
		int res = NPluginModuleSetGetProperties(module.getHandle(), value);
		NResult.check(res);
	}

	/**
	 * The module must exist before the native setters run, since each uses its handle. A failing
	 * setter throws from NResult.check, so a half-configured module is never returned.
	 */
	@Override
	protected NModule create() {
		NPluginModule module = new NPluginModule();
		module.setPluginName(getPluginName());
		module.setInterfaceType(getInterfaceType());
		module.setPriority(getPriority());
		setInterfacesVersions(module, getInterfaceVersions());
		setPlug(module, pPlugProc);
		setUnplug(module, pUnplugProc);
		setGetProperties(module, pGetPropertiesProc);
		return module;
	}

	protected int getPriority() {
		return 0;
	}

	/**
	 * Default returns null, which the get-properties callback passes straight to the NObjectArray
	 * constructor.
	 */
	protected NPluginPropertyDescriptor[] getProperties() {
		return null;
	}

	/**
	 * Called from native code through plugProc; an exception thrown here reaches the native caller
	 * as an error code rather than propagating.
	 */
	protected abstract void plugNative(String directory, short interfaceVersion, Pointer pHostInt,
			Pointer hPlugin);

	/**
	 * Called through unplugProc, with the same exception-to-error-code handling as plugNative.
	 */
	protected abstract void unplugNative();

	protected abstract String getPluginName();

	protected abstract String getInterfaceType();

	/**
	 * Pointer to the interface versions; create() registers it with a count of one.
	 */
	protected abstract Pointer getInterfaceVersions();

	/**
	 * Native callback signatures; each returns 0 for success or an error code.
	 */
	private static interface NPluginModulePlugProc extends NCallback {

		int invoke(HNString hDirectory, short interfaceVersion, Pointer pHostInt, Pointer hPlugin);

	}

	private static interface NPluginModuleUnplugProc extends NCallback {

		int invoke();

	}

	private static interface NPluginModuleGetPropertiesProc extends NCallback {

		int invoke(PointerByReference parhProperties, IntByReference rPropertyCount);

	}
}

package com.pelnenor.lang.impl;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NModuleOption;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;

public abstract class NModuleImpl {

	private HNObject pModule;
	/**
	 * Called from native code. It builds the module, writes its pointer into rModule and returns
	 * 0. Any Throwable is instead recorded through NResult.setLastError, and that result is
	 * returned, so no exception escapes to the native caller.
	 */
	private final NModuleCreateProc moduleCreateProc = new NModuleCreateProc() {
		@Override
		public int invoke(PointerByReference rModule) {
			try {
				NModule m = createInternal();
				// An extra reference is added before the raw pointer is written out, since the
				// wrapper m is not kept once invoke returns.
				NObject.ref(m.getHandle());
				rModule.setValue(m.getHandle().getPointer());
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
			return 0;
		}
	};
	/**
	 * This must stay declared after moduleCreateProc, because field initializers run in order and
	 * would otherwise read null. Both fields keep the callback object reachable for the lifetime
	 * of this instance.
	 */
	private final Pointer pModuleCreateProc = NTypes.getPointerForCallback(moduleCreateProc);

	protected NModuleImpl() {
	}

	private NModule createInternal() {
		NModule rModule = create();
		// UNICODE on Windows, NOUNICODE on every other platform.
		rModule.setOptions(Platform.isWindows() ? EnumSet.of(NModuleOption.UNICODE) : EnumSet.of(NModuleOption.NOUNICODE));
		rModule.setName(getModuleName());
		rModule.setTitle(getComponentName());
		rModule.setProduct(getComponentName());
		rModule.setCompany(getComponentCompany());
		rModule.setCopyright("Copyright (C) " + getModuleCopyrightYears() + " " + getComponentCompany());
		rModule.setVersionMajor(getComponentVersionMajor());
		rModule.setVersionMinor(getComponentVersionMinor());
		rModule.setVersionBuild(getModuleVersionBuild());
		rModule.setVersionRevision(getModuleVersionRevision());
		return rModule;
	}

	/**
	 * Synchronized, so concurrent first calls cannot register the module twice.
	 */
	protected synchronized NModule getModule() {
		// The module is registered only once; later calls reuse the cached handle.
		if (pModule == null) {
			pModule = NCore.registerModule(pModuleCreateProc);
		}
		return NObject.fromHandle(pModule, false, false, NModule.class);
	}

	protected abstract NModule create();

	protected abstract String getModuleName();

	protected abstract String getModuleCopyrightYears();

	protected abstract String getComponentName();

	protected abstract String getComponentCompany();

	protected abstract int getComponentVersionMajor();

	protected abstract int getComponentVersionMinor();

	protected abstract int getModuleVersionBuild();

	protected abstract int getModuleVersionRevision();

	interface NModuleCreateProc extends NCallback {

		int invoke(PointerByReference rModule);

	}

}

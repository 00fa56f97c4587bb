/*
 * Binds the core native library and wraps its memory primitives: alloc, calloc, free, clear and
 * copy turn Java longs into NativeSize and call the matching native functions. registerModule
 * hands a module-create procedure to the native side and returns the new module handle.
 * API_OPTIONS supplies a function mapper built with the wide-char setting.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NFunctionMapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.Collections;
import java.util.Map;

public final class NCore {

	public static final String NATIVE_LIBRARY = "NCore";

	public static final boolean WCHAR_API = true;

	public static final Map<String, ?> API_OPTIONS = Collections.singletonMap(Library.OPTION_FUNCTION_MAPPER, new NFunctionMapper(WCHAR_API) {
	});

	/**
	 * Implemented once per registered type: fills rhValue with the native type handle and returns
	 * a native result code, which callers pass to NResult.check.
	 */
	public interface NativeTypeOf {

		int typeOf(HNObjectByReference rhValue);

	}

	static {
		Native.register(NCore.class, NATIVE_LIBRARY);
		// JNA's loading does not bind JNI methods, so the same file is also loaded by the JVM.
		System.load(NativeLibrary.getInstance(NATIVE_LIBRARY).getFile().getAbsolutePath());
	}

	private static native Pointer NCoreAlloc(NativeSize size);

	private static native Pointer NCoreCAlloc(NativeSize size);

	private static native void NCoreFree(Pointer p);

	private static native void NCoreClear(Pointer p, NativeSize size);

	private static native void NCoreCopy(Pointer dst, Pointer src, NativeSize size);

	private static native int NCoreRegisterModule(Pointer pModuleCreateProc, HNObjectByReference rhModule);

	private NCore() {
	}

	public static Pointer alloc(long size) {
		Pointer p = NCoreAlloc(new NativeSize(size));
		// A zero-byte request may return null without error; only a null for a non-zero size
		// becomes OutOfMemoryError.
		if (p == null && size != 0) {
			throw new OutOfMemoryError();
		}
		return p;
	}

	/**
	 * The block is zero-filled.
	 */
	public static Pointer calloc(long size) {
		Pointer p = NCoreCAlloc(new NativeSize(size));
		// Same rule as alloc: a null result is an error only when size is non-zero.
		if (p == null && size != 0) {
			throw new OutOfMemoryError();
		}
		return p;
	}

	/**
	 * Null is a no-op.
	 */
	public static void free(Pointer p) {
		NCoreFree(p);
	}

	public static void clear(Pointer p, long size) {
		NCoreClear(p, new NativeSize(size));
	}

	public static void copy(Pointer dst, Pointer src, long size) {
		NCoreCopy(dst, src, new NativeSize(size));
	}

	/**
	 * The native side calls the procedure to create the module; the returned handle is owned by
	 * the caller.
	 */
	public static HNObject registerModule(Pointer pModuleCreateProc) {
		HNObjectByReference rhModule = new HNObjectByReference();
		// A negative result throws here, before the out handle is read.
		NResult.check(NCoreRegisterModule(pModuleCreateProc, rhModule));
		return rhModule.getValue();
	}

}

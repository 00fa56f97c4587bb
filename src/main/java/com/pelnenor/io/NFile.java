/*
 * Static helpers that read a whole file into an NBuffer or write an NBuffer out to a file through
 * native calls. The path is wrapped as a native string for the duration of each call. Results pass
 * through unchecked, then IO, then general error checks, so failures surface as IOException or
 * runtime exceptions. The class is registered for type lookup without a handle factory.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

import java.io.IOException;

public final class NFile {

	private static native int NFileTypeOf(HNObjectByReference rhValue);

	private static native int NFileReadAllBytesN(HNString hPath, HNObjectByReference rhBuffer);

	private static native int NFileWriteAllBytesN(HNString hPath, HNObject hBuffer);

	static {
		Native.register(NFile.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference rhValue) {
				return NFileTypeOf(rhValue);
			}
		},
		NFile.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFileTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NBuffer readAllBytes(String path) throws IOException {
		final NStringWrapper hPath = new NStringWrapper(path);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			// The checks nest so that the native code is examined by checkUnchecked first, then
			// checkIO, then checkAll.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileReadAllBytesN(hPath.getHandle(), rhValue))));
			HNObject hValue = rhValue.getValue();
			try {
				NBuffer value = NObject.fromHandle(hValue, NBuffer.class);
				// After fromHandle succeeds, nulling the handle keeps the finally block from
				// releasing the buffer now owned by the NBuffer.
				hValue = null;
				return value;
			} finally {
				NObject.unref(hValue);
			}
		} finally {
			hPath.dispose();
		}
	}

	public static void writeAllBytes(String path, NBuffer buffer) throws IOException {
		// The null check comes before any native string is created, so a missing buffer allocates
		// nothing.
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		final NStringWrapper hPath = new NStringWrapper(path);
		try {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileWriteAllBytesN(hPath.getHandle(), buffer.getHandle()))));
		} finally {
			hPath.dispose();
		}
	}

}

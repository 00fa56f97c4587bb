/*
 * Wraps a native stream in a buffering stream made by registered native functions, checking each
 * result code with NResult.check. The public constructors pass the underlying stream's handle to a
 * create helper and then claim the new handle. The private constructor, used by the type-map
 * factory, wraps an existing handle without claiming it. The static initializer registers the
 * natives and the type mapping.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class NBufferedStream extends NStream {

	private static native int NBufferedStreamTypeOf(HNObjectByReference rhValue);

	private static native int NBufferedStreamCreate(HNObject streamHandle, HNObjectByReference rhStream);

	private static native int NBufferedStreamCreateWithBufferSize(HNObject streamHandle, NativeSize bufferSize, HNObjectByReference rhStream);

	/**
	 * hValue is set to null once fromHandle succeeds, so the unref in finally only acts when
	 * fromHandle throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NBufferedStreamTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private static HNObject create(NStream stream) {
		if (stream == null) throw new NullPointerException("stream");
		HNObjectByReference rhStream = new HNObjectByReference();
		NResult.check(NBufferedStreamCreate(stream.getHandle(), rhStream));
		return rhStream.getValue();
	}

	/**
	 * A bufferSize of zero is not rejected here; what it means is left to the native function. The
	 * int is widened into a NativeSize.
	 */
	private static HNObject create(NStream stream, int bufferSize) {
		if (stream == null) throw new NullPointerException("stream");
		if (bufferSize < 0) throw new IllegalArgumentException("bufferSize is less than zero");
		HNObjectByReference rhStream = new HNObjectByReference();
		NResult.check(NBufferedStreamCreateWithBufferSize(stream.getHandle(), new NativeSize(bufferSize), rhStream));
		return rhStream.getValue();
	}

	private NBufferedStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NBufferedStream(NStream stream) {
		this(create(stream), true);
	}

	public NBufferedStream(NStream stream, int bufferSize) {
		this(create(stream, bufferSize), true);
	}

	static {
		// The natives must be bound before the type mapping's typeOf callback can call
		// NBufferedStreamTypeOf.
		Native.register(NBufferedStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NBufferedStreamTypeOf(rhValue);
			}
		}, NBufferedStream.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NBufferedStream(handle, false);
			}
		});
	}
}

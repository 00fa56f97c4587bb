package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Memory-backed stream, either growable or a fixed view over a supplied buffer.
 */
public final class NMemoryStream extends NStream {

	static {
		Native.register(NMemoryStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMemoryStreamTypeOf(rhValue);
			}
		}, NMemoryStream.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMemoryStream(handle, false);
			}
		});
	}

	private static native int NMemoryStreamTypeOf(HNObjectByReference rhValue);

	private static native int NMemoryStreamCreate(HNObjectByReference rhStream);

	private static native int NMemoryStreamCreateWithCapacity(NativeSize capacity, HNObjectByReference rhStream);

	private static native int NMemoryStreamCreateFromBufferN(HNObject buffer, int access, boolean bufferExposable, HNObjectByReference rhStream);

	private static native int NMemoryStreamGetBuffer(HNObject handle, HNObjectByReference rhValue);

	private static native int NMemoryStreamWriteTo(HNObject handle, HNObject stream);

	private static native int NMemoryStreamGetCapacity(HNObject handle, NativeSizeByReference rValue);

	private static native int NMemoryStreamSetCapacity(HNObject handle, NativeSize capacity);

	private static native int NMemoryStreamGetPositionPtr(HNObject handle, PointerByReference rValue);

	private static native int NMemoryStreamSetPositionPtr(HNObject handle, Pointer value);

	/**
	 * Returns a {@link com.pelnenor.lang.NType NType} object that represents this type.
	 *
	 * @return A {@link com.pelnenor.lang.NType NType} object that represents this type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMemoryStreamTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private static HNObject create() {
		HNObjectByReference rhStream = new HNObjectByReference();
		NResult.check(NMemoryStreamCreate(rhStream));
		return rhStream.getValue();
	}

	/**
	 * Capacity is only the initial allocation; negative values are rejected before the native
	 * call.
	 */
	private static HNObject create(long capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException("capacity is less than zero");
		}
		HNObjectByReference rhStream = new HNObjectByReference();
		NResult.check(NMemoryStreamCreateWithCapacity(new NativeSize(capacity), rhStream));
		return rhStream.getValue();
	}

	/**
	 * The temporary NBuffer wrapper is disposed after the stream is created, so the stream must
	 * hold its own reference to the data. bufferExposable is false, so getBuffer is not allowed
	 * for these streams.
	 */
	private static HNObject create(byte[] buffer, boolean canWrite) {
		NBuffer b = NBuffer.fromArray(buffer);
		try {
			return create(b, canWrite ? NFileAccess.READ_WRITE : NFileAccess.READ, false);
		} finally {
			// This null check protects dispose if fromArray returned null; create then throws
			// NullPointerException("buffer").
			if (b != null) {
				b.dispose();
			}
		}
	}

	private static HNObject create(ByteBuffer buffer, boolean canWrite) {
		NBuffer b = NBuffer.fromByteBuffer(buffer);
		try {
			return create(b, canWrite ? NFileAccess.READ_WRITE : NFileAccess.READ, false);
		} finally {
			if (b != null) {
				b.dispose();
			}
		}
	}

	/**
	 * Both buffer and access must be non-null, and the access value decides whether writes are
	 * permitted.
	 */
	private static HNObject create(NBuffer buffer, NFileAccess access, boolean bufferExposable) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		HNObjectByReference rhStream = new HNObjectByReference();
		NResult.check(NMemoryStreamCreateFromBufferN(buffer.getHandle(), access.getValue(), bufferExposable, rhStream));
		return rhStream.getValue();
	}

	private NMemoryStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Initializes a new instance of the {@link NMemoryStream} class with an expandable capacity initialized to zero.
	 *
	 */
	public NMemoryStream() {
		this(create(), true);
	}

	/**
	 * Initializes a new instance of the {@link NMemoryStream} class with an expandable capacity initialized as specified.
	 *
	 * @param capacity The initial size of the internal array in bytes.
	 */
	public NMemoryStream(long capacity) {
		this(create(capacity), true);
	}

	/**
	 * Initializes a new non-resizable instance of the {@link NMemoryStream} class that can be read and written based on the array of bytes.
	 *
	 * @param buffer The array of bytes from which to create the current stream.
	 */
	public NMemoryStream(byte[] buffer) {
		this(create(buffer, true), true);
	}

	/**
	 * Initializes a new non-resizable instance of the {@link NMemoryStream} class based on the specified byte array with write access set as specified.
	 *
	 * @param buffer The array of bytes from which to create the current stream.
	 * @param canWrite Whether the stream can be written.
	 */
	public NMemoryStream(byte[] buffer, boolean canWrite) {
		this(create(buffer, canWrite), true);
	}

	/**
	 * Initializes a new non-resizable instance of the {@link NMemoryStream} class that can be read and written based on the specified nio byte buffer.
	 *
	 * @param buffer The nio byte buffer from which to create the current stream.
	 */
	public NMemoryStream(ByteBuffer buffer) {
		this(create(buffer, true), true);
	}

	/**
	 * Initializes a new non-resizable instance of the {@link NMemoryStream} class based on the specified nio byte buffer with write access set as specified.
	 *
	 * @param buffer The nio byte buffer from which to create the current stream.
	 * @param canWrite Whether the stream can be written.
	 */
	public NMemoryStream(ByteBuffer buffer, boolean canWrite) {
		this(create(buffer, canWrite), true);
	}

	/**
	 * Initializes a new non-resizable read-only instance of the {@link NMemoryStream} class based on the specified buffer.
	 *
	 * @param buffer The buffer from which to create this stream.
	 */
	public NMemoryStream(NBuffer buffer) {
		// A stream over an NBuffer without a write flag is read-only.
		this(create(buffer, NFileAccess.READ, false), true);
	}

	/**
	 * Initializes a new non-resizable instance of the {@link NMemoryStream} class based on the specified buffer with write access set as specified.
	 *
	 * @param buffer The buffer from which to create this stream.
	 * @param canWrite Whether the stream can be written.
	 */
	public NMemoryStream(NBuffer buffer, boolean canWrite) {
		this(create(buffer, canWrite ? NFileAccess.READ_WRITE : NFileAccess.READ, false), true);
	}

	/**
	 * Initializes a new non-resizable instance of the {@link NMemoryStream} class based on the specified buffer.
	 *
	 * @param buffer The buffer from which to create this stream.
	 * @param access The {@link NFileAccess} of the new stream.
	 * @param bufferExposable Whether the underlying buffer of this stream may be obtained with getBuffer.
	 */
	public NMemoryStream(NBuffer buffer, NFileAccess access, boolean bufferExposable) {
		this(create(buffer, access, bufferExposable), true);
	}

	/**
	 * Gets underlying buffer. <p> Warning: by modifying the returned buffer, you will break a memory stream.
	 *
	 * @return A {@link NBuffer} value that represents underlying buffer.
	 */
	public NBuffer getBuffer() {
		// Returns a new wrapper over the underlying buffer. If the buffer was not marked
		// exposable, the native call fails and NResult.check throws.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMemoryStreamGetBuffer(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// This overload claims the handle; hValue is then set to null so the finally block
			// releases it only if wrapping throws.
			NBuffer value = fromHandle(hValue, NBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Writes the entire contents of this memory stream to another stream.
	 *
	 * @param stream The {@link NStream} to write the current {@link NMemoryStream} to.
	 * @throws IOException If writing to the stream fails.
	 */
	public void writeTo(NStream stream) throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		// Writes go through the same error mapping as file creation, so native I/O failures
		// surface as IOException.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NMemoryStreamWriteTo(getHandle(), stream.getHandle()))));
	}

	/**
	 * Gets or sets current capacity in bytes.
	 *
	 */
	public long capacity() {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NMemoryStreamGetCapacity(getHandle(), rValue));
		return rValue.getValue().longValue();
	}

	/**
	 * Negative capacities are rejected before the native call; a value below the current length or
	 * on a fixed buffer is left for the native side to refuse.
	 */
	public void capacity(long value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		NResult.check(NMemoryStreamSetCapacity(getHandle(), new NativeSize(value)));
	}

	/**
	 * Gets or sets current position pointer.
	 *
	 */
	public Pointer positionPtr() {
		PointerByReference rValue = new PointerByReference();
		NResult.check(NMemoryStreamGetPositionPtr(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * The pointer must point inside this stream's memory; it is passed to native code unchecked.
	 */
	public void positionPtr(Pointer value) {
		NResult.check(NMemoryStreamSetPositionPtr(getHandle(), value));
	}

}

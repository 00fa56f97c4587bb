/*
 * Wraps a native byte buffer that is reached through a handle, and offers creation, copying, and
 * pointer and size queries. Each operation calls a registered native function and checks its
 * result code with NResult.check. Each private static create overload validates its arguments,
 * asks the native library for a new handle, and returns it to a public constructor that claims it.
 * Java memory can back a buffer in two ways: a direct ByteBuffer is passed by address, and a byte
 * array is pinned through NBufferJNI; in both cases a free callback receives the Java object as
 * its parameter. asByteBuffer records each view it returns in bufferMap, so fromByteBuffer can map
 * that view back to its NBuffer.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NMemoryType;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;

public final class NBuffer extends NObject {

	/**
	 * Zero-capacity heap buffer that asByteBuffer returns when a buffer has no memory and size
	 * zero; the static initializer maps it to the native empty buffer.
	 */
	private static final ByteBuffer emptyBuffer;

	/**
	 * Lookup from ByteBuffer views made by asByteBuffer (plus emptyBuffer) to the NBuffer they
	 * view. It is wrapped in Collections.synchronizedMap, so each get and put is serialized.
	 */
	private static final Map<ByteBuffer, NBuffer> bufferMap;

	/**
	 * Holds a byte array's elements, pinned through NBufferJNI while a native buffer uses them;
	 * close releases them at most once.
	 */
	private static final class Data implements Closeable {
		/**
		 * A null array passes only when arrayOffset and length are both zero, because the bound is
		 * then 0; it returns null and pins nothing. For example, offset 4 with length 8 needs an
		 * array of at least 12 bytes.
		 */
		public static Data create(byte[] array, int arrayOffset, int length) {
			if (arrayOffset < 0) throw new IllegalArgumentException("arrayOffset is less than zero");
			if (length < 0) throw new IllegalArgumentException("length is less than zero");
			// Rejects an int overflow before the next line adds the two values; for example,
			// length Integer.MAX_VALUE with offset 1 throws here.
			if (Integer.MAX_VALUE - length < arrayOffset) throw new ArithmeticException();
			if (arrayOffset + length > (array == null ? 0 : array.length)) throw new IllegalArgumentException("arrayOffset plus length is greater than array length");
			return array == null ? null : new Data(array);
		}

		/**
		 * Native address of the pinned elements; close treats zero as nothing to release.
		 */
		public final long elems;

		private byte[] array;

		private Data(byte[] array) {
			this.array = array;
			this.elems = NBufferJNI.getByteArrayElements(array);
		}

		@Override
		public void close() throws IOException {
			// Setting array to null makes any later close call do nothing.
			if (elems != 0 && array != null) {
				NBufferJNI.releaseByteArrayElements(array, elems);
				array = null;
			}
		}
	}

	/**
	 * Bound by Native.register in the static initializer; each function returns a result code and
	 * writes its outputs into by-reference arguments.
	 */
	private static native int NBufferTypeOf(HNObjectByReference rhValue);

	private static native int NBufferCopy(HNObject srcHandle, NativeSize srcOffset, HNObject dstHandle, NativeSize dstOffset, NativeSize size);

	private static native int NBufferGetEmpty(HNObjectByReference rhValue);

	private static native int NBufferCreate(NativeSize size, HNObjectByReference rhBuffer);

	private static native int NBufferCreateFromPtr(Pointer ptr, NativeSize size, boolean ownsPtr, HNObjectByReference rhBuffer);

	private static native int NBufferCreateFromPtrEx(Pointer ptr, NativeSize size, int ptrType, HNObjectByReference rhBuffer);

	private static native int NBufferCreateFromPtrWithFree(Pointer pPtr, NativeSize size, HNCallback callback, HNObjectByReference rhBuffer);

	private static native int NBufferCreateFromBuffer(HNObject srcHandle, NativeSize offset, NativeSize size, HNObjectByReference rhBuffer);

	private static native int NBufferCopyTo(HNObject srcHandle, HNObject dstHandle, NativeSize dstOffset);

	private static native int NBufferCopyToPtr(HNObject handle, Pointer dstPtr, NativeSize dstSize);

	private static native int NBufferCopyToPtr(HNObject handle, ByteBuffer dstBuffer, NativeSize dstSize);

	private static native int NBufferCopyToPtrRange(HNObject handle, NativeSize offset, Pointer dstPtr, NativeSize dstSize, NativeSize size);

	private static native int NBufferCopyToPtrRange(HNObject handle, NativeSize offset, ByteBuffer dstBuffer, NativeSize dstSize, NativeSize size);

	private static native int NBufferCopyFromPtr(HNObject handle, Pointer srcPtr, NativeSize srcSize, NativeSize offset);

	private static native int NBufferCopyFromPtr(HNObject handle, ByteBuffer srcBuffer, NativeSize srcSize, NativeSize offset);

	private static native int NBufferGetPtr(HNObject handle, PointerByReference rValue);

	private static native int NBufferGetSize(HNObject handle, NativeSizeByReference rValue);

	/**
	 * A negative size is rejected before it becomes a NativeSize, the same as in the other create
	 * overloads.
	 */
	private static HNObject create(long size) {
		if (size < 0) throw new IllegalArgumentException("size is less than zero");
		HNObjectByReference rhBuffer = new HNObjectByReference();
		NResult.check(NBufferCreate(new NativeSize(size), rhBuffer));
		return rhBuffer.getValue();
	}

	private static HNObject create(Pointer ptr, long size, boolean ownsPtr) {
		if (size < 0) throw new IllegalArgumentException("size is less than zero");
		HNObjectByReference rhBuffer = new HNObjectByReference();
		NResult.check(NBufferCreateFromPtr(ptr, new NativeSize(size), ownsPtr, rhBuffer));
		return rhBuffer.getValue();
	}

	private static HNObject create(Pointer ptr, long size, NMemoryType ptrType) {
		if (size < 0) throw new IllegalArgumentException("size is less than zero");
		HNObjectByReference rhBuffer = new HNObjectByReference();
		NResult.check(NBufferCreateFromPtrEx(ptr, new NativeSize(size), ptrType.getValue(), rhBuffer));
		return rhBuffer.getValue();
	}

	/**
	 * A heap buffer takes the array path over its backing array, starting at arrayOffset plus
	 * position, for remaining bytes; a read-only heap buffer makes array() throw
	 * ReadOnlyBufferException. A direct buffer is shared by its address.
	 */
	private static HNObject create(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		if (!buffer.isDirect()) return create(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		// The free callback gets the ByteBuffer as its parameter; the local callback handle is
		// freed in finally whether or not creation succeeds.
		HNCallback hCallback = NTypes.createCallback(NTypes.getPointerFreeProc(), buffer);
		try {
			HNObjectByReference rhBuffer = new HNObjectByReference();
			// The memory starts at position() and the size is remaining(), not capacity.
			NResult.check(NBufferCreateFromPtrWithFree(Native.getDirectBufferPointer(buffer).share(buffer.position()), new NativeSize(buffer.remaining()), hCallback, rhBuffer));
			return rhBuffer.getValue();
		} finally {
			NTypes.free(hCallback);
		}
	}

	/**
	 * The pointer is the pinned base plus arrayOffset, so base address E with offset 4 starts the
	 * native buffer at E+4. A null array with length zero passes a null pointer and a null Data.
	 */
	private static HNObject create(byte[] array, int arrayOffset, int length) {
		Data data = Data.create(array, arrayOffset, length);
		HNCallback hCallback = NTypes.createCallbackWithCloseableParam(NTypes.getPointerFreeProc(), data);
		try {
			HNObjectByReference rhBuffer = new HNObjectByReference();
			NResult.check(NBufferCreateFromPtrWithFree(data == null ? null : new Pointer(data.elems + arrayOffset), new NativeSize(length), hCallback, rhBuffer));
			return rhBuffer.getValue();
		} finally {
			NTypes.free(hCallback);
		}
	}

	/**
	 * Makes a buffer over a range of srcBuffer. Only non-negativity is checked here, so a range
	 * past the source's end is left to the native result code.
	 */
	private static HNObject create(NBuffer srcBuffer, long offset, long size) {
		if (srcBuffer == null) throw new NullPointerException("srcBuffer");
		if (offset < 0) throw new IllegalArgumentException("offset is less than zero");
		if (size < 0) throw new IllegalArgumentException("size is less than zero");
		HNObjectByReference rhBuffer = new HNObjectByReference();
		NResult.check(NBufferCreateFromBuffer(srcBuffer.getHandle(), new NativeSize(offset), new NativeSize(size), rhBuffer));
		return rhBuffer.getValue();
	}

	/**
	 * fromHandle takes the reference that came with the handle; hValue is set to null after
	 * success, so the unref in finally only acts when fromHandle throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NBufferTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Returns null for null, and a new wrapping NBuffer for a buffer not found in bufferMap. A
	 * known view that covers its full capacity is wrapped again over the same handle. A partly
	 * consumed view becomes a sub-buffer instead: with position 10 and remaining 20, the result is
	 * NBuffer(value, 10, 20), because asByteBuffer views start at offset 0.
	 */
	public static NBuffer fromByteBuffer(ByteBuffer buffer) {
		if (buffer == null) return null;

		NBuffer value = bufferMap.get(buffer);

		if (value == null) return new NBuffer(buffer);

		if ((buffer.position() == 0) && (buffer.remaining() == buffer.capacity())) {
			HNObject handle = value.getHandle();
			// The extra reference belongs to the new wrapper; if fromHandle throws, handle is
			// still non-null and finally drops that reference.
			ref(handle);
			try {
				value = fromHandle(handle, NBuffer.class);
				handle = null;
				return value;
			} finally {
				if (handle != null) unref(handle);
			}
		}
		return new NBuffer(value, buffer.position(), buffer.remaining());
	}

	/**
	 * Null gives null here, while new NBuffer(null) goes on with a null pointer and length zero.
	 */
	public static NBuffer fromArray(byte[] array) {
		return array == null ? null : new NBuffer(array);
	}

	/**
	 * Uses the same ownership handoff as nativeTypeOf.
	 */
	public static NBuffer getEmpty() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NBufferGetEmpty(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NBuffer value = fromHandle(hValue, true, true, NBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Uses only its arguments, not this buffer's handle, and copies size bytes between the two
	 * buffers; bounds beyond non-negativity are checked by the native result.
	 */
	public void copy(NBuffer srcBuffer, long srcOffset, NBuffer dstBuffer, long dstOffset, long size) {
		if (srcBuffer == null) throw new NullPointerException("srcBuffer");
		if (srcOffset < 0) throw new IllegalArgumentException("srcOffset is less than zero");
		if (dstBuffer == null) throw new NullPointerException("dstBuffer");
		if (dstOffset < 0) throw new IllegalArgumentException("dstOffset is less than zero");
		if (size < 0) throw new IllegalArgumentException("size is less than zero");
		NResult.check(NBufferCopy(srcBuffer.getHandle(), new NativeSize(srcOffset), dstBuffer.getHandle(), new NativeSize(dstOffset), new NativeSize(size)));
	}

	/**
	 * Used by the type-map factory with claimHandle false.
	 */
	private NBuffer(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NBuffer(long size) {
		super(create(size), true);
	}

	/**
	 * Same as the three-argument pointer constructor with ownsPtr set to true.
	 */
	public NBuffer(Pointer ptr, long size) {
		super(create(ptr, size, true), true);
	}

	public NBuffer(Pointer ptr, long size, boolean ownsPtr) {
		super(create(ptr, size, ownsPtr), true);
	}

	public NBuffer(Pointer ptr, long size, NMemoryType ptrType) {
		super(create(ptr, size, ptrType), true);
	}

	public NBuffer(byte[] array) {
		super(create(array, 0, array == null ? 0 : array.length), true);
	}

	public NBuffer(byte[] array, int arrayOffset, int length) {
		super(create(array, arrayOffset, length), true);
	}

	public NBuffer(ByteBuffer buffer) {
		super(create(buffer), true);
	}

	public NBuffer(NBuffer srcBuffer, long offset, long size) {
		super(create(srcBuffer, offset, size), true);
	}

	/**
	 * Copies this whole buffer into dstBuffer, starting at dstOffset.
	 */
	public void copyTo(NBuffer dstBuffer, long dstOffset) {
		if (dstBuffer == null) throw new NullPointerException("dstBuffer");
		if (dstOffset < 0) throw new IllegalArgumentException("dstOffset is less than zero");
		NResult.check(NBufferCopyTo(getHandle(), dstBuffer.getHandle(), new NativeSize(dstOffset)));
	}

	public void copyTo(Pointer pDstBuffer, long dstBufferSize) {
		if (dstBufferSize < 0) throw new IllegalArgumentException("dstBufferSize is less than zero");
		NResult.check(NBufferCopyToPtr(getHandle(), pDstBuffer, new NativeSize(dstBufferSize)));
	}

	/**
	 * The destination's remaining() is passed as its capacity, and afterward its position moves
	 * forward by size(); for example, size 16 from position 4 leaves position 20.
	 */
	public void copyTo(ByteBuffer dstBuffer) {
		if (dstBuffer == null) throw new NullPointerException("dstBuffer");
		NResult.check(NBufferCopyToPtr(getHandle(), dstBuffer, new NativeSize(dstBuffer.remaining())));
		dstBuffer.position(dstBuffer.position() + (int) size());
	}

	public void copyTo(long offset, Pointer pDstBuffer, long dstBufferSize, long size) {
		if (offset < 0) throw new IllegalArgumentException("offset is less than zero");
		if (dstBufferSize < 0) throw new IllegalArgumentException("dstBufferSize is less than zero");
		if (size < 0) throw new IllegalArgumentException("size is less than zero");
		NResult.check(NBufferCopyToPtrRange(getHandle(), new NativeSize(offset), pDstBuffer, new NativeSize(dstBufferSize), new NativeSize(size)));
	}

	/**
	 * Copies size bytes from offset; the destination's position then moves forward by size, not by
	 * its remaining().
	 */
	public void copyTo(long offset, ByteBuffer dstBuffer, long size) {
		if (offset < 0) throw new IllegalArgumentException("offset is less than zero");
		if (dstBuffer == null) throw new NullPointerException("dstBuffer");
		if (size < 0) throw new IllegalArgumentException("size is less than zero");
		NResult.check(NBufferCopyToPtrRange(getHandle(), new NativeSize(offset), dstBuffer, new NativeSize(dstBuffer.remaining()), new NativeSize(size)));
		dstBuffer.position(dstBuffer.position() + (int) size);
	}

	public void copyFrom(Pointer pSrcBuffer, long srcBufferSize, long offset) {
		if (srcBufferSize < 0) throw new IllegalArgumentException("srcBufferSize is less than zero");
		if (offset < 0) throw new IllegalArgumentException("offset is less than zero");
		NResult.check(NBufferCopyFromPtr(getHandle(), pSrcBuffer, new NativeSize(srcBufferSize), new NativeSize(offset)));
	}

	/**
	 * Reads all remaining bytes of srcBuffer, so its position is then set to its limit.
	 */
	public void copyFrom(ByteBuffer srcBuffer, long offset) {
		if (srcBuffer == null) throw new NullPointerException("srcBuffer");
		if (offset < 0) throw new IllegalArgumentException("offset is less than zero");
		NResult.check(NBufferCopyFromPtr(getHandle(), srcBuffer, new NativeSize(srcBuffer.remaining()), new NativeSize(offset)));
		srcBuffer.position(srcBuffer.limit());
	}

	/**
	 * May be null or zero for an empty buffer, which asByteBuffer checks for.
	 */
	public Pointer ptr() {
		PointerByReference rValue = new PointerByReference();
		NResult.check(NBufferGetPtr(getHandle(), rValue));
		return rValue.getValue();
	}

	public long size() {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NBufferGetSize(getHandle(), rValue));
		return rValue.getValue().longValue();
	}

	/**
	 * No memory with size zero returns the shared emptyBuffer. Otherwise each call makes a new
	 * direct view in native byte order and puts it in bufferMap, so fromByteBuffer can trace it
	 * back to this buffer.
	 */
	public ByteBuffer asByteBuffer() {
		Pointer ptr = ptr();
		long size = size();
		if (((ptr == null) || (Pointer.nativeValue(ptr) == 0)) && (size == 0)) return emptyBuffer;
		ByteBuffer buffer = ptr.getByteBuffer(0, size).order(ByteOrder.nativeOrder());
		bufferMap.put(buffer, this);
		return buffer;
	}

	/**
	 * Java arrays are int-indexed, so sizes above Integer.MAX_VALUE throw; the copy goes through a
	 * wrapped heap buffer by way of copyTo(ByteBuffer).
	 */
	public byte[] toByteArray() {
		long size = size();
		if (size > Integer.MAX_VALUE) throw new ArithmeticException();
		byte[] value = new byte[(int) size];
		copyTo(ByteBuffer.wrap(value));
		return value;
	}

	static {
		// Registration has to come before the getEmpty call below, which calls a native function;
		// emptyBuffer and bufferMap are also assigned before that put uses them.
		Native.register(NBuffer.class, NCore.NATIVE_LIBRARY);
		// Maps this native type to NBuffer; the factory wraps a handle without claiming it.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NBufferTypeOf(rhValue);
			}
		}, NBuffer.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NBuffer(handle, false);
			}
		});
		emptyBuffer = ByteBuffer.allocate(0);
		bufferMap = Collections.synchronizedMap(new WeakIdentityHashMap<ByteBuffer, NBuffer>());
		bufferMap.put(emptyBuffer, getEmpty());
	}
}

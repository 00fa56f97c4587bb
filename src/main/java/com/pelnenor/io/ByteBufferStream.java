/*
 * Builds a native custom stream backed by a Java ByteBuffer, so native code can read, write and
 * seek in the buffer. create turns ten static callbacks into handles, each given the buffer as its
 * parameter, and passes them to NCustomStreamCreateN. Each callback recovers the buffer from that
 * parameter, acts on its position or limit, and returns 0, or the code from NResult.setLastError
 * if it throws. The stream length is the buffer's limit, and a write fails rather than go past it.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferStream extends NStream {

	/**
	 * Returns the native custom stream type, since this stream is created as one.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCustomStream.NCustomStreamTypeOf(rhValue));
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
	 * A ByteBuffer holds no pending output, so flushing just reports success.
	 */
	private static final NCustomStream.NCustomStreamFlushProc flushProc = new NCustomStream.NCustomStreamFlushProc() {

		public int invoke(Pointer pParam) {
			return 0;
		}

	};

	/**
	 * Reports the buffer's limit as the length, written as a 64-bit value.
	 */
	private static final NCustomStream.NCustomStreamGetLengthProc getLengthProc = new NCustomStream.NCustomStreamGetLengthProc() {

		public int invoke(Pointer pValue, Pointer pParam) {
			try {
				ByteBuffer buffer = (ByteBuffer) NTypes.getObjectFromPointer(pParam);
				pValue.setLong(0, buffer.limit());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStream.NCustomStreamSetLengthProc setLengthProc = new NCustomStream.NCustomStreamSetLengthProc() {

		// Lengths above Integer.MAX_VALUE throw because buffer indices are ints. ByteBuffer.limit
		// rejects negative values and values past capacity, and it pulls the position back if it
		// lay beyond the new limit.
		public int invoke(long value, Pointer pParam) {
			try {
				ByteBuffer buffer = (ByteBuffer) NTypes.getObjectFromPointer(pParam);
				if (value > Integer.MAX_VALUE) {
					throw new ArithmeticException();
				}
				buffer.limit((int) value);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStream.NCustomStreamGetPositionProc getPositionProc = new NCustomStream.NCustomStreamGetPositionProc() {

		public int invoke(Pointer pValue, Pointer pParam) {
			try {
				ByteBuffer buffer = (ByteBuffer) NTypes.getObjectFromPointer(pParam);
				pValue.setLong(0, buffer.position());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStream.NCustomStreamSetPositionProc setPositionProc = new NCustomStream.NCustomStreamSetPositionProc() {

		// Uses the same int range check as setLengthProc; ByteBuffer.position throws for values
		// that are negative or above the limit.
		public int invoke(long value, Pointer pParam) {
			try {
				ByteBuffer buffer = (ByteBuffer) NTypes.getObjectFromPointer(pParam);
				if (value > Integer.MAX_VALUE) {
					throw new ArithmeticException();
				}
				buffer.position((int) value);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStream.NCustomStreamSeekProc seekProc = new NCustomStream.NCustomStreamSeekProc() {

		// seek rejects a null origin, and the catch reports that as an error code.
		public int invoke(long offset, int origin, Pointer pParam) {
			try {
				ByteBuffer buffer = (ByteBuffer) NTypes.getObjectFromPointer(pParam);
				seek(buffer, offset, NSeekOrigin.get(origin));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStream.NCustomStreamReadByteProc readByteProc = new NCustomStream.NCustomStreamReadByteProc() {

		public int invoke(Pointer pValue, Pointer pParam) {
			try {
				ByteBuffer buffer = (ByteBuffer) NTypes.getObjectFromPointer(pParam);
				// The byte as 0..255, or -1 when no bytes remain.
				pValue.setInt(0, buffer.remaining() > 0 ? buffer.get() & 0xFF : -1);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStream.NCustomStreamReadProc readProc = new NCustomStream.NCustomStreamReadProc() {

		// Copies at most bufferSize bytes from the buffer into native memory. If more bytes remain
		// than fit, a duplicate limited to the target capacity is copied and the source position
		// is advanced by hand, because the duplicate keeps its own position. For example, with 10
		// bytes remaining and a 4-byte target, 4 bytes are copied, the position moves by 4 and 4
		// is reported. A zero-size request, or an exhausted buffer, reports 0.
		public int invoke(Pointer pBuffer, NativeSize bufferSize, Pointer pSizeRead, Pointer pParam) {
			try {
				int v;
				if (bufferSize.longValue() != 0) {
					ByteBuffer buffer = (ByteBuffer) NTypes.getObjectFromPointer(pParam);
					ByteBuffer b = pBuffer.getByteBuffer(0, bufferSize.longValue()).order(ByteOrder.nativeOrder());
					if (b.capacity() >= buffer.remaining()) {
						b.put(buffer);
					} else {
						b.put(buffer.duplicate().limit(buffer.position() + b.capacity()));
						buffer.position(buffer.position() + b.capacity());
					}
					v = b.position();
				} else {
					v = 0;
				}
				// pSizeRead holds a native size, so its width follows NativeSize.SIZE: a long when
				// it is 8 bytes, otherwise an int.
				if (NativeSize.SIZE == 8) {
					pSizeRead.setLong(0, v);
				} else {
					pSizeRead.setInt(0, v);
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStream.NCustomStreamWriteByteProc writeByteProc = new NCustomStream.NCustomStreamWriteByteProc() {

		// ByteBuffer.put fails on a full or read-only buffer, and the catch turns that into a
		// native error.
		public int invoke(byte value, Pointer pParam) {
			try {
				ByteBuffer buffer = (ByteBuffer) NTypes.getObjectFromPointer(pParam);
				buffer.put(value);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStream.NCustomStreamWriteProc writeProc = new NCustomStream.NCustomStreamWriteProc() {

		public int invoke(Pointer pBuffer, NativeSize bufferSize, Pointer pParam) {
			try {
				if (bufferSize.longValue() != 0) {
					ByteBuffer buffer = (ByteBuffer) NTypes.getObjectFromPointer(pParam);
					ByteBuffer b = pBuffer.getByteBuffer(0, bufferSize.longValue()).order(ByteOrder.nativeOrder());
					// If fewer bytes remain than are offered, put(ByteBuffer) copies nothing and
					// throws, so each write is all or nothing.
					buffer.put(b);
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	/**
	 * Seeks from 0, from the current position or from the limit. For CURRENT and END the sum is
	 * checked for long overflow first; for example, a limit of 100 with END and offset -10 gives
	 * position 90. The result must fit in an int, and ByteBuffer.position rejects values that are
	 * negative or beyond the limit.
	 */
	private static void seek(ByteBuffer buffer, long offset, NSeekOrigin origin) throws IOException {
		if (origin == null) {
			throw new NullPointerException("origin");
		}
		long position;
		switch (origin) {
		case BEGIN:
			position = offset;
			break;
		case CURRENT:
			position = buffer.position();
			if ((offset > 0) && ((Long.MAX_VALUE - offset) < position) || (offset < 0) && ((Long.MIN_VALUE - offset) > position)) {
				throw new ArithmeticException();
			}
			position += offset;
			break;
		case END:
			position = buffer.limit();
			if ((offset > 0) && ((Long.MAX_VALUE - offset) < position) || (offset < 0) && ((Long.MIN_VALUE - offset) > position)) {
				throw new ArithmeticException();
			}
			position += offset;
			break;
		default:
			throw new UnsupportedOperationException();
		}
		if (position > Integer.MAX_VALUE) {
			throw new ArithmeticException();
		}
		buffer.position((int) position);
	}

	private static HNObject create(ByteBuffer buffer, NFileAccess access) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		HNCallback hFlush = null;
		HNCallback hGetLength = null;
		HNCallback hSetLength = null;
		HNCallback hGetPosition = null;
		HNCallback hSetPosition = null;
		HNCallback hSeek = null;
		HNCallback hReadByte = null;
		HNCallback hRead = null;
		HNCallback hWriteByte = null;
		HNCallback hWrite = null;
		try {
			hFlush = NTypes.createCallback(flushProc, buffer);
			hGetLength = NTypes.createCallback(getLengthProc, buffer);
			hSetLength = NTypes.createCallback(setLengthProc, buffer);
			hGetPosition = NTypes.createCallback(getPositionProc, buffer);
			hSetPosition = NTypes.createCallback(setPositionProc, buffer);
			hSeek = NTypes.createCallback(seekProc, buffer);
			hReadByte = NTypes.createCallback(readByteProc, buffer);
			hRead = NTypes.createCallback(readProc, buffer);
			hWriteByte = NTypes.createCallback(writeByteProc, buffer);
			hWrite = NTypes.createCallback(writeProc, buffer);
			HNObjectByReference rhStream = new HNObjectByReference();
			NResult.check(NCustomStream.NCustomStreamCreateN(
					access == NFileAccess.READ || access == NFileAccess.READ_WRITE,
					access == NFileAccess.WRITE || access == NFileAccess.READ_WRITE, true, hFlush, hGetLength,
					hSetLength, hGetPosition, hSetPosition, hSeek, hReadByte, hRead, hWriteByte, hWrite, rhStream));
			return rhStream.getValue();
		} finally {
			// The callback handles are freed whether creation succeeded or threw; any handle not
			// yet created when a createCallback call failed is still null here.
			NTypes.free(hFlush);
			NTypes.free(hGetLength);
			NTypes.free(hSetLength);
			NTypes.free(hGetPosition);
			NTypes.free(hSetPosition);
			NTypes.free(hSeek);
			NTypes.free(hReadByte);
			NTypes.free(hRead);
			NTypes.free(hWriteByte);
			NTypes.free(hWrite);
		}
	}

	private ByteBufferStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Read-only stream; the handle from create is passed to the superclass with claimHandle true.
	 */
	ByteBufferStream(ByteBuffer buffer) {
		this(create(buffer, NFileAccess.READ), true);
	}

	ByteBufferStream(ByteBuffer buffer, NFileAccess access) {
		this(create(buffer, access), true);
	}

}

/*
 * Adapts Java NIO channels into a native stream object. create wraps the channels in a Data holder
 * and builds ten native callbacks that all receive that holder. It passes them to the native
 * constructor together with read, write and seek flags. When native code drives the stream, each
 * callback recovers the Data from its parameter and forwards the call to the matching channel. Any
 * Throwable is turned into an error code through NResult.setLastError. Length, position, seek and
 * flush use the FileChannel, reads use the readable channel and writes use the writable one.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

final class NCustomStream extends NStream {

	/**
	 * Holds the channels given to create, any of which may be null; which ones are non-null
	 * decides the capability flags. byteBuf is a one-byte scratch buffer reused by every
	 * single-byte read and write on this stream.
	 */
	private static final class Data {

		public ReadableByteChannel rbch;
		public WritableByteChannel wbch;
		public FileChannel fch;
		private ByteBuffer byteBuf;
		
		public Data(ReadableByteChannel rbch, WritableByteChannel wbch, FileChannel fch) {
			this.rbch = rbch;
			this.wbch = wbch;
			this.fch = fch;
			this.byteBuf = ByteBuffer.allocate(1);
		}
	}

	/**
	 * Each callback below returns 0 on success, or the code from NResult.setLastError on failure.
	 * NTypes.getObjectFromPointer turns pParam back into the Data object that create registered
	 * with the callback.
	 */
	interface NCustomStreamFlushProc extends NCallback {
		int invoke(Pointer pParam);
	}

	interface NCustomStreamGetLengthProc extends NCallback {
		int invoke(Pointer pValue, Pointer pParam);
	}

	interface NCustomStreamSetLengthProc extends NCallback {
		int invoke(long value, Pointer pParam);
	}

	interface NCustomStreamGetPositionProc extends NCallback {
		int invoke(Pointer pValue, Pointer pParam);
	}

	interface NCustomStreamSetPositionProc extends NCallback {
		int invoke(long value, Pointer pParam);
	}

	interface NCustomStreamSeekProc extends NCallback {
		int invoke(long offset, int origin, Pointer pParam);
	}

	interface NCustomStreamReadProc extends NCallback {
		int invoke(Pointer pBuffer, NativeSize bufferSize, Pointer pSizeRead, Pointer pParam);
	}

	interface NCustomStreamReadByteProc extends NCallback {
		int invoke(Pointer pValue, Pointer pParam);
	}

	interface NCustomStreamWriteProc extends NCallback {
		int invoke(Pointer pBuffer, NativeSize bufferSize, Pointer pParam);
	}

	interface NCustomStreamWriteByteProc extends NCallback {
		int invoke(byte value, Pointer pParam);
	}

	static native int NCustomStreamTypeOf(HNObjectByReference rhValue);

	static {
		// Binds the native methods of this class to the core library, then registers the type
		// lookup together with a factory for wrapping handles that already exist.
		Native.register(NCustomStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NCustomStreamTypeOf(rhValue);
			}
		}, NCustomStream.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps a handle handed out by native code with claimHandle false, unlike the
				// public path, which claims the handle it created.
				return new NCustomStream(handle, false);
			}
		});
	}

	public static NType nativeTypeOf() {
    	HNObjectByReference rhValue = new HNObjectByReference();
    	NResult.check(NCustomStreamTypeOf(rhValue));
    	HNObject hValue = rhValue.getValue();
    	try {
    		NType value = fromHandle(hValue, true, true, NType.class);
    		// Once fromHandle has taken the handle, nulling it means the finally block releases it
    		// only when wrapping threw.
    		hValue = null;
    		return value;
    	} finally {
    		NObject.unref(hValue);
    	}
    }

	private static void force(FileChannel fch, boolean metaData) throws IOException {
		// A null FileChannel makes this a no-op, so flushing a stream without a file channel still
		// reports success.
		if (fch != null) {
			fch.force(metaData);
		}
	}

	private static void size(FileChannel fch, long value) throws IOException {
		long size = fch.size();
		// The stream can only shrink or keep its size. On a 100-byte channel, 40 truncates to 40
		// and 100 leaves the file as is, but 120 throws.
		if (value <= size) {
			fch.truncate(value);
		} else {
			throw new UnsupportedOperationException("Extending the size of the stream wrapping a FileChannel is not supported");
		}
	}

	private static void seek(FileChannel fch, long offset, NSeekOrigin origin) throws IOException {
		if (origin == null) {
			throw new NullPointerException("origin");
		}

		long position;
		switch (origin) {
		case BEGIN:
			position = offset;
			break;
		case CURRENT:
			position = fch.position();
			// Rejects sums that would overflow a long. At position Long.MAX_VALUE - 5, an offset
			// of 10 gives Long.MAX_VALUE - 10 < position, so it throws rather than wrapping
			// negative.
			if ((offset > 0 && Long.MAX_VALUE - offset < position) || (offset < 0 && Long.MIN_VALUE - offset > position)) {
				throw new ArithmeticException();
			}
			position += offset;
			break;
		case END:
			position = fch.size();
			if ((offset > 0 && Long.MAX_VALUE - offset < position) || (offset < 0 && Long.MIN_VALUE - offset > position)) {
				throw new ArithmeticException();
			}
			// Seeking from END adds the offset to the size, so -10 on a 100-byte channel lands at
			// 90.
			position += offset;
			break;
		default:
			throw new UnsupportedOperationException();
		}

		// FileChannel.position throws IllegalArgumentException for a negative target, such as
		// BEGIN with -1 or CURRENT with -20 at position 10.
		fch.position(position);
	}

	private static int readByte(ReadableByteChannel rbch, ByteBuffer buffer) throws IOException {
		buffer.limit(1);
		buffer.rewind();
		int r;
		// Retries while the channel returns 0 bytes, so the result is either one byte or end of
		// stream (-1).
		do {
			r = rbch.read(buffer);
		} while (r == 0);
		if (r == -1) {
			return -1;
		}
		buffer.flip();
		// Masking gives the unsigned value 0..255, which keeps a byte such as 0xFF apart from the
		// -1 end marker.
		return buffer.get() & 0xFF;
	}

	private static void writeByte(WritableByteChannel wbch, ByteBuffer buffer, byte value) throws IOException {
		// rewind puts the position at 0, and flip after the put sets limit 1, so exactly the one
		// new byte is offered to the channel.
		buffer.rewind();
		buffer.put(value);
		buffer.flip();
		if (wbch.write(buffer) != 1) {
			throw new IOException("Can not write a byte to a channel");
		}
	}

	static native int NCustomStreamCreateN(boolean canRead, boolean canWrite, boolean canSeek, HNCallback hFlush, HNCallback hGetLength, HNCallback hSetLength, HNCallback hGetPosition, HNCallback hSetPosition, HNCallback hSeek, HNCallback hReadByte, HNCallback hRead, HNCallback hWriteByte, HNCallback hWrite, HNObjectByReference rhStream);

	private static HNObject create(ReadableByteChannel rbch, WritableByteChannel wbch, FileChannel fch) {
		Data data = new Data(rbch, wbch, fch);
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
			hFlush = NTypes.createCallback(flushProc, data);
			hGetLength = NTypes.createCallback(getLengthProc, data);
			hSetLength = NTypes.createCallback(setLengthProc, data);
			hGetPosition = NTypes.createCallback(getPositionProc, data);
			hSetPosition = NTypes.createCallback(setPositionProc, data);
			hSeek = NTypes.createCallback(seekProc, data);
			hReadByte = NTypes.createCallback(readByteProc, data);
			hRead = NTypes.createCallback(readProc, data);
			hWriteByte = NTypes.createCallback(writeByteProc, data);
			hWrite = NTypes.createCallback(writeProc, data);
			HNObjectByReference rhStream = new HNObjectByReference();
			// Capabilities follow which channels were supplied: seeking, length and position need
			// fch, reading needs rbch and writing needs wbch.
			NResult.check(NCustomStreamCreateN(rbch != null, wbch != null, fch != null, hFlush, hGetLength, hSetLength, hGetPosition, hSetPosition, hSeek, hReadByte, hRead, hWriteByte, hWrite, rhStream));
			return rhStream.getValue();
		} finally {
			// The local callback handles are released whether or not the native constructor
			// succeeded; only the stream handle from rhStream is returned.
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

	private static final NCustomStreamFlushProc flushProc = new NCustomStreamFlushProc() {

		@Override
		public int invoke(Pointer pParam) {
			try {
				Data data = (Data) NTypes.getObjectFromPointer(pParam);
				// metaData false asks the FileChannel to force file content only, not file
				// metadata.
				force(data.fch, false);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStreamGetLengthProc getLengthProc = new NCustomStreamGetLengthProc() {

		@Override
		public int invoke(Pointer pValue, Pointer pParam) {
			try {
				Data data = (Data) NTypes.getObjectFromPointer(pParam);
				// The length goes into a 64-bit slot. Without a FileChannel the dereference
				// throws, and the catch reports that as an error code.
				pValue.setLong(0, data.fch.size());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStreamSetLengthProc setLengthProc = new NCustomStreamSetLengthProc() {

		@Override
		public int invoke(long value, Pointer pParam) {
			try {
				Data data = (Data) NTypes.getObjectFromPointer(pParam);
				size(data.fch, value);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStreamGetPositionProc getPositionProc = new NCustomStreamGetPositionProc() {

		@Override
		public int invoke(Pointer pValue, Pointer pParam) {
			try {
				Data data = (Data) NTypes.getObjectFromPointer(pParam);
				pValue.setLong(0, data.fch.position());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStreamSetPositionProc setPositionProc = new NCustomStreamSetPositionProc() {

		@Override
		public int invoke(long value, Pointer pParam) {
			try {
				Data data = (Data) NTypes.getObjectFromPointer(pParam);
				data.fch.position(value);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStreamSeekProc seekProc = new NCustomStreamSeekProc() {

		@Override
		public int invoke(long value, int origin, Pointer pParam) {
			try {
				Data data = (Data) NTypes.getObjectFromPointer(pParam);
				// The integer origin is mapped to NSeekOrigin before the overflow-checked seek;
				// seek rejects a null origin with NullPointerException.
				seek(data.fch, value, NSeekOrigin.get(origin));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStreamReadByteProc readByteProc = new NCustomStreamReadByteProc() {

		@Override
		public int invoke(Pointer pValue, Pointer pParam) {
			try {
				Data data = (Data) NTypes.getObjectFromPointer(pParam);
				// Writes -1 at end of stream, otherwise the unsigned byte value.
				pValue.setInt(0, readByte(data.rbch, data.byteBuf));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStreamReadProc readProc = new NCustomStreamReadProc() {

		@Override
		public int invoke(Pointer pBuffer, NativeSize bufferSize, Pointer pSizeRead, Pointer pParam) {
			try {
				int v;
				// A zero-size request reports 0 bytes read without touching the channel.
				if (bufferSize.longValue() != 0) {
					Data data = (Data) NTypes.getObjectFromPointer(pParam);
					// The ByteBuffer views the native buffer memory directly, so the channel's
					// read fills the caller's buffer in place.
					ByteBuffer buffer = pBuffer.getByteBuffer(0, bufferSize.longValue()).order(ByteOrder.nativeOrder());
					v = data.rbch.read(buffer);
					// End of stream (-1) is reported to native code as 0 bytes read.
					if (v < 0) {
						v = 0;
					}

				} else {
					v = 0;
				}
				// The count is stored at the width of the native size type: 8 bytes when
				// NativeSize.SIZE is 8, otherwise 4.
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

	private static final NCustomStreamWriteByteProc writeByteProc = new NCustomStreamWriteByteProc() {

		@Override
		public int invoke(byte value, Pointer pParam) {
			try {
				Data data = (Data) NTypes.getObjectFromPointer(pParam);
				writeByte(data.wbch, data.byteBuf, value);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private static final NCustomStreamWriteProc writeProc = new NCustomStreamWriteProc() {

		@Override
		public int invoke(Pointer pBuffer, NativeSize bufferSize, Pointer pParam) {
			try {
				if (bufferSize.longValue() != 0) {
					Data data = (Data) NTypes.getObjectFromPointer(pParam);
					ByteBuffer buffer = pBuffer.getByteBuffer(0, bufferSize.longValue()).order(ByteOrder.nativeOrder());
					int v = data.wbch.write(buffer);
					// A single write call must take the whole buffer; a partial write, such as 60
					// of 100 bytes, is reported as an error instead of being retried.
					if (v != bufferSize.longValue()) {
						throw new IOException("Can not write required amount of bytes to a WritableFileChannel");
					}
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private NCustomStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	NCustomStream(ReadableByteChannel rbch, WritableByteChannel wbch, FileChannel fch) {
		// Creates a new native stream over the channels and claims the returned handle.
		this(create(rbch, wbch, fch), true);
	}

}

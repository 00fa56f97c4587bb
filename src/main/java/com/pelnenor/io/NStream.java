/*
 * Wraps a native stream handle as a Java ByteChannel. Static factories adapt Java streams,
 * random-access files, channels and byte buffers. File-backed sources become a FileChannel with an
 * access mode, other channels go into an NCustomStream as a read side, a write side or both, and
 * an existing NStream is rewrapped by sharing its handle. Instance methods forward to native calls
 * on getHandle() and check each result code. The channel methods first require the stream to be
 * open and, for reads and writes, to support that direction.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class NStream extends NObject implements ByteChannel {

	static {
		// Native methods are bound through JNA first. The NTypeMap registration then supplies the
		// type query and a factory that wraps a handle with claimHandle false, together with the
		// listed related classes.
		Native.register(NStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NStreamTypeOf(rhValue);
			}
		}, NStream.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NStream(handle, false);
			}
		}, NFileStream.class, NMemoryStream.class, NBufferedStream.class, NCustomStream.class, NIOTypes.class);
	}

	private static native int NStreamTypeOf(HNObjectByReference rhValue);

	private static native int NStreamSynchronized(HNObject stream, HNObjectByReference rhValue);

	private static native int NStreamGetNull(HNObjectByReference rhValue);

	private static native int NStreamCopyTo(HNObject src, HNObject dst);

	private static native int NStreamCopyToWithBufferSize(HNObject src, HNObject dst,
			NativeSize bufferSize);

	private static native int NStreamFlush(HNObject stream);

	private static native int NStreamSetLength(HNObject stream, long size);

	private static native int NStreamSeek(HNObject stream, long offset, int origin);

	private static native int NStreamReadByte(HNObject stream, IntByReference rValue);

	private static native int NStreamRead(HNObject stream, Buffer buffer, NativeSize count,
			NativeSizeByReference rSize);

	private static native int NStreamReadN(HNObject stream, HNObject buffer, NativeSizeByReference rSize);

	private static native int NStreamWriteByte(HNObject stream, byte value);

	private static native int NStreamWrite(HNObject stream, Buffer buffer, NativeSize count);

	private static native int NStreamWriteN(HNObject stream, HNObject buffer);

	private static native int NStreamCanRead(HNObject stream, BooleanByReference rValue);

	private static native int NStreamCanWrite(HNObject stream, BooleanByReference rValue);

	private static native int NStreamCanSeek(HNObject stream, BooleanByReference rValue);

	private static native int NStreamGetLength(HNObject stream, LongByReference rValue);

	private static native int NStreamGetPosition(HNObject stream, LongByReference rValue);

	private static native int NStreamSetPosition(HNObject stream, long value);


	/**
	 * The extra ref gives the new wrapper its own reference to the same native object. handle is
	 * cleared once fromHandle succeeds, so unref in finally runs on it only if wrapping threw.
	 */
	private static NStream fromStream(NStream source) {
		HNObject handle = source.getHandle();
		ref(handle);
		try {
			NStream stream = fromHandle(handle, NStream.class);
			handle = null;
			return stream;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Either channel may be null, which gives a one-direction stream. In this class fileChannel is
	 * non-null only when the source was a FileChannel.
	 */
	private static NStream fromChannels(ReadableByteChannel readChannel,
			WritableByteChannel writeChannel,
			FileChannel fileChannel) {
		return new NCustomStream(readChannel, writeChannel, fileChannel);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NStreamTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();		
		try {
			// Same clear-then-unref pattern as fromStream: the returned handle is released here
			// only if wrapping fails.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);	
		}
	}

	public static NStream fromInputStream(InputStream in) {
		if (in == null)
			throw new NullPointerException("in");
		// Overloads are chosen at compile time, so a FileInputStream typed as InputStream is
		// redirected here to the file overload, which opens its channel read-only. Any other
		// stream is adapted with Channels.newChannel.
		if (in instanceof FileInputStream)
			return fromInputStream((FileInputStream) in);
		return fromChannel(Channels.newChannel(in));
	}

	public static NStream fromOutputStream(OutputStream out) {
		if (out == null)
			throw new NullPointerException("out");
		// A FileOutputStream is redirected to the file overload with WRITE access. Other streams
		// go through Channels.newChannel.
		if (out instanceof FileOutputStream)
			return fromOutputStream((FileOutputStream) out);
		return fromChannel(Channels.newChannel(out));
	}

	public static NStream fromInputStream(FileInputStream in) {
		if (in == null)
			throw new NullPointerException("in");
		return fromChannel(in.getChannel(), NFileAccess.READ);		
	}

	public static NStream fromOutputStream(FileOutputStream out) {
		if (out == null)
			throw new NullPointerException("out");
		return fromChannel(out.getChannel(), NFileAccess.WRITE);
	}

	/**
	 * Defaults to READ_WRITE, so the file's channel serves as read side, write side and file
	 * channel.
	 */
	public static NStream fromRandomAccessFile(RandomAccessFile raf) {
		return fromRandomAccessFile(raf, NFileAccess.READ_WRITE);		
	}

	public static NStream fromRandomAccessFile(RandomAccessFile raf, NFileAccess access) {
		if (raf == null)
			throw new NullPointerException("raf");
		return fromChannel(raf.getChannel(), access);
	}

	public static NStream fromChannel(ReadableByteChannel ch) {
		if (ch == null)
			throw new NullPointerException("ch");
		// Order matters here: an NStream is itself a ByteChannel, so it must be caught first, or
		// it would be wrapped as a custom stream. A FileChannel gets READ access and keeps its
		// file channel.
		if (ch instanceof NStream)
			return fromStream((NStream) ch);
		if (ch instanceof FileChannel)
			return fromChannel((FileChannel) ch, NFileAccess.READ);
		return fromChannels(ch, null, null);
	}

	public static NStream fromChannel(WritableByteChannel ch) {
		if (ch == null)
			throw new NullPointerException("ch");
		if (ch instanceof NStream)
			return fromStream((NStream) ch);
		if (ch instanceof FileChannel)
			return fromChannel((FileChannel) ch, NFileAccess.WRITE);
		return fromChannels(null, ch, null);
	}

	public static NStream fromChannel(ByteChannel ch) {
		if (ch == null)
			throw new NullPointerException("ch");
		if (ch instanceof NStream)
			return fromStream((NStream) ch);
		if (ch instanceof FileChannel)
			return fromChannel((FileChannel) ch, NFileAccess.READ_WRITE);
		// A generic ByteChannel serves as both the read side and the write side.
		return fromChannels(ch, ch, null);
	}

	public static NStream fromChannel(FileChannel ch) {
		return fromChannel(ch, NFileAccess.READ_WRITE);		
	}

	public static NStream fromChannel(FileChannel ch, NFileAccess access) {
		if (ch == null)
			throw new NullPointerException("ch");
		if (access == null)
			throw new NullPointerException("fa");
		// access picks which sides receive the channel: READ makes it the read side only, WRITE
		// the write side only, READ_WRITE both, and any other value neither. The channel is always
		// passed as the file channel.
		return fromChannels(access == NFileAccess.READ || access == NFileAccess.READ_WRITE ? ch
				: null, access == NFileAccess.WRITE || access == NFileAccess.READ_WRITE ? ch
						: null, ch);		
	}

	public static NStream fromByteBuffer(ByteBuffer buffer) {
		return new ByteBufferStream(buffer);
	}

	public static NStream fromByteBuffer(ByteBuffer buffer, NFileAccess access) {
		return new ByteBufferStream(buffer, access);
	}

	public static NStream getSynchronized(NStream stream) {
		if (stream == null)
			throw new NullPointerException("stream");

		HNObjectByReference rhValue = new HNObjectByReference();
		// The native call yields a new handle over the given stream. It is wrapped with the same
		// clear-then-unref pattern used by the factories above.
		NResult.check(NStreamSynchronized(stream.getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();		
		try {
			NStream value = fromHandle(hValue, NStream.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);	
		}	
	}

	public static NStream getNull() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NStreamGetNull(rhValue));
		HNObject hValue = rhValue.getValue();		
		try {
			NStream value = fromHandle(hValue, true, true, NStream.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);	
		}
	}

	/**
	 * claimHandle is forwarded to NObject unchanged. The registered factory passes false.
	 */
	protected NStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The checked helpers throw the channel exceptions that ByteChannel callers expect.
	 */
	protected final void checkIsOpen() throws ClosedChannelException {
		if (!isOpen())
			throw new ClosedChannelException();
	}

	protected final void checkCanRead() throws ClosedChannelException {
		checkIsOpen();
		if (!canRead())
			throw new NonReadableChannelException();
	}

	protected final void checkCanWrite() throws ClosedChannelException {
		checkIsOpen();
		if (!canWrite())
			throw new NonWritableChannelException();
	}

	/**
	 * Unchecked variants use the inherited check() and UnsupportedOperationException, so methods
	 * that declare no IOException can rely on them.
	 */
	protected final void checkCanReadUnchecked() {
		check();
		if (!canRead())
			throw new UnsupportedOperationException("The stream does not support read");
	}

	protected final void checkCanWriteUnchecked() {
		check();
		if (!canWrite())
			throw new UnsupportedOperationException("The stream does not support write");
	}

	public final InputStream asInputStream() {
		checkCanReadUnchecked();
		// The returned stream reads through this object's read(ByteBuffer), so read support is
		// verified up front instead of on the first read.
		return Channels.newInputStream(this);
	}

	public final OutputStream asOutputStream() {
		checkCanWriteUnchecked();
		return Channels.newOutputStream(this);
	}

	/**
	 * Copies from this stream into the argument. copyFrom swaps the roles, passing the argument as
	 * source and this as destination.
	 */
	public final void copyTo(NStream stream) throws IOException {
		if (stream == null)
			throw new NullPointerException("stream");
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamCopyTo(getHandle(),
				stream.getHandle()))));
	}

	public final void copyFrom(NStream stream, int bufferSize) throws IOException {
		if (stream == null)
			throw new NullPointerException("stream");
		// A bufferSize of zero passes this check and reaches the native call as is.
		if (bufferSize < 0)
			throw new IllegalArgumentException("bufferSize is less than zero");
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamCopyToWithBufferSize(stream
				.getHandle(), getHandle(), new NativeSize(bufferSize)))));
	}

	/**
	 * Capability queries use NResult.check alone and declare no IOException, which lets the check
	 * helpers above call them.
	 */
	public final boolean canRead() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NStreamCanRead(getHandle(), rValue));
		return rValue.getValue();		
	}

	public final boolean canWrite() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NStreamCanWrite(getHandle(), rValue));
		return rValue.getValue();		
	}

	public final boolean canSeek() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NStreamCanSeek(getHandle(), rValue));
		return rValue.getValue();		
	}

	/**
	 * Maps the channel force onto the native flush; metaData plays no part.
	 */
	public final void force(boolean metaData) throws IOException {
		checkIsOpen();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamFlush(getHandle()))));
	}

	public final long size() throws IOException {
		checkIsOpen();
		LongByReference rValue = new LongByReference();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamGetLength(getHandle(), rValue))));
		return rValue.getValue();
	}

	public final NStream truncate(long size) throws IOException {
		// Only shrinks the stream, because the current size is read first. With size 100,
		// truncate(40) sets the length to 40, while truncate(200) changes nothing. The open check
		// happens inside size().
		if (this.size() >= size)
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamSetLength(getHandle(),
					size))));
		return this;
	}

	public final long position() throws IOException {
		checkIsOpen();
		LongByReference rValue = new LongByReference();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamGetPosition(getHandle(),
				rValue))));
		return rValue.getValue();
	}

	/**
	 * Sets the position through NStreamSetPosition rather than NStreamSeek, and returns this so
	 * calls can be chained.
	 */
	public final NStream position(long newPosition) throws IOException {
		checkIsOpen();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamSetPosition(getHandle(),
				newPosition))));
		return this;
	}

	public final boolean isOpen() {
		// Once the object is disposed, every caller of checkIsOpen throws ClosedChannelException.
		return !isDisposed();
	}

	public final int read(ByteBuffer dst) throws IOException {
		if (dst == null)
			throw new NullPointerException("dst");

		// The native call reads up to dst.remaining() bytes directly into dst. A count of 0 is
		// returned as -1, the end-of-stream value of ReadableByteChannel. A count that turns
		// negative as an int raises ArithmeticException.
		checkCanRead();

		NativeSizeByReference rSize = new NativeSizeByReference();
		try {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamRead(getHandle(), dst,
					new NativeSize(dst.remaining()), rSize))));
			int value = rSize.getValue().intValue();
			if (value < 0)
				throw new ArithmeticException();
			return value == 0 ? -1 : value;
		} finally {
			// Runs in finally, so dst advances by the reported count even when the result check
			// throws. For example, position 10 with 5 bytes read leaves position 15.
			dst.position(dst.position() + rSize.getValue().intValue());
		}
	}

	public final int read(NBuffer dst) throws IOException {
		if (dst == null)
			throw new NullPointerException("dst");

		checkCanRead();

		NativeSizeByReference rSize = new NativeSizeByReference();
		// The native side fills the NBuffer through its handle and reports only the count. The
		// same 0-to-minus-one mapping applies.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamReadN(getHandle(),
				dst.getHandle(), rSize))));
		int value = rSize.getValue().intValue();
		if (value < 0)
			throw new ArithmeticException();
		return value == 0 ? -1 : value;
	}

	public final int write(ByteBuffer src) throws IOException {
		if (src == null)
			throw new NullPointerException("src");

		checkCanWrite();

		// The remaining count is taken before the call and returned whole once the native write
		// succeeds, with src's position moved past the bytes written.
		int size = src.remaining();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamWrite(getHandle(), src,
				new NativeSize(size)))));
		src.position(src.position() + size);
		return size;
	}

	public final int write(NBuffer src) throws IOException {
		if (src == null)
			throw new NullPointerException("src");

		checkCanWrite();

		// The whole NBuffer is written, so the result is its size as an int. A size that becomes
		// negative on the cast raises ArithmeticException.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NStreamWriteN(getHandle(),
				src.getHandle()))));
		int value = (int) src.size();
		if (value < 0)
			throw new ArithmeticException();
		return value;
	}

}

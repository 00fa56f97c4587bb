/*
 * Exercises the NStream family. This covers growable and fixed NMemoryStream, the null and
 * synchronized wrappers, NBufferedStream, and adapters over Java streams, channels,
 * RandomAccessFile and ByteBuffer. Some Java-backed streams are also driven through native seek
 * and single-byte read calls bound with JNA, the way native code calls them. readAll copies
 * everything after a stream's position into a ByteArrayOutputStream through fromOutputStream.
 */
package com.pelnenor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.jna.HNObject;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;

import org.junit.Test;

public class NStreamTest {

	/**
	 * Native stream calls the Java API never makes itself, to drive Java-backed streams the way
	 * native code does.
	 */
	public interface Natives extends Library {
		/**
		 * origin takes an NSeekOrigin value. The assertions treat 0 as success and a negative
		 * result as refusal.
		 */
		int NStreamSeek(HNObject hStream, long offset, int origin);

		/**
		 * The assertions expect 0 as the result and -1 in rValue once the stream is at its end.
		 */
		int NStreamReadByte(HNObject hStream, IntByReference rValue);
	}

	/**
	 * Binds the library named NCore once for the whole class.
	 */
	private static final Natives NATIVES = Native.load("NCore", Natives.class);

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
		return result;
	}

	private static byte[] readAll(NStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stream.copyTo(NStream.fromOutputStream(out));
		return out.toByteArray();
	}

	@Test(timeout = 10000)
	public void growableMemoryStream() throws IOException {
		NMemoryStream stream = new NMemoryStream();
		assertTrue(stream.canRead() && stream.canWrite() && stream.canSeek());
		// Writes through asOutputStream and write(ByteBuffer) both go in at the position, leaving
		// size and position at 7 and src drained.
		stream.asOutputStream().write(bytes(1, 2, 3, 0xFF, 5));
		ByteBuffer src = ByteBuffer.wrap(bytes(6, 7));
		assertEquals(2, stream.write(src));
		assertEquals(0, src.remaining());
		assertEquals(7, stream.size());
		assertEquals(7, stream.position());
		assertTrue(stream.capacity() >= 7);
		ByteBuffer dst = ByteBuffer.allocate(4);
		// Reading at the end returns -1, not 0.
		assertEquals(-1, stream.read(dst));
		stream.position(2);
		assertEquals(4, stream.read(dst));
		assertArrayEquals(bytes(3, 0xFF, 5, 6), dst.array());
		// position(n) returns the stream, so the read through asInputStream starts at index 3 and
		// gives 0xFF as an unsigned int.
		assertEquals(0xFF, stream.position(3).asInputStream().read());
		// positionPtr is the buffer's pointer plus the position, which is 4 after the one-byte
		// read.
		assertEquals(Pointer.nativeValue(stream.getBuffer().ptr()) + 4, Pointer.nativeValue(stream.positionPtr()));
		// Setting positionPtr to one byte into the buffer moves the position to 1, so the next two
		// bytes read are 2 and 3.
		stream.positionPtr(stream.getBuffer().ptr().share(1));
		NBuffer two = new NBuffer(2);
		assertEquals(2, stream.read(two));
		assertArrayEquals(bytes(2, 3), two.toByteArray());
		NMemoryStream written = new NMemoryStream();
		assertEquals(2, written.write(two));
		assertArrayEquals(bytes(2, 3), written.getBuffer().toByteArray());
		// After truncate(4) only the first four bytes remain. The position, 3, lies inside them
		// and is kept.
		stream.truncate(20);
		stream.truncate(4);
		assertEquals(3, stream.position());
		assertArrayEquals(bytes(1, 2, 3, 0xFF), stream.getBuffer().toByteArray());
		// Capacity can grow to 100 but can not drop below the current size of 4.
		stream.capacity(100);
		assertEquals(100, stream.capacity());
		try {
			stream.capacity(3);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// writeTo copies all four bytes into a stream created with an initial capacity of only 1.
		NMemoryStream copy = new NMemoryStream(1);
		stream.writeTo(copy);
		assertArrayEquals(bytes(1, 2, 3, 0xFF), copy.getBuffer().toByteArray());
		stream.force(true);
		stream.close();
		assertFalse(stream.isOpen());
	}

	@Test
	public void fixedMemoryStream() throws IOException {
		byte[] array = bytes(1, 2, 3);
		// A stream over a Java array has a fixed size. Overwriting one byte works, writing past
		// the third byte throws IOException, and getBuffer is refused. The written 9 is in the
		// array once the stream is closed.
		NMemoryStream stream = new NMemoryStream(array);
		assertEquals(3, stream.size());
		assertEquals(1, stream.write(ByteBuffer.wrap(bytes(9))));
		try {
			stream.write(ByteBuffer.wrap(bytes(8, 8, 8)));
			fail();
		} catch (IOException e) {
		}
		try {
			stream.getBuffer();
			fail();
		} catch (IllegalStateException e) {
		}
		stream.close();
		assertArrayEquals(bytes(9, 2, 3), array);

		// false makes the ByteBuffer-backed stream read-only, so writing throws
		// NonWritableChannelException.
		NMemoryStream readOnly = new NMemoryStream(ByteBuffer.wrap(bytes(4, 5, 6)), false);
		assertFalse(readOnly.canWrite());
		try {
			readOnly.write(ByteBuffer.wrap(bytes(1)));
			fail();
		} catch (NonWritableChannelException e) {
		}
		assertArrayEquals(bytes(4, 5, 6), readAll(readOnly));
		NBuffer buffer = NBuffer.fromArray(bytes(7, 8));
		// With true as the last argument, getBuffer exposes the same memory as the buffer passed
		// in.
		NMemoryStream exposed = new NMemoryStream(buffer, NFileAccess.READ_WRITE, true);
		assertEquals(buffer.ptr(), exposed.getBuffer().ptr());
	}

	@Test
	public void copyNullAndSynchronized() throws IOException {
		NMemoryStream src = new NMemoryStream(bytes(1, 2, 3, 4));
		src.position(1);
		NMemoryStream dst = new NMemoryStream();
		// copyTo copies from the current position to the end (2,3,4). copyFrom with count 3 then
		// copies only three bytes from position 0.
		src.copyTo(dst);
		src.position(0);
		dst.copyFrom(src, 3);
		assertArrayEquals(bytes(2, 3, 4, 1, 2, 3, 4), dst.getBuffer().toByteArray());

		// The null stream accepts and drops every write, reports end of stream on read and has
		// size 0.
		NStream nul = NStream.getNull();
		assertEquals(4, nul.write(ByteBuffer.wrap(bytes(1, 2, 3, 4))));
		assertEquals(-1, nul.read(ByteBuffer.allocate(2)));
		assertEquals(0, nul.size());

		// The synchronized wrapper shares position and content with dst. Seeking and writing
		// through it leaves dst's position at 1 and its first byte replaced.
		NStream sync = NStream.getSynchronized(dst);
		sync.position(0);
		sync.write(ByteBuffer.wrap(bytes(9)));
		assertEquals(1, dst.position());
		assertEquals(7, sync.size());
		assertArrayEquals(bytes(9, 3, 4, 1, 2, 3, 4), dst.getBuffer().toByteArray());
	}

	@Test
	public void bufferedStream() throws IOException {
		NMemoryStream inner = new NMemoryStream();
		NBufferedStream buffered = new NBufferedStream(inner, 4);
		// With a 4-byte buffer, three written bytes stay buffered and inner is still empty until
		// force pushes them out.
		buffered.write(ByteBuffer.wrap(bytes(1, 2, 3)));
		assertEquals(0, inner.size());
		assertEquals(3, buffered.position());
		buffered.force(false);
		assertEquals(3, inner.size());
		buffered.write(ByteBuffer.wrap(bytes(4, 5)));
		// Five bytes exceed the buffer size, and the final content shows they still arrive in
		// order.
		buffered.write(ByteBuffer.wrap(bytes(6, 7, 8, 9, 10)));
		// Seeking back to 1 reads 2 and 3, which leaves the position at 3. The next write
		// therefore replaces the 4 with 0.
		buffered.position(1);
		ByteBuffer dst = ByteBuffer.allocate(2);
		buffered.read(dst);
		assertArrayEquals(bytes(2, 3), dst.array());
		buffered.write(ByteBuffer.wrap(bytes(0)));
		// close flushes the pending one-byte write into inner.
		buffered.close();
		assertArrayEquals(bytes(1, 2, 3, 0, 5, 6, 7, 8, 9, 10), inner.getBuffer().toByteArray());
		try {
			// A stream over an OutputStream can not seek, and the buffered wrapper reports that as
			// UnsupportedOperationException.
			new NBufferedStream(NStream.fromOutputStream(new ByteArrayOutputStream())).position(0);
			fail();
		} catch (UnsupportedOperationException e) {
		}
	}

	@Test
	public void javaStreamsAsNativeStreams() throws IOException {
		NMemoryStream memory = new NMemoryStream(bytes(0x80, 0xFF, 1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A stream over an OutputStream can neither read nor seek.
		NStream toJava = NStream.fromOutputStream(out);
		assertFalse(toJava.canRead() || toJava.canSeek());
		memory.copyTo(toJava);
		assertArrayEquals(bytes(0x80, 0xFF, 1), out.toByteArray());

		NStream fromJava = NStream.fromInputStream(new ByteArrayInputStream(bytes(5, 0xFE, 7)));
		NMemoryStream target = new NMemoryStream();
		// A count of 0 here copies the whole input stream, all three bytes.
		target.copyFrom(fromJava, 0);
		assertArrayEquals(bytes(5, 0xFE, 7), target.getBuffer().toByteArray());
		// Passing a stream that is already an NStream to fromChannel gives a stream with the same
		// native handle.
		assertEquals(memory.getHandle(), NStream.fromChannel(memory).getHandle());

		final IOException failure = new IOException("disk gone");
		// An IOException thrown by the wrapped Java stream reaches the caller of copyTo or read
		// with its message kept.
		NStream failing = NStream.fromOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw failure;
			}
		});
		memory.position(0);
		try {
			memory.copyTo(failing);
			fail();
		} catch (IOException e) {
			assertEquals("disk gone", e.getMessage());
		}
		NStream failingIn = NStream.fromInputStream(new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("no data");
			}
		});
		try {
			failingIn.read(ByteBuffer.allocate(1));
			fail();
		} catch (IOException e) {
			assertEquals("no data", e.getMessage());
		}
	}

	@Test
	public void fileAndBufferBackedStreamsSeek() throws IOException {
		File file = File.createTempFile("nstream", ".bin");
		file.deleteOnExit();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		NStream stream = NStream.fromRandomAccessFile(raf);
		stream.write(ByteBuffer.wrap(bytes(1, 2, 3, 4, 5, 6)));
		// Seeking -4 from the end of six bytes lands at 2, and +3 from there lands at 5.
		assertEquals(0, NATIVES.NStreamSeek(stream.getHandle(), -4, NSeekOrigin.END.getValue()));
		assertEquals(2, stream.position());
		assertEquals(0, NATIVES.NStreamSeek(stream.getHandle(), 3, NSeekOrigin.CURRENT.getValue()));
		assertEquals(5, stream.position());
		// Long.MAX_VALUE added to either the end or the current position is refused with a
		// negative result.
		assertTrue(NATIVES.NStreamSeek(stream.getHandle(), Long.MAX_VALUE, NSeekOrigin.END.getValue()) < 0);
		assertTrue(NATIVES.NStreamSeek(stream.getHandle(), Long.MAX_VALUE, NSeekOrigin.CURRENT.getValue()) < 0);
		// After seeking to 1, the native single-byte read gives the second byte, 2.
		assertEquals(0, NATIVES.NStreamSeek(stream.getHandle(), 1, NSeekOrigin.BEGIN.getValue()));
		IntByReference value = new IntByReference();
		assertEquals(0, NATIVES.NStreamReadByte(stream.getHandle(), value));
		assertEquals(2, value.getValue());
		// truncate on the RandomAccessFile-backed stream changes the file's length.
		stream.truncate(3);
		assertEquals(3, raf.length());
		raf.close();
		FileInputStream in = new FileInputStream(file);
		// A stream over a FileInputStream can seek but not write.
		NStream fromFile = NStream.fromInputStream(in);
		assertTrue(fromFile.canSeek() && !fromFile.canWrite());
		fromFile.position(1);
		assertArrayEquals(bytes(2, 3), readAll(fromFile));
		in.close();

		ByteBuffer buffer = ByteBuffer.wrap(bytes(10, 0xFF, 0x80, 13, 14));
		// Without an access argument, a ByteBuffer-backed stream is read-only.
		NStream bbs = NStream.fromByteBuffer(buffer);
		assertFalse(bbs.canWrite());
		// Seeking -4 from the end of five bytes lands at index 1. The native reads then give 0xFF
		// and 0x80 as unsigned values.
		assertEquals(0, NATIVES.NStreamSeek(bbs.getHandle(), -4, NSeekOrigin.END.getValue()));
		assertEquals(0, NATIVES.NStreamReadByte(bbs.getHandle(), value));
		assertEquals(0xFF, value.getValue());
		assertEquals(0, NATIVES.NStreamReadByte(bbs.getHandle(), value));
		assertEquals(0x80, value.getValue());
		assertArrayEquals(bytes(13, 14), readAll(bbs));
		// At the end the native read still returns 0 and signals end of stream with -1 in the
		// value.
		assertEquals(0, NATIVES.NStreamReadByte(bbs.getHandle(), value));
		assertEquals(-1, value.getValue());

		ByteBuffer target = ByteBuffer.allocate(4);
		// READ_WRITE makes the stream write into target, advancing target's own position along
		// with the stream's.
		NStream writable = NStream.fromByteBuffer(target, NFileAccess.READ_WRITE);
		new NMemoryStream(bytes(1, 2, 3)).copyTo(writable);
		assertEquals(3, writable.position());
		assertEquals(3, target.position());
		// Two more bytes after three do not fit the four-byte target, so BufferOverflowException
		// escapes. Nothing of that write is stored, and index 3 stays 0.
		assertThrows(BufferOverflowException.class, () -> writable.write(ByteBuffer.wrap(bytes(4, 5))));
		assertArrayEquals(bytes(1, 2, 3, 0), target.array());
	}
}

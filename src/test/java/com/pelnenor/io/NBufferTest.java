/*
 * Exercises NBuffer, a pointer-and-size view over native memory. It covers allocation, slicing,
 * wrapping raw JNA pointers, wrapping Java arrays and ByteBuffers, and the copy methods between
 * buffers, pointers and ByteBuffers. Each test copies known bytes in and reads them back with
 * toByteArray, so every expected array can be traced byte by byte.
 */
package com.pelnenor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelnenor.jna.ByteBufferArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NMemoryType;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

import org.junit.Test;

public class NBufferTest {

	/**
	 * Each int is cast to byte, keeping only the low eight bits, so 0xFF and 0x80 can be written
	 * as unsigned values.
	 */
	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
		return result;
	}

	@Test
	public void createSliceAndReadBack() {
		NBuffer buffer = new NBuffer(6);
		assertArrayEquals(new byte[6], buffer.toByteArray());
		// The second argument of copyFrom is the target offset. Three bytes placed at offset 2 of
		// a zeroed six-byte buffer give 0,0,1,2,3,0.
		buffer.copyFrom(ByteBuffer.wrap(bytes(1, 2, 3)), 2);
		assertArrayEquals(bytes(0, 0, 1, 2, 3, 0), buffer.toByteArray());
		// Offset 3 and length 2 make the slice start three bytes past the parent's pointer, so it
		// covers the parent's values 2 and 3.
		NBuffer slice = new NBuffer(buffer, 3, 2);
		assertEquals(Pointer.nativeValue(buffer.ptr()) + 3, Pointer.nativeValue(slice.ptr()));
		buffer.dispose();
		// the slice keeps its parent's memory
		assertArrayEquals(bytes(2, 3), slice.toByteArray());
		// The view shares the slice's memory, so a write through the view at index 1 shows up when
		// the slice is read back.
		ByteBuffer view = slice.asByteBuffer();
		view.put(1, (byte) 9);
		assertArrayEquals(bytes(2, 9), slice.toByteArray());
		// fromByteBuffer wraps only the remaining bytes. At position 1 of the two-byte view, only
		// the 9 is left.
		assertArrayEquals(bytes(9), NBuffer.fromByteBuffer((ByteBuffer) view.position(1)).toByteArray());
		assertEquals(0, NBuffer.getEmpty().size());
		// The shared empty buffer has size zero and a null pointer.
		assertNull(NBuffer.getEmpty().ptr());
		try {
			// Offset 1 plus length 2 runs past the end of the two-byte slice, so the constructor
			// throws.
			new NBuffer(slice, 1, 2);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void byteBufferArraysPointAtTheRemainingBytes() {
		// Loads the core first, which binds the JNI methods that pin heap buffers.
		assertEquals(0, NBuffer.getEmpty().size());
		// Position 2 leaves 3 and 4 remaining in the heap buffer, and position 1 leaves 6 and 7 in
		// the direct one.
		ByteBuffer heap = (ByteBuffer) ByteBuffer.wrap(bytes(1, 2, 3, 4)).position(2);
		ByteBuffer direct = (ByteBuffer) ByteBuffer.allocateDirect(3).put(bytes(5, 6, 7)).position(1);
		// The array holds one native pointer per buffer, each aimed at that buffer's position, so
		// the second pointer sits POINTER_SIZE bytes in.
		ByteBufferArray array = new ByteBufferArray(new ByteBuffer[] { heap, direct });
		try {
			assertArrayEquals(bytes(3, 4), array.getPointer(0).getByteArray(0, 2));
			assertArrayEquals(bytes(6, 7), array.getPointer(Native.POINTER_SIZE).getByteArray(0, 2));
		} finally {
			// dispose sits in finally so it is reached even when an assertion fails.
			array.dispose();
		}
	}

	@Test
	public void wrapPointers() {
		Memory memory = new Memory(3);
		memory.write(0, bytes(7, 8, 9), 0, 3);
		// Wraps the Memory's three bytes. A write through the buffer at offset 0 is then read back
		// from the Memory itself.
		NBuffer buffer = new NBuffer(memory, 3, false);
		assertArrayEquals(bytes(7, 8, 9), buffer.toByteArray());
		buffer.copyFrom(ByteBuffer.wrap(bytes(5)), 0);
		assertEquals(5, memory.getByte(0));
		// The pointer from NCore.alloc is wrapped with the two-argument constructor and is
		// released in this test only through ownedBuffer.dispose.
		Pointer owned = NCore.alloc(2);
		owned.write(0, bytes(4, 6), 0, 2);
		NBuffer ownedBuffer = new NBuffer(owned, 2);
		assertArrayEquals(bytes(4, 6), ownedBuffer.toByteArray());
		ownedBuffer.dispose();
		// With NMemoryType.NONE the buffer covers the first two bytes of the Memory. The Memory's
		// third byte still reads 9 after typed.dispose.
		NBuffer typed = new NBuffer(memory, 2, NMemoryType.NONE);
		assertArrayEquals(bytes(5, 8), typed.toByteArray());
		typed.dispose();
		assertEquals(9, memory.getByte(2));
	}

	@Test
	public void javaMemoryIsWrappedWithoutCopy() {
		byte[] array = bytes(1, 2, 3, 4);
		NBuffer buffer = NBuffer.fromArray(array);
		// Writes 0x80 and 0xFF at offset 1 of the array-backed buffer.
		buffer.copyFrom(ByteBuffer.wrap(bytes(0x80, 0xFF)), 1);
		buffer.dispose();
		// the elements go back to the array when the buffer is released
		assertArrayEquals(bytes(1, 0x80, 0xFF, 4), array);
		// Offset 1 and length 2 over the array see the two bytes written through the earlier
		// buffer.
		NBuffer part = new NBuffer(array, 1, 2);
		assertArrayEquals(bytes(0x80, 0xFF), part.toByteArray());
		part.dispose();

		ByteBuffer heap = ByteBuffer.wrap(bytes(1, 2, 3, 4, 5));
		heap.position(2);
		// The heap buffer is wrapped from its position 2, giving three bytes. Offset 0 of the
		// NBuffer is index 2 of the heap buffer, and the write is seen there after dispose.
		NBuffer heapBuffer = new NBuffer(heap);
		assertArrayEquals(bytes(3, 4, 5), heapBuffer.toByteArray());
		heapBuffer.copyFrom(ByteBuffer.wrap(bytes(9)), 0);
		heapBuffer.dispose();
		assertEquals(9, heap.get(2));

		ByteBuffer direct = ByteBuffer.allocateDirect(4);
		direct.put(bytes(1, 2, 3, 4)).position(1);
		NBuffer directBuffer = new NBuffer(direct);
		assertArrayEquals(bytes(2, 3, 4), directBuffer.toByteArray());
		// A direct buffer is written in place. Offset 2 counted from position 1 is index 3, and
		// the change shows without a dispose.
		directBuffer.copyFrom(ByteBuffer.wrap(bytes(7)), 2);
		assertEquals(7, direct.get(3));
	}

	@Test
	public void copyFamily() {
		NBuffer src = NBuffer.fromArray(bytes(1, 2, 3, 4));
		NBuffer dst = new NBuffer(5);
		// Two bytes from src offset 1 (values 2 and 3) go to dst offsets 3 and 4.
		dst.copy(src, 1, dst, 3, 2);
		assertArrayEquals(bytes(0, 0, 0, 2, 3), dst.toByteArray());
		// copyTo(dst, 1) copies all four source bytes starting at dst offset 1, overwriting the
		// earlier 2 and 3.
		src.copyTo(dst, 1);
		assertArrayEquals(bytes(0, 1, 2, 3, 4), dst.toByteArray());

		Memory memory = new Memory(4);
		// The long argument is the destination's size. A size of 4 fits the four source bytes
		// exactly, while 3 is rejected further down.
		src.copyTo(memory, 4);
		assertArrayEquals(bytes(1, 2, 3, 4), memory.getByteArray(0, 4));
		// Two bytes from source offset 2 land at the start of memory, turning 1,2,3,4 into
		// 3,4,3,4.
		src.copyTo(2, memory, 4, 2);
		assertArrayEquals(bytes(3, 4, 3, 4), memory.getByteArray(0, 4));
		// Reads two bytes from memory into dst at offset 0, replacing its leading 0 and 1.
		dst.copyFrom(memory, 2, 0);
		assertArrayEquals(bytes(3, 4, 2, 3, 4), dst.toByteArray());

		ByteBuffer target = ByteBuffer.allocate(7);
		target.position(1);
		// Copying into a ByteBuffer starts at its position and advances it by the four bytes
		// copied, from 1 to 5.
		src.copyTo(target);
		assertEquals(5, target.position());
		// The two bytes at source offset 1 (values 2 and 3) are put at position 5, filling indexes
		// 5 and 6.
		src.copyTo(1, target, 2);
		assertArrayEquals(bytes(0, 1, 2, 3, 4, 2, 3), target.array());

		try {
			src.copyTo(memory, 3);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			// Source offset 3 plus count 2 runs past the four-byte source.
			src.copy(src, 3, dst, 0, 2);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			// Three bytes at offset 3 would need six bytes, but dst has five.
			dst.copyFrom(ByteBuffer.wrap(new byte[3]), 3);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// A ByteBuffer from asByteBuffer converts back to a buffer over the same pointer.
		assertEquals(dst.ptr(), NBuffer.fromByteBuffer(dst.asByteBuffer()).ptr());
	}
}

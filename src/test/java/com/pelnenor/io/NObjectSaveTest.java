/*
 * Checks how NObject values are saved. It covers save to a new buffer, to a stream, to a
 * ByteBuffer or to an NBuffer, the matching getSize, and saveMany with its count-and-length
 * framing. The saved helper runs every save overload on one object and asserts they agree, so each
 * test states the expected bytes once. Types that can not be saved must throw
 * UnsupportedOperationException.
 */
package com.pelnenor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NValue;
import com.sun.jna.Memory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class NObjectSaveTest {

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
		return result;
	}

	/**
	 * Saves the object every way and checks each gives the same bytes, of getSize's length.
	 */
	private static byte[] saved(NObject object) throws IOException {
		byte[] value = object.save().toByteArray();
		assertArrayEquals(value, object.save(0).toByteArray());
		assertEquals(value.length, object.getSize());
		NMemoryStream stream = new NMemoryStream();
		object.save(stream);
		assertArrayEquals(value, stream.getBuffer().toByteArray());
		// Two spare bytes and a start position of 1 show that save writes from the ByteBuffer's
		// position and advances it by exactly the saved length.
		ByteBuffer buffer = ByteBuffer.allocate(value.length + 2);
		buffer.position(1);
		assertEquals(value.length, object.save(buffer));
		assertEquals(value.length + 1, buffer.position());
		assertArrayEquals(value, Arrays.copyOfRange(buffer.array(), 1, value.length + 1));
		// The target has one byte more than needed. save returns the count written, and the extra
		// tail byte is not compared.
		NBuffer target = new NBuffer(value.length + 1);
		assertEquals(value.length, object.save(target));
		assertArrayEquals(value, Arrays.copyOf(target.toByteArray(), value.length));
		return value;
	}

	@Test
	public void saveBuffers() throws IOException {
		assertArrayEquals(bytes(1, 2, 0xFF), saved(NBuffer.fromArray(bytes(1, 2, 0xFF))));
		assertArrayEquals(new byte[0], saved(NBuffer.getEmpty()));
		try {
			// Three bytes do not fit in a two-byte ByteBuffer.
			NBuffer.fromArray(bytes(1, 2, 3)).save(ByteBuffer.allocate(2));
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void saveMany() throws IOException {
		NBuffer[] objects = { NBuffer.fromArray(bytes(1, 2, 3)), NBuffer.fromArray(bytes(9)) };
		// The layout, read off these bytes, starts with a little-endian int count of objects, 2.
		// Each object then follows as a little-endian int length and its bytes: 3 then 1,2,3, then
		// 1 then 9. An empty array saves as just a zero count.
		byte[] expected = bytes(2, 0, 0, 0, 3, 0, 0, 0, 1, 2, 3, 1, 0, 0, 0, 9);
		assertArrayEquals(expected, NObject.saveMany(objects).toByteArray());
		assertEquals(expected.length, NObject.getSizeMany(objects));
		NMemoryStream stream = new NMemoryStream();
		NObject.saveMany(objects, stream);
		assertArrayEquals(expected, stream.getBuffer().toByteArray());
		ByteBuffer buffer = ByteBuffer.allocate(expected.length);
		assertEquals(expected.length, NObject.saveMany(objects, buffer));
		assertArrayEquals(expected, buffer.array());
		NBuffer target = new NBuffer(expected.length);
		assertEquals(expected.length, NObject.saveMany(objects, target));
		assertArrayEquals(expected, target.toByteArray());
		assertArrayEquals(bytes(0, 0, 0, 0), NObject.saveMany(new NBuffer[0]).toByteArray());
		assertArrayEquals(expected, NObject.saveMany(objects, 0).toByteArray());
		// A size past Integer.MAX_VALUE can not be given as an int.
		NBuffer[] large = { new NBuffer(new Memory(8), 4_500_000_000L, false) };
		assertThrows(ArithmeticException.class, () -> NObject.getSizeMany(large));
	}

	@Test
	public void saveValuesAndArrays() throws IOException {
		// Each value's bytes are low byte first. The int 0x01020304 ends in 4,3,2,1, the string
		// "hi" ends in two 16-bit chars, and the int array ends with 2, 5 and 6 as little-endian
		// ints.
		assertArrayEquals(bytes(7, 0, 0, 0, 4, 0, 0, 0, 4, 3, 2, 1), saved(new NValue(0x01020304)));
		assertArrayEquals(bytes(19, 0, 0, 0, 4, 0, 0, 0, 'h', 0, 'i', 0), saved(NValue.fromString("hi")));
		assertArrayEquals(bytes(22, 0, 0, 0, 7, 0, 0, 0, 2, 0, 0, 0, 5, 0, 0, 0, 6, 0, 0, 0), saved(NArray.fromArray(new int[] { 5, 6 })));
	}

	@Test
	public void typesThatCanNotBeSaved() throws IOException {
		NMemoryStream stream = new NMemoryStream();
		try {
			// NMemoryStream can not be saved. saveMany fails the same way when such a stream
			// follows a savable object.
			stream.save();
			fail();
		} catch (UnsupportedOperationException e) {
		}
		try {
			NObject.saveMany(new NObject[] { NBuffer.fromArray(bytes(1)), stream }, new NMemoryStream());
			fail();
		} catch (UnsupportedOperationException e) {
		}
	}
}

/*
 * Checks that Java arrays turn into native arrays and back without losing values. It covers
 * primitive, string, date, UUID, rational, complex, registered enum and flag-set, range, version,
 * byte-order, native-object and plain Java object arrays, and reads them through the bulk and
 * per-element accessors. The roundTrip helper disposes every array it builds. The last two tests
 * cover null and empty input, bad indexes and narrowing, content-based equality, and which
 * attributes an array keeps.
 */
package com.pelnenor.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NFileAccess;
import com.pelnenor.io.NIOTypes;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.util.NOSFamily;
import com.pelnenor.util.NRange;
import com.pelnenor.util.NVersion;
import com.sun.jna.Pointer;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class NArrayTest {

	/**
	 * One empty attribute set, shared by every call that needs an attribute set but should have no
	 * attributes; no test changes it.
	 */
	private static final EnumSet<NAttribute> NONE = EnumSet.noneOf(NAttribute.class);

	/**
	 * Builds a native array, reads it back as a Java array, and disposes the native array in
	 * finally, so it is released even when toArray throws; the result is read before dispose runs.
	 */
	private static Object roundTrip(Object array) {
		NArray a = NArray.fromArray(array);
		try {
			return a.toArray();
		} finally {
			a.dispose();
		}
	}

	/**
	 * When r returns normally, fail throws an AssertionError, which the catch below also traps;
	 * since it is not the expected type, it is rethrown wrapped and the test still fails.
	 */
	private static void assertThrows(Class<? extends Throwable> expected, Runnable r) {
		try {
			r.run();
			fail("expected " + expected.getSimpleName());
		} catch (Throwable th) {
			if (!expected.isInstance(th)) {
				throw new AssertionError("expected " + expected.getSimpleName() + ", got " + th, th);
			}
		}
	}

	@Test
	public void buildsAndReadsPrimitiveArrays() {
		int[] ints = { 1, -2, 3 };
		NArray a = NArray.fromArray(ints);
		assertEquals(3, a.getLength());
		assertArrayEquals(ints, (int[]) a.toArray());
		assertEquals(-2, a.getValueAsInteger(1));
		assertEquals(Integer.valueOf(3), a.getValue(2));
		// Element 1 is an int, but getValueAs widens it to Long; toLongArray and
		// toArray(double.class) widen the whole array the same way.
		assertEquals(Long.valueOf(-2), a.getValueAs(1, Long.class));
		assertArrayEquals(new long[] { 1, -2, 3 }, a.toLongArray());
		assertArrayEquals(new double[] { 1, -2, 3 }, (double[]) a.toArray(double.class), 0);
		// An int array passed through the generic value path comes back as an int array, not as a
		// boxed or Object array.
		assertArrayEquals(new int[] { 4 }, (int[]) NValue.fromObject(new int[] { 4 }).toObject());
		assertArrayEquals(new String[] { "1", "-2", "3" }, a.toStringArray());
		assertEquals(NTypes.nInt32NativeTypeOf(), a.getValueType());
		assertEquals(NArray.nativeTypeOf(), a.getNativeType());
		// toString lists the elements in brackets, separated by a comma and a space, as
		// Arrays.toString does.
		assertEquals("[1, -2, 3]", a.toString());
		List<Object> items = new ArrayList<Object>();
		// Iteration yields boxed elements in index order, so the first item equals Integer 1.
		for (Object o : a) {
			items.add(o);
		}
		assertEquals(3, items.size());
		assertEquals(Integer.valueOf(1), items.get(0));

		// The values are edge cases: Long.MIN_VALUE, a double near the bottom of its range,
		// non-ASCII chars, a negative short, and a null and an empty string that must both survive
		// unchanged.
		assertArrayEquals(new long[] { Long.MIN_VALUE, 5 }, (long[]) roundTrip(new long[] { Long.MIN_VALUE, 5 }));
		assertArrayEquals(new double[] { 0.5, -1e300 }, (double[]) roundTrip(new double[] { 0.5, -1e300 }), 0);
		assertArrayEquals(new float[] { 2.5f }, (float[]) roundTrip(new float[] { 2.5f }), 0);
		assertArrayEquals(new byte[] { -1, 7 }, (byte[]) roundTrip(new byte[] { -1, 7 }));
		assertArrayEquals(new short[] { -300, 7 }, (short[]) roundTrip(new short[] { -300, 7 }));
		assertArrayEquals(new boolean[] { true, false, true }, (boolean[]) roundTrip(new boolean[] { true, false, true }));
		assertArrayEquals(new char[] { 'a', '\u00e9', '\u4e2d' }, (char[]) roundTrip(new char[] { 'a', '\u00e9', '\u4e2d' }));
		assertArrayEquals(new String[] { "a", null, "" }, (String[]) roundTrip(new String[] { "a", null, "" }));
		assertArrayEquals(new NativeSize[] { new NativeSize(3) }, (NativeSize[]) roundTrip(new NativeSize[] { new NativeSize(3) }));
		assertArrayEquals(new Pointer[] { new Pointer(16) }, (Pointer[]) roundTrip(new Pointer[] { new Pointer(16) }));
		// Result and duration arrays have their own from/to pairs, and these keep negative values
		// as they are.
		assertArrayEquals(new int[] { -14, 0 }, NArray.fromResultArray(new int[] { -14, 0 }).toResultArray());
		assertArrayEquals(new long[] { 1500, -2 }, NArray.fromDurationArray(new long[] { 1500, -2 }).toDurationArray());
		assertEquals(1500, NArray.fromDurationArray(new long[] { 1500 }).getValueAsDuration(0));
		assertEquals("b", NArray.fromArray(new String[] { "a", "b" }).getValueAsString(1, NONE));
		assertTrue(NArray.fromArray(new boolean[] { false, true }).getValueAsBoolean(1));
		assertEquals('y', NArray.fromArray(new char[] { 'x', 'y' }).getValueAsCharacter(1));
	}

	@Test
	public void buildsAndReadsStructuredArrays() {
		// The second date ends in 123 ms, so a round trip that dropped milliseconds would not
		// compare equal.
		Date[] dates = { new Date(0), new Date(1700000000123L) };
		assertArrayEquals(dates, (Date[]) roundTrip(dates));
		// An array built with the LOCAL attribute still returns the same Date values.
		assertArrayEquals(dates, (Date[]) NArray.fromArray(dates, EnumSet.of(NAttribute.LOCAL)).toArray());
		assertEquals(dates[1], NArray.fromArray(dates).getValue(1));
		UUID[] uuids = { UUID.randomUUID(), new UUID(0, 1) };
		assertArrayEquals(uuids, (UUID[]) roundTrip(uuids));
		assertEquals(uuids[1], NArray.fromArray(uuids).getValue(1));
		// The sign stays on the numerator: -3/4 reads back as numerator -3 and denominator 4.
		NRational[] rationals = (NRational[]) roundTrip(new NRational[] { new NRational(1, 2), new NRational(-3, 4) });
		assertEquals(-3, rationals[1].numerator);
		assertEquals(4, rationals[1].denominator);
		assertEquals(1, ((NRational) NArray.fromArray(new NRational[] { new NRational(1, 2) }).getValue(0)).numerator);
		NComplex[] complexes = (NComplex[]) roundTrip(new NComplex[] { new NComplex(1, -1) });
		assertEquals(-1, complexes[0].imaginary, 0);
	}

	@Test
	public void buildsAndReadsRegisteredTypeArrays() {
		NFileAccess[] access = { NFileAccess.READ, NFileAccess.READ_WRITE };
		// The result is cast only to Object[], so the test checks element values and not the
		// array's component type.
		assertArrayEquals(access, (Object[]) roundTrip(access));
		assertSame(NFileAccess.READ_WRITE, NArray.fromArray(access).getValue(1));
		assertSame(NFileAccess.WRITE, NArray.fromArray(new NFileAccess[] { NFileAccess.READ, NFileAccess.WRITE }).getValueAs(1, NFileAccess.class));
		NTypeCode[] codes = { NTypeCode.STRING, NTypeCode.GUID };
		assertArrayEquals(codes, (Object[]) roundTrip(codes));
		// Java cannot create a generic array, hence the raw EnumSet array and the suppressed
		// warning; the empty set checks that a set with no flags also survives.
		@SuppressWarnings("unchecked")
		EnumSet<NOSFamily>[] sets = new EnumSet[] { EnumSet.of(NOSFamily.LINUX, NOSFamily.UNIX), EnumSet.noneOf(NOSFamily.class) };
		assertArrayEquals(sets, (Object[]) roundTrip(sets));
		assertEquals(sets[0], NArray.fromArray(sets).getValue(0));
		NRange[] ranges = (NRange[]) roundTrip(new NRange[] { new NRange(1, 2), new NRange(5, 8) });
		assertEquals(5, ranges[1].from);
		assertEquals(8, ranges[1].to);
		NVersion[] versions = { new NVersion(1, 2), new NVersion(3, 4) };
		assertArrayEquals(versions, (Object[]) roundTrip(versions));
		assertEquals(versions[1], NArray.fromArray(versions).getValue(1));
		// Called only for its side effect; the returned type is discarded before the ByteOrder
		// array is built.
		NIOTypes.byteOrderNativeTypeOf();
		// BIG_ENDIAN appears twice, so a repeated element must map to the same value both times.
		ByteOrder[] orders = { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN };
		assertArrayEquals(orders, (Object[]) roundTrip(orders));
	}

	@Test
	public void buildsAndReadsObjectArrays() {
		NType[] types = { NTypes.nInt32NativeTypeOf(), null, NTypes.nStringNativeTypeOf() };
		// Object arrays take an explicit native element type, and a null slot in the middle is
		// kept.
		NArray a = NArray.fromArray(NType.nativeTypeOf(), types, NONE);
		assertArrayEquals(types, (Object[]) a.toArray());
		assertArrayEquals(types, a.toObjectArray(NType.nativeTypeOf()));
		assertEquals(types[2], a.getValueAsObject(2, NType.nativeTypeOf()));
		assertEquals(types[0], a.getValue(0));
		NType[] cached = { NTypes.nDoubleNativeTypeOf(), NType.nativeTypeOf() };
		assertArrayEquals(cached, (Object[]) roundTrip(cached));
		NBuffer[] buffers = { NBuffer.fromArray(new byte[] { 1 }), NBuffer.getEmpty() };
		assertArrayEquals(buffers, (Object[]) roundTrip(buffers));
		NBuffer[] withNull = { buffers[0], null, buffers[1] };
		// Building with an explicit buffer element type keeps null entries between real buffers.
		assertArrayEquals(withNull, (Object[]) NArray.fromArray(NBuffer.nativeTypeOf(), withNull).toArray());

		// These are ordinary Java objects with no native type, so the array is a wrapper, and
		// toArray and the getters return the same instances, compared with assertSame.
		StringBuilder first = new StringBuilder("a");
		Object[] objects = { first, new ArrayList<Integer>(), null };
		NArray w = NArray.fromArray(objects);
		assertTrue(w.isWrapper());
		Object[] back = (Object[]) w.toArray();
		assertSame(first, back[0]);
		assertSame(objects[1], back[1]);
		assertNull(back[2]);
		assertSame(first, w.getValue(0));
		assertSame(first, w.getValueAs(0, StringBuilder.class));
		// Two wrappers over distinct but equal empty lists compare equal, so wrapper equality
		// follows element equals rather than identity.
		assertEquals(NArray.fromArray(new Object[] { new ArrayList<Integer>() }), NArray.fromArray(new Object[] { new ArrayList<Integer>() }));
	}

	@Test
	public void emptyNullAndErrorCases() {
		// A null array in gives null out, both for the factory and for the static toArray.
		assertNull(NArray.fromArray((int[]) null));
		assertNull(NArray.toArray((NArray) null));
		NArray empty = NArray.fromArray(new int[0]);
		assertEquals(0, empty.getLength());
		assertArrayEquals(new int[0], (int[]) empty.toArray());
		assertEquals("[]", empty.toString());
		assertArrayEquals(new String[0], (String[]) roundTrip(new String[0]));
		// The trailing null element reads as null, and forEach still visits it in order.
		NArray strings = NArray.fromArray(new String[] { "alpha", "", "x", null });
		assertNull(strings.getValue(3));
		List<Object> elements = new ArrayList<Object>();
		strings.forEach(elements::add);
		assertEquals(Arrays.asList("alpha", "", "x", null), elements);
		assertArrayEquals(new Date[0], (Date[]) roundTrip(new Date[0]));
		// 300 is outside byte range (-128 to 127), so toByteArray must throw ArithmeticException
		// rather than truncate.
		NArray a = NArray.fromArray(new int[] { 1, 300 });
		assertThrows(IndexOutOfBoundsException.class, () -> a.getValue(2));
		assertThrows(IndexOutOfBoundsException.class, () -> a.getValueAsInteger(-1));
		assertThrows(ArithmeticException.class, () -> a.toByteArray());
		// An array cannot be read as a single integer, nor as pointers; a non-array argument to
		// fromArray is refused.
		assertThrows(ClassCastException.class, () -> a.toInteger());
		assertThrows(ClassCastException.class, () -> a.toPointerArray());
		assertThrows(IllegalArgumentException.class, () -> NArray.fromArray(1));
		// Equality and hashCode follow content: the same ints give equal arrays, while another
		// length or element type (long vs int) gives unequal ones.
		assertEquals(a, NArray.fromArray(new int[] { 1, 300 }));
		assertEquals(a.hashCode(), NArray.fromArray(new int[] { 1, 300 }).hashCode());
		assertNotEquals(a, NArray.fromArray(new int[] { 1 }));
		assertNotEquals(a, NArray.fromArray(new long[] { 1, 300 }));
	}

	@Test
	public void attributesAndSignRules() {
		// Of the two attributes passed, only SIGN_NEUTRAL is kept; PROMOTE_VALUE is dropped.
		NArray a = NArray.fromArray(new int[] { 1 }, EnumSet.of(NAttribute.SIGN_NEUTRAL, NAttribute.PROMOTE_VALUE));
		assertEquals(EnumSet.of(NAttribute.SIGN_NEUTRAL), a.getAttributes());
		// Date arrays default to GLOBAL, and toString prints each date in ISO-8601 UTC form.
		NArray d = NArray.fromArray(new Date[] { new Date(0) });
		assertEquals(EnumSet.of(NAttribute.GLOBAL), d.getAttributes());
		assertEquals("[1970-01-01T00:00:00Z]", d.toString());
		// A flag-set enum array carries SINGLE_VALUE and converts to each element's integer value,
		// while toArray still returns the enum constants.
		NArray f = NArray.fromArray(new NOSFamily[] { NOSFamily.LINUX });
		assertTrue(f.getAttributes().contains(NAttribute.SINGLE_VALUE));
		assertArrayEquals(new int[] { 0x20 }, f.toIntegerArray());
		assertArrayEquals(new NOSFamily[] { NOSFamily.LINUX }, (Object[]) f.toArray());
	}
}

/*
 * Checks the conversions of the boxed value type NValue: building it from Java objects, strings,
 * durations, listeners and classes, and reading it back as primitives, objects, formatted text or
 * another native type. Each test builds values through the static factories or constructors and
 * compares what the readers return. Two private helpers handle the box-and-unbox round trip and
 * the expected-exception check. Only roundTrip and the collection test call dispose; the latter
 * does so to let the wrapped Java object be collected.
 */
package com.pelnenor.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.event.ChangeListener;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NFileAccess;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.util.NIndexPair;
import com.pelnenor.util.NOSFamily;
import com.pelnenor.util.NRange;
import com.pelnenor.util.NVersion;
import com.pelnenor.util.NVersionRange;
import com.sun.jna.Pointer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

import org.junit.Test;

public class NValueTest {

	/**
	 * Empty attribute set for the overloads that take attributes, so they format or convert with
	 * no flags set.
	 */
	private static final EnumSet<NAttribute> NONE = EnumSet.noneOf(NAttribute.class);

	/**
	 * The finally block disposes the NValue even when toObject throws, so each round trip releases
	 * what it built before the result or exception leaves.
	 */
	private static Object roundTrip(Object value) {
		NValue v = NValue.fromObject(value);
		try {
			return v.toObject();
		} finally {
			v.dispose();
		}
	}

	/**
	 * The fail inside the try throws an AssertionError that the catch also sees. Unless an
	 * AssertionError was expected, it is rethrown wrapped in an "expected X, got" message, so a
	 * missing exception still fails the test.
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
	public void boxesAndUnboxesScalars() {
		// One value per scalar kind, including the empty string and native size and pointer
		// values. Each must come back equal to what went in, boxed class included, since equals on
		// boxed numbers also compares their classes.
		Object[] values = { (byte) -5, (short) 1234, 70000, 1L << 40, 1.5f, -0.1, true, false, 'x', "text", "", new NativeSize(77), new Pointer(0x1234) };
		for (Object value : values) {
			assertEquals(value, roundTrip(value));
		}
		// A null object yields no NValue at all, while fromString(null) below yields a value
		// holding a null string, which reads back as null.
		assertNull(NValue.fromObject(null));
		assertNull(NValue.toObject((NValue) null));
		assertEquals(Integer.valueOf(-3), NValue.fromClass(Integer.class, -3).toObject());
		// Result codes keep their own type code RESULT rather than INT_32, although they carry an
		// int.
		NValue r = NValue.fromResult(-14);
		assertEquals(-14, r.toResult());
		assertEquals(NTypeCode.RESULT, r.getTypeCode());
		assertEquals('q', new NValue('q').toCharacter());
		assertEquals(new NativeSize(9), new NValue(new NativeSize(9)).toNativeSize());
		assertEquals(new Pointer(42), new NValue(new Pointer(42)).toPointer());
		assertEquals("abc", NValue.fromString("abc").toClass(String.class));
		assertNull(NValue.fromString(null).toObject());
		assertNull(NValue.fromString(null).toClass(String.class));
	}

	@Test
	public void readersConvertBetweenKinds() {
		NValue v = new NValue(300);
		assertEquals(300L, v.toLong());
		assertEquals((short) 300, v.toShort());
		assertEquals(300.0, v.toDouble(), 0);
		assertTrue(v.toBoolean());
		assertEquals("300", v.toString(NONE));
		assertEquals(Long.valueOf(300), v.toClass(Long.class));
		assertEquals(Double.valueOf(300), v.toClass(Double.class));
		// Reading a double as an int drops the fraction, so 1.9 gives 1.
		assertEquals(1, new NValue(1.9).toInteger());
		// Text is parsed after its surrounding spaces are dropped, so " -42 " gives -42; "TRUE"
		// below shows the boolean parse ignores case.
		assertEquals(-42, NValue.fromString(" -42 ").toInteger());
		assertEquals(2.5f, NValue.fromString("2.5").toFloat(), 0);
		assertTrue(NValue.fromString("TRUE").toBoolean());
		assertEquals("true", new NValue(true).toString(NONE));
	}

	@Test
	public void conversionErrors() {
		// Narrowing checks the range instead of truncating: 300 exceeds the byte maximum of 127,
		// -1 has no char value, and 1e20 lies above Long.MAX_VALUE, about 9.2e18.
		assertThrows(ArithmeticException.class, () -> new NValue(300).toByte());
		assertThrows(ArithmeticException.class, () -> new NValue(-1L).toClass(Character.class));
		assertThrows(ArithmeticException.class, () -> new NValue(1e20).toLong());
		// Text is parsed in the target width, so 99999999999 exceeds 2147483647 and fails as
		// arithmetic; malformed text such as "4x" fails as an illegal argument instead.
		assertThrows(ArithmeticException.class, () -> NValue.fromString("99999999999").toInteger());
		assertThrows(IllegalArgumentException.class, () -> NValue.fromString("4x").toInteger());
		// A null string or a pointer has no numeric reading and fails with ClassCastException, as
		// does asking an int value for an NType object.
		assertThrows(ClassCastException.class, () -> NValue.fromString(null).toInteger());
		assertThrows(ClassCastException.class, () -> new NValue(new Pointer(1)).toInteger());
		assertThrows(ClassCastException.class, () -> new NValue(1).toObject(NType.nativeTypeOf()));
		assertThrows(NullPointerException.class, () -> new NValue(1).toClass(null));
	}

	@Test
	public void formatsText() {
		// X gives uppercase hex and x4 lowercase hex padded to four digits, so 255 becomes FF and
		// 00ff.
		assertEquals("FF", new NValue(255).toString("X"));
		assertEquals("00ff", new NValue(255).toString(NONE, "x4"));
		// Hex shows the 32-bit two's-complement bits, so -1 becomes eight F digits.
		assertEquals("FFFFFFFF", new NValue(-1).toString("X"));
		// D3 pads the digits, not the sign, to three places, so -7 becomes -007.
		assertEquals("-007", new NValue(-7).toString("D3"));
		assertEquals("0.1", new NValue(0.1).toString());
		// The float 0.1 prints as 0.1, not through the longer digits of its widened double.
		assertEquals("0.1", new NValue(0.1f).toString());
		assertEquals("1.500", new NValue(1.5).toString("F3"));
		// E2 keeps two decimals and a signed two-digit exponent, so 1500 becomes 1.50E+03.
		assertEquals("1.50E+03", new NValue(1500.0).toString("E2"));
		assertEquals("NaN", new NValue(Double.NaN).toString());
		assertEquals("z", new NValue('z').toString());
		assertEquals("3/4", new NRational(3, 4).toString());
		assertEquals("-1/2", NValue.fromObject(new NRational(-1, 2)).toString());
		assertEquals("1.5-2i", NValue.fromObject(new NComplex(1.5, -2)).toString());
		UUID u = UUID.randomUUID();
		assertEquals(u.toString(), NValue.fromObject(u).toString());
		// 97445006 ms after the epoch is one day (86400000 ms) plus 3 h 4 min 5 s 6 ms, printed as
		// UTC with seven fraction digits.
		assertEquals("1970-01-02T03:04:05.0060000Z", NValue.fromObject(new Date(97445006L)).toString());
		// -(26 h + 500 ms) is -93600500 ms, printed as days.hours:minutes:seconds with seven
		// fraction digits.
		assertEquals("-1.02:00:00.5000000", NValue.fromDuration(-(26 * 3600000L + 500)).toString());
		assertEquals("1.2", NValue.fromObject(new NVersion(1, 2)).toString());
		// An unknown format letter fails, and hex is refused for a double although it is accepted
		// for an int.
		assertThrows(IllegalArgumentException.class, () -> new NValue(1).toString("Q"));
		assertThrows(IllegalArgumentException.class, () -> new NValue(1.0).toString("X"));
	}

	@Test
	public void inspectsAndChangesType() {
		// PROMOTE_VALUE is passed, but getAttributes returns only GLOBAL, so that flag is not kept
		// on the value.
		NValue v = new NValue(5, EnumSet.of(NAttribute.GLOBAL, NAttribute.PROMOTE_VALUE));
		assertEquals(EnumSet.of(NAttribute.GLOBAL), v.getAttributes());
		assertEquals(NTypeCode.INT_32, v.getTypeCode());
		assertEquals(NTypes.nInt32NativeTypeOf(), v.getValueType());
		assertEquals(NValue.nativeTypeOf(), v.getNativeType());
		assertEquals(4, v.size());
		assertEquals(5, v.ptr().getInt(0));
		assertFalse(v.isWrapper());
		// changeType builds a new value of the target type; the UInt8 result reports BYTE and,
		// being unsigned, unboxes widened to Short.
		NValue b = NValue.changeType(v, NTypes.nUInt8NativeTypeOf());
		assertEquals(NTypeCode.BYTE, b.getTypeCode());
		assertEquals(1, b.size());
		assertEquals(Short.valueOf((short) 5), b.toObject());
		// Formatting 2.25 with F1 gives 2.2, so the exact half rounds to the even digit.
		NValue s = NValue.changeType(new NValue(2.25), NTypes.nStringNativeTypeOf(), NONE, "F1");
		assertEquals("2.2", s.toObject());
		assertEquals(Long.valueOf(12), NValue.changeType(NValue.fromString("12"), NTypes.nInt64NativeTypeOf()).toObject());
		// A null source gives null, and a source out of the target range fails, since 300 does not
		// fit UInt8's 0..255.
		assertNull(NValue.changeType(null, NTypes.nInt32NativeTypeOf()));
		assertThrows(ArithmeticException.class, () -> NValue.changeType(new NValue(300), NTypes.nUInt8NativeTypeOf()));
	}

	@Test
	public void unsignedValuesWidenUnlessSignNeutral() {
		// Unsigned values unbox into the next wider signed type, so none turns negative: UInt8 200
		// gives Short, UInt16 65535 gives Integer and UInt32 0x7FFFFFFF gives Long.
		NValue b = NValue.changeType(new NValue(200), NTypes.nUInt8NativeTypeOf());
		assertEquals(Short.valueOf((short) 200), b.toObject());
		// Reading 200 as a signed byte fails, but SIGN_NEUTRAL keeps the bits instead, giving 200
		// - 256 = -56.
		assertThrows(ArithmeticException.class, () -> b.toByte());
		assertEquals(-56, b.toByte(EnumSet.of(NAttribute.SIGN_NEUTRAL)));
		// With SIGN_NEUTRAL given to changeType, toObject also returns the reinterpreted -56,
		// still in a Short.
		NValue sn = NValue.changeType(new NValue(200), NTypes.nUInt8NativeTypeOf(), EnumSet.of(NAttribute.SIGN_NEUTRAL));
		assertEquals(Short.valueOf((short) -56), sn.toObject());
		NValue u32 = NValue.changeType(new NValue(-1L >>> 33), NTypes.nUInt32NativeTypeOf());
		assertEquals(Long.valueOf(-1L >>> 33), u32.toObject());
		NValue u16 = NValue.changeType(new NValue(65535), NTypes.nUInt16NativeTypeOf());
		assertEquals(Integer.valueOf(65535), u16.toObject());
		// In the same way, 65535 read as a sign-neutral short is 65535 - 65536 = -1.
		assertEquals((short) -1, u16.toShort(EnumSet.of(NAttribute.SIGN_NEUTRAL)));
	}

	@Test
	public void boxesDatesDurationsAndStructs() {
		Date d = new Date(1700000000123L);
		assertEquals(d, roundTrip(d));
		// A Date boxed without attributes carries GLOBAL.
		assertEquals(EnumSet.of(NAttribute.GLOBAL), NValue.fromObject(d).getAttributes());
		// Each combination of LOCAL and GLOBAL, none included, round-trips the same instant.
		for (EnumSet<NAttribute> a : Arrays.asList(EnumSet.of(NAttribute.LOCAL), EnumSet.of(NAttribute.GLOBAL), EnumSet.of(NAttribute.GLOBAL, NAttribute.LOCAL), NONE)) {
			assertEquals(d, NValue.fromObject(d, a).toObject());
		}
		// The numeric form follows the flags: GLOBAL alone matches toNativeDate with true, and
		// adding LOCAL matches it with false, so LOCAL wins when both are set.
		long utcTicks = NValue.fromObject(d, EnumSet.of(NAttribute.GLOBAL)).toLong();
		assertEquals(NTypes.toNativeDate(d, true), utcTicks);
		assertEquals(NTypes.toNativeDate(d, false), NValue.fromObject(d, EnumSet.of(NAttribute.GLOBAL, NAttribute.LOCAL)).toLong());
		// Durations go in as milliseconds and toDuration returns them unchanged, but toObject
		// gives ten thousand units per millisecond, so 1500 ms becomes 15000000.
		NValue span = NValue.fromDuration(1500);
		assertEquals(1500, span.toDuration());
		assertEquals(Long.valueOf(15000000), span.toObject());
		UUID u = new UUID(0x0123456789abcdefL, 0xfedcba9876543210L);
		assertEquals(u, roundTrip(u));
		NRational r = (NRational) roundTrip(new NRational(-3, 7));
		assertEquals(-3, r.numerator);
		assertEquals(7, r.denominator);
		// Converting to the unsigned rational type keeps 3/7 but refuses a negative numerator.
		NRational ur = (NRational) NValue.changeType(NValue.fromObject(new NRational(3, 7)), NRational.unsignedNativeTypeOf()).toObject();
		assertEquals(3, ur.numerator);
		assertThrows(ArithmeticException.class, () -> NValue.changeType(NValue.fromObject(new NRational(-3, 7)), NRational.unsignedNativeTypeOf()));
		NComplex c = (NComplex) roundTrip(new NComplex(1.25, -2.5));
		assertEquals(1.25, c.real, 0);
		assertEquals(-2.5, c.imaginary, 0);
	}

	@Test
	public void boxesRegisteredEnumsStructsAndWrappers() {
		assertSame(NFileAccess.WRITE, roundTrip(NFileAccess.WRITE));
		// Registered enums unbox to their own constants, so the same instance comes back.
		assertSame(NFileAccess.READ, NValue.fromObject(NFileAccess.READ).toClass(NFileAccess.class));
		assertSame(NTypeCode.DOUBLE, roundTrip(NTypeCode.DOUBLE));
		EnumSet<NOSFamily> set = EnumSet.of(NOSFamily.LINUX, NOSFamily.UNIX);
		assertEquals(set, roundTrip(set));
		assertEquals(EnumSet.noneOf(NOSFamily.class), roundTrip(EnumSet.noneOf(NOSFamily.class)));
		// A lone enum constant is tagged SINGLE_VALUE; toObject gives the constant itself, while
		// toInteger gives its number, 0x80 here.
		NValue single = NValue.fromObject(NOSFamily.ANDROID);
		assertTrue(single.getAttributes().contains(NAttribute.SINGLE_VALUE));
		assertSame(NOSFamily.ANDROID, single.toObject());
		assertEquals(0x80, single.toInteger());
		NRange range = (NRange) roundTrip(new NRange(3, 9));
		assertEquals(3, range.from);
		assertEquals(9, range.to);
		NIndexPair pair = (NIndexPair) roundTrip(new NIndexPair(-1, 4));
		assertEquals(-1, pair.index1);
		assertEquals(4, pair.index2);
		NVersion version = new NVersion(2, 7);
		assertEquals(version, roundTrip(version));
		assertEquals(version, NValue.fromObject(version).toClass(NVersion.class));
		NVersionRange versions = new NVersionRange(new NVersion(1, 0), new NVersion(3, 5));
		assertEquals(versions, roundTrip(versions));
	}

	@Test
	public void boxesNativeObjectsListenersAndJavaObjects() {
		NType type = NTypes.nDoubleNativeTypeOf();
		NValue v = NValue.fromObject(type);
		assertEquals(type, v.toObject());
		assertEquals(type, v.toObject(NType.nativeTypeOf()));
		// Boxing an NValue reuses its handle instead of wrapping the value a second time.
		assertSame(v.getHandle(), NValue.fromObject(v).getHandle());
		// A null native object typed as NType or NBuffer still boxes, and it reads back as null.
		assertNull(NValue.fromObject(NType.nativeTypeOf(), (NObject) null).toObject(NType.nativeTypeOf()));
		assertNull(NValue.fromObject(NBuffer.nativeTypeOf(), (NObject) null).toObject());
		NBuffer buffer = NBuffer.fromArray(new byte[] { 1, 2 });
		assertEquals(buffer, NValue.fromObject(buffer).toObject());

		ChangeListener listener = e -> {
		};
		// fromListener and fromObject give equal values with equal hashes for the same listener,
		// with a callback value type; a different listener instance gives an unequal value.
		NValue l1 = NValue.fromListener(listener);
		NValue l2 = NValue.fromObject(listener);
		assertTrue(l1.getValueType().isCallback());
		assertEquals(l1, l2);
		assertEquals(l1.hashCode(), l2.hashCode());
		assertNotEquals(l1, NValue.fromListener((ChangeListener) e -> {
		}));

		ArrayList<Integer> list = new ArrayList<Integer>(Arrays.asList(1, 2));
		// A Java object with no native counterpart becomes a wrapper that returns the same
		// instance. Its equality and hash follow the wrapped object, so an equal copy of the list
		// compares equal.
		NValue w = NValue.fromObject(list);
		assertTrue(w.isWrapper());
		assertSame(list, w.toObject());
		assertSame(list, w.toClass(ArrayList.class));
		NValue w2 = NValue.fromObject(new ArrayList<Integer>(list));
		assertEquals(w, w2);
		assertEquals(list.hashCode(), w.hashCode());
		assertNotEquals(w, NValue.fromObject(new ArrayList<Integer>()));
		assertThrows(ClassCastException.class, () -> w.toClass(String.class));
	}

	@Test
	public void customValueFreesItsObjectWhenGone() throws InterruptedException {
		// While the value lives, its object survives a collection; after dispose it becomes
		// collectable. The loop retries up to 50 times with 10 ms pauses because System.gc is only
		// a request.
		Object o = new Object();
		WeakReference<Object> ref = new WeakReference<Object>(o);
		NValue v = NValue.fromObject(o);
		o = null;
		System.gc();
		assertTrue(ref.get() != null);
		v.dispose();
		for (int i = 0; i < 50 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(ref.get());
	}

	@Test
	public void valuesCompareByContent() {
		// Equality compares type and content, so 7 as int differs from 7 as long, and a null
		// string differs from "a".
		assertEquals(new NValue(7), new NValue(7));
		assertEquals(new NValue(7).hashCode(), new NValue(7).hashCode());
		assertNotEquals(new NValue(7), new NValue(8));
		assertNotEquals(new NValue(7), new NValue(7L));
		assertEquals(NValue.fromString("a"), NValue.fromString("a"));
		assertNotEquals(NValue.fromString("a"), NValue.fromString(null));
		assertTrue(NValue.nativeTypeOf().isComparable());
		// compareTo orders numbers by value and strings character by character, so "b" sorts after
		// "ab" even though it is shorter.
		assertEquals(0, new NValue(42).compareTo(NValue.fromObject(42)));
		assertTrue(new NValue(-5).compareTo(new NValue(3)) < 0);
		assertTrue(new NValue(3).compareTo(new NValue(-5)) > 0);
		assertTrue(NValue.fromString("b").compareTo(NValue.fromString("ab")) > 0);
		assertTrue(NValue.fromString("ab").compareTo(NValue.fromString("b")) < 0);
	}
}

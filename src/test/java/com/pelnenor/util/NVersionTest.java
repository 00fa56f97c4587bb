/*
 * Checks NVersion, a signed major.minor pair, and NVersionRange, a closed range whose two versions
 * are packed into one int, along with the plain NRange and NIndexPair and their format strings.
 * Ranges compare in signed version order, major first. intersect takes the larger start and the
 * smaller end, so disjoint inputs give a range whose from is above its to and which contains
 * nothing.
 */
package com.pelnenor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NVersionTest {

	private static NVersionRange range(int fromMajor, int fromMinor, int toMajor, int toMinor) {
		return new NVersionRange(new NVersion(fromMajor, fromMinor), new NVersion(toMajor, toMinor));
	}

	@Test
	public void versions() {
		NVersion v = new NVersion(2, 5);
		assertEquals(2, v.getMajor());
		assertEquals(5, v.getMinor());
		assertEquals("2.5", v.toString());
		assertEquals("10.0", new NVersion(10, 0).toString());
		// In the format, {0} stands for the major part and {1} for the minor part.
		assertEquals("v2 (5)", v.toString("v{0} ({1})"));
		assertEquals(new NVersion(2, 5), v);
		assertNotEquals(new NVersion(2, 6), v);
		assertTrue(new NVersion(1, 9).compareTo(new NVersion(2, 0)) < 0);
		assertTrue(new NVersion(2, 1).compareTo(new NVersion(2, 0)) > 0);
		assertEquals(0, new NVersion(2, 5).compareTo(v));
	}

	@Test
	public void negativePartsStayInTheirByte() {
		// Each part keeps its sign, so -1 comes back as -1 and not as an unsigned byte value.
		NVersion v = new NVersion(1, -1);
		assertEquals(1, v.getMajor());
		assertEquals(-1, v.getMinor());
		assertEquals("1.-1", v.toString());
		assertEquals("-3.7", new NVersion(-3, 7).toString());
		// A negative to end does not spill into the from bytes of the packed value.
		NVersionRange r = new NVersionRange(new NVersion(1, 0), new NVersion(-1, -2));
		assertEquals(new NVersion(1, 0), r.getFrom());
		assertEquals(new NVersion(-1, -2), r.getTo());
	}

	@Test
	public void versionRanges() {
		NVersionRange r = range(1, 0, 2, 5);
		// The four bytes are from major, from minor, to major and to minor, so 1, 0, 2, 5 give
		// 0x01000205.
		assertEquals(0x01000205, r.getValue());
		assertEquals(new NVersion(1, 0), r.getFrom());
		assertEquals(new NVersion(2, 5), r.getTo());
		assertEquals("[1.0, 2.5]", r.toString());
		assertEquals("1.0 to 2.5", r.toString("{0} to {1}"));
		assertTrue(r.contains(new NVersion(1, 7)));
		assertFalse(r.contains(new NVersion(3, 0)));
		assertTrue(r.contains(range(1, 2, 2, 0)));
		assertFalse(r.contains(range(1, 2, 3, 0)));
		assertTrue(r.intersectsWith(range(2, 0, 3, 0)));
		assertFalse(r.intersectsWith(range(3, 0, 4, 0)));
		assertEquals(range(2, 0, 2, 5), r.intersect(range(2, 0, 3, 0)));
		// The larger of 1.2 and 0.1 and the smaller of 3.0 and 2.0 give 1.2 to 2.0.
		assertEquals(range(1, 2, 2, 0), range(1, 2, 3, 0).intersect(range(0, 1, 2, 0)));
	}

	@Test
	public void rangeEdges() {
		NVersionRange r = range(1, 0, 2, 5);
		// Closed at both ends.
		assertTrue(r.contains(new NVersion(1, 0)));
		assertTrue(r.contains(new NVersion(2, 5)));
		// 0.127 lies below 1.0, since the major part is compared first.
		assertFalse(r.contains(new NVersion(0, 127)));
		assertFalse(r.contains(new NVersion(2, 6)));
		assertTrue(r.contains(r));
		assertFalse(r.contains(range(0, 9, 2, 5)));
		// Touching ends intersect, one minor apart do not.
		assertTrue(r.intersectsWith(range(2, 5, 3, 0)));
		assertTrue(range(2, 5, 3, 0).intersectsWith(r));
		assertFalse(r.intersectsWith(range(2, 6, 3, 0)));
		assertEquals(range(2, 5, 2, 5), r.intersect(range(2, 5, 3, 0)));
		// Disjoint ranges give an empty range: from above to, containing nothing.
		NVersionRange empty = r.intersect(range(3, 0, 4, 0));
		// 3.0 to 2.5 follows the same larger-start, smaller-end rule and contains neither of its
		// ends.
		assertEquals(range(3, 0, 2, 5), empty);
		assertFalse(empty.contains(new NVersion(2, 5)));
		assertFalse(empty.contains(new NVersion(3, 0)));
		// Signed order, as NVersion.compareTo.
		assertTrue(range(-1, 0, 1, 0).contains(new NVersion(0, 0)));
		assertFalse(range(-1, 0, 1, 0).contains(new NVersion(-2, 0)));
	}

	@Test
	public void rangesAndIndexPairs() {
		NRange r = new NRange(3, 7);
		assertEquals("[3, 7]", r.toString());
		assertEquals("3..7", r.toString("{0}..{1}"));
		// to is a public field, and toString prints it without checking it against from.
		r.to = -2;
		assertEquals("[3, -2]", r.toString());
		NIndexPair p = new NIndexPair(4, 9);
		assertEquals("(4, 9)", p.toString());
		assertEquals("9:4", p.toString("{1}:{0}"));
		// The minimum int prints in full.
		p.index1 = Integer.MIN_VALUE;
		assertEquals("(-2147483648, 9)", p.toString());
		// Doubled braces print as literal braces, so {{{0}}} gives {4}.
		assertEquals("{4}", new NIndexPair(4, 0).toString("{{{0}}}"));
		// An empty format falls back to the default form, and a new pair starts at zero.
		assertEquals("(0, 0)", new NIndexPair().toString(""));
	}

	@Test
	public void badFormats() {
		// An index past {1}, an unclosed brace, an unopened brace and a non-numeric index must
		// each raise IllegalArgumentException.
		for (String format : new String[] { "{2}", "{0", "x}", "{a}" }) {
			try {
				new NRange(1, 2).toString(format);
				fail(format);
			} catch (IllegalArgumentException e) {
				// -13, a format error
			}
		}
	}
}

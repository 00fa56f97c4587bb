/*
 * Checks NPropertyBag as an insertion-ordered map from names to values that also allows positional
 * get and remove, with live key, value and entry views. Its text form writes name=value pairs
 * separated by semicolons with backslash escapes, and parse reads every value back as a string.
 * Other tests cover change events, the per-object bag of an NExpandableObject, fail-fast read-only
 * views and zero-filled native pair structures.
 */
package com.pelnenor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NType;
import com.pelnenor.util.jna.NKeyValuePairData;
import com.pelnenor.util.jna.NNameStringPairData;
import com.pelnenor.util.jna.NNameValuePairData;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * NPropertyBag, its text form and listeners, NExpandableObject's bag, and the typed read-only
 * collections that other classes hand out.
 */
public class PropertyBagTest {

	@Test
	public void bagIsAMapOfNamedValues() {
		NPropertyBag b = new NPropertyBag();
		// set and add store null values; put on an existing name replaces the value in place,
		// keeping the name's position, and returns the old value.
		assertNull(b.put("name", "Ann"));
		b.put("age", 41);
		b.add("score", 2.5);
		b.set("none", null);
		b.add("flag", true);
		assertEquals("Ann", b.put("name", "Bob"));
		assertEquals(5, b.size());
		assertEquals(41, b.get("age"));
		assertTrue(b.containsKey("none") && b.containsValue(null) && b.containsValue(2.5));
		// Names match exactly and by case; a non-string key or a null key is simply not found
		// here, while put with a null name throws.
		assertFalse(b.containsKey("NAME") || b.containsKey(1) || b.containsKey(null) || b.containsValue("Ann"));
		assertEquals(Arrays.asList("name", "age", "score", "none", "flag"), new ArrayList<>(b.keySet()));
		assertEquals(Arrays.asList("Bob", 41, 2.5, null, true), new ArrayList<>(b.values()));
		assertEquals(new SimpleEntry<String, Object>("age", 41), b.get(1));
		// Keys are name, age, score, none, flag; removing position 1 takes age, then removing
		// score leaves name, none and flag.
		assertEquals(new SimpleEntry<String, Object>("age", 41), b.remove(1));
		assertEquals(2.5, b.remove("score"));
		assertNull(b.remove("score"));
		assertEquals("[name=Bob, none=null, flag=true]", Arrays.toString(b.toArray()));
		// the views are live
		assertSame(b.keySet(), b.keySet());
		// Adding through the entry view adds to the bag itself.
		b.entrySet().add(new SimpleEntry<String, Object>("via", "view"));
		assertEquals("view", b.get("via"));
		Iterator<Map.Entry<String, Object>> it = b.entrySet().iterator();
		it.next();
		it.remove();
		assertFalse(b.containsKey("name"));
		assertEquals(Arrays.asList("none", "flag", "via"), new ArrayList<>(b.keySet()));
		// entries with null values, copied into new bags
		NPropertyBag copy = new NPropertyBag(b.entrySet());
		assertEquals(b.toString(), copy.toString());
		NPropertyBag other = new NPropertyBag();
		other.put("flag", "old");
		other.put("own", 1);
		// copyTo overwrites flag in place in the target and appends none and via after own, in the
		// source's order, and a null value prints as the bare name.
		b.copyTo(other);
		assertEquals("flag=true;own=1;none;via=view", other.toString());
		b.clear();
		assertTrue(b.isEmpty() && b.keySet().isEmpty() && b.values().isEmpty());
		// The copy is independent, so clearing b leaves its three entries.
		assertEquals(3, copy.size());
		assertThrows(IllegalArgumentException.class, () -> copy.add("via", 2));
		assertThrows(NullPointerException.class, () -> copy.put(null, 2));
		assertThrows(IndexOutOfBoundsException.class, () -> copy.get(3));
	}

	@Test
	public void textForm() {
		NPropertyBag b = new NPropertyBag();
		b.put("a", 1);
		b.put("b;=\\", "x=y;z");
		b.put("n", null);
		b.put("e", "");
		b.put("d", 0.1);
		b.put("t", false);
		b.put("l", -7L);
		// A backslash escapes ;, = and \ in names and values; a null value is written as the bare
		// name, while an empty string keeps its =.
		String text = "a=1;b\\;\\=\\\\=x\\=y\\;z;n;e=;d=0.1;t=false;l=-7";
		assertEquals(text, b.toString());
		NPropertyBag p = NPropertyBag.parse(text);
		assertEquals(new ArrayList<>(b.keySet()), new ArrayList<>(p.keySet()));
		// Parsing yields a string for every value, so numbers and booleans come back as their
		// text, null stays null and the empty string stays empty.
		assertEquals(Arrays.asList("1", "x=y;z", null, "", "0.1", "false", "-7"), new ArrayList<>(p.values()));
		assertTrue(p.containsKey("n"));
		assertEquals(text, p.toString());
		// tryParse returns null on bad text where parse throws, and empty text parses to an empty
		// bag.
		assertEquals("v", NPropertyBag.tryParse("k=v", null).get("k"));
		assertTrue(NPropertyBag.parse("").isEmpty());
		// Each is rejected: an empty name, an empty pair between semicolons, a repeated name, an
		// unescaped second =, a trailing lone backslash and a trailing semicolon.
		for (String bad : new String[] { "=v", "a;;b", "a=1;a=2", "a=b=c", "a\\", "a=1;" }) {
			assertNull(bad, NPropertyBag.tryParse(bad, null));
			assertThrows(bad, IllegalArgumentException.class, () -> NPropertyBag.parse(bad));
		}
	}

	@Test
	public void bagTellsListeners() {
		NPropertyBag b = new NPropertyBag();
		List<String> events = new ArrayList<>();
		com.pelnenor.util.event.NCollectionChangeListener l = e -> events.add(e.getAction() + " " + e.getNewIndex()
				+ e.getNewItems() + " " + e.getOldIndex() + e.getOldItems());
		b.addCollectionChangeListener(l);
		b.put("a", 1);
		b.add("b", null);
		b.set("a", 2);
		b.remove("b");
		b.remove("missing");
		b.remove(0);
		b.put("c", "x");
		b.clear();
		b.removeCollectionChangeListener(l);
		b.put("unheard", 1);
		// The bag reports null, not an empty list, for the unused side of an event; removing a
		// missing name reports no event, and remove(0) reports a at index 0.
		assertEquals(Arrays.asList("ADD 0[a=1] -1null", "ADD 1[b=null] -1null", "REPLACE 0[a=2] 0[a=1]",
				"REMOVE -1null 1[b=null]", "REMOVE -1null 0[a=2]", "ADD 0[c=x] -1null", "RESET -1null -1null"), events);
	}

	@Test
	public void expandableObjectHasItsOwnBag() {
		NExpandableObject o = (NExpandableObject) CollectionTest.newObject();
		NPropertyBag p = o.getProperties();
		p.put("x", 1);
		// getProperties hands back a bag that reflects earlier puts, and each new object gets its
		// own empty bag.
		assertEquals(p, o.getProperties());
		assertEquals(1, o.getProperties().get("x"));
		assertTrue(((NExpandableObject) CollectionTest.newObject()).getProperties().isEmpty());
	}

	@Test
	public void typedReadOnlyCollections() {
		NModule.DefinedTypeCollection types = NType.getType("NPartsObject").getModule().getDefinedTypes();
		NType[] array = types.toArray(new NType[0]);
		assertEquals(types.size(), array.length);
		List<NType> iterated = new ArrayList<>();
		for (NType t : types) {
			iterated.add(t);
		}
		assertEquals(Arrays.asList(array), iterated);
		// indexOf gives positions that match the order of toArray.
		int index = types.indexOf(NType.getType("NPartsObject"));
		assertEquals(NType.getType("NPartsObject"), array[index]);
		assertTrue(types.contains(NType.getType("NPropertyBag")));
		assertEquals(array.length, types.toArray().length);
		// string and object views of a bag, failing fast when the bag changes under them
		NPropertyBag b = NPropertyBag.parse("k=v;l=w");
		assertArrayEquals(new String[] { "k", "l" }, b.keySet().toArray(new String[0]));
		assertArrayEquals(new Object[] { "v", "w" }, b.values().toArray());
		assertTrue(b.keySet().contains("l"));
		Iterator<String> keys = b.keySet().iterator();
		Iterator<Object> values = b.values().iterator();
		keys.next();
		// A put invalidates the open iterators of both the key view and the value view.
		b.put("m", 1);
		assertThrows(ConcurrentModificationException.class, keys::next);
		assertThrows(ConcurrentModificationException.class, values::next);
	}

	@Test
	public void pairStructures() {
		// zero-filled pairs dispose safely
		new NKeyValuePairData().dispose();
		// getObject on a zero-filled pair gives an entry with a null key and a null value.
		assertEquals(new SimpleEntry<Object, Object>(null, null), new NKeyValuePairData().getObject());
		new NNameValuePairData().dispose();
		new NNameStringPairData().dispose();
	}
}

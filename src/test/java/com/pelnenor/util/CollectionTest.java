/*
 * Exercises the three parts of the NPartsObject type: an ordered item list (NCollection), a keyed
 * dictionary (NDictionary), and an NArrayCollection that holds one array per item of the list.
 * Each test creates a fresh object through the type registry and reaches a part by its declared
 * name, so no state carries over between tests. The tests check the java.util List and Map
 * contracts, the change events captured by Recorder, fail-fast iterators and views, and index and
 * argument checks. They also check how the array collection follows additions to and removals from
 * the item list.
 */
package com.pelnenor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NObjectPart;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.reflect.NArrayCollectionInfo;
import com.pelnenor.lang.reflect.NCollectionInfo;
import com.pelnenor.lang.reflect.NDictionaryInfo;
import com.pelnenor.lang.reflect.NMethodInfo;
import com.pelnenor.lang.reflect.NObjectPartInfo;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.junit.Test;

/**
 * NCollection, NArrayCollection and NDictionary, reached as the parts of the stand-in's object
 * type NPartsObject.
 */
public class CollectionTest {

	/**
	 * Turns each event into "ACTION newIndex[newItems] oldIndex[oldItems]", so a whole sequence
	 * can be compared as one list; -1 marks the side that an action does not use.
	 */
	static final class Recorder implements NCollectionChangeListener {
		final List<String> events = new ArrayList<>();
		RuntimeException failure;

		@Override
		public void collectionChanged(NCollectionChangeEvent e) {
			events.add(e.getAction() + " " + e.getNewIndex() + e.getNewItems() + " " + e.getOldIndex() + e.getOldItems());
			// The event is recorded before failure is thrown, so a failing notification still
			// leaves a trace.
			if (failure != null) {
				throw failure;
			}
		}
	}

	/**
	 * Each call makes a new instance through the type registry, so its parts start empty.
	 */
	static NObject newObject() {
		return (NObject) NType.getType("NPartsObject").createInstance();
	}

	/**
	 * Looks up the declared part info by name on the object's own type and asks it for that
	 * object's part.
	 */
	static NObjectPart part(NObject object, String name) {
		return object.getNativeType().getDeclaredPart(name).getObjectPart(object);
	}

	@Test
	public void partsOfTheObjectType() {
		NObject object = (NObject) NType.getType("NPartsObject").getModule().createInstance("NPartsObject");
		assertTrue(object instanceof NExpandableObject);
		NObjectPartInfo[] parts = object.getNativeType().getDeclaredParts().toArray(new NObjectPartInfo[0]);
		assertEquals(3, parts.length);
		assertEquals(Arrays.asList(NCollectionInfo.class, NDictionaryInfo.class, NArrayCollectionInfo.class),
				Arrays.asList(parts[0].getClass(), parts[1].getClass(), parts[2].getClass()));
		NCollection items = (NCollection) parts[0].getObjectPart(object);
		assertTrue(parts[1].getObjectPart(object) instanceof NDictionary);
		assertTrue(parts[2].getObjectPart(object) instanceof NArrayCollection);
		assertEquals(parts[0], items.getObjectPartInfo());
		assertEquals(parts[2], ((NObjectPart) parts[2].getObjectPart(object)).getObjectPartInfo());
		items.add("kept");
		// A second lookup returns a part that sees the earlier add, so a part is bound to its
		// object, while a new object's part starts empty.
		assertEquals(Collections.singletonList("kept"), new ArrayList<>((NCollection) parts[0].getObjectPart(object)));
		assertTrue(((NCollection) parts[0].getObjectPart(newObject())).isEmpty());
		assertNull(object.getNativeType().getDeclaredPart("Missing"));
		// a part of another type's object, and a type that can not be created
		assertThrows(ClassCastException.class, () -> parts[0].getObjectPart(new NPropertyBag()));
		// NObjectPart can not be instantiated as a type and fails with IllegalStateException,
		// while an unknown type name fails as a bad argument.
		assertThrows(IllegalStateException.class, () -> NType.createInstance("NObjectPart"));
		assertThrows(IllegalArgumentException.class, () -> NModule.getLoadedModules()[0].createInstance("NoSuchType"));
	}

	@Test
	public void collectionIsAList() {
		NCollection c = (NCollection) part(newObject(), "Items");
		assertTrue(c.isEmpty());
		assertFalse(c.isReadOnly());
		assertTrue(c.add("a"));
		c.add(0, 1);
		assertTrue(c.addAll(Arrays.asList(2.5, null, "a")));
		assertEquals(Arrays.asList(1, "a", 2.5, null, "a"), new ArrayList<>(c));
		assertEquals("a", c.get(1));
		// set returns the value it replaced, here the Integer 1 stored by add(0, 1).
		assertEquals(1, c.set(0, 10L));
		assertEquals(1, c.indexOf("a"));
		assertEquals(4, c.lastIndexOf("a"));
		assertTrue(c.contains(2.5) && c.contains(null) && c.containsAll(Arrays.asList(10L, "a")));
		// Items of mixed boxed types match by equals, so 2.6 and "A" are not found.
		assertFalse(c.contains(2.6) || c.contains("A"));
		// From [10, a, 2.5, null, a], remove(2) takes the item at index 2 and returns it, then
		// remove("a") drops only the first equal item, leaving [10, null, a].
		assertEquals(2.5, c.remove(2));
		assertTrue(c.remove("a"));
		assertArrayEquals(new Object[] { 10L, null, "a" }, c.toArray());
		// Inserting x, y and z at index 1 and then clearing subList(1, 4) removes exactly those
		// three, a round trip through the sublist view.
		c.addAll(1, Arrays.asList("x", "y", "z"));
		c.subList(1, 4).clear();
		StringBuilder s = new StringBuilder();
		for (Object o : c) {
			s.append(o).append(';');
		}
		assertEquals("10;null;a;", s.toString());
		assertArrayEquals(new String[] { "10", null, "a" }, Arrays.stream(c.toArray(new Object[0])).map(o -> o == null ? null : o.toString()).toArray());
		// Capacity is read through the part's reflective getter: ensureCapacity(64) raises it to
		// 64, and trimToSize brings it down to the current size of 3.
		NMethodInfo getCapacity = ((NCollectionInfo) c.getObjectPartInfo()).getGetCapacityMethod();
		c.ensureCapacity(64);
		assertEquals(64, getCapacity.invoke(c, new Object[0]));
		c.trimToSize();
		assertEquals(3, getCapacity.invoke(c, new Object[0]));
		c.clear();
		// The array form of addAll returns the index of the first added item, here 0 on an empty
		// list; toItemArray then gives an int[], since every item is an Integer.
		assertEquals(0, c.addAll(new Object[] { 1, 2, 3 }));
		assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) c.toItemArray());
		// removeRange(0, 2) takes items 0 and 1 and leaves 3, so the end index is exclusive.
		c.removeRange(0, 2);
		assertEquals(Collections.singletonList(3), new ArrayList<>(c));
	}

	@Test
	public void collectionTellsListeners() {
		NCollection c = (NCollection) part(newObject(), "Items");
		Recorder r = new Recorder();
		c.addCollectionChangeListener(r);
		c.add("a");
		c.add(0, 1);
		c.addAll(Arrays.asList("b", "c"));
		c.set(1, "A");
		c.remove(0);
		c.removeRange(1, 3);
		c.clear();
		c.removeCollectionChangeListener(r);
		c.add("unheard");
		// addAll reports b and c as one event at index 2; set reports the new and old item at the
		// same index; removeRange(1, 3) reports its two items at 1; clear reports RESET with no
		// items.
		assertEquals(Arrays.asList("ADD 0[a] -1[]", "ADD 0[1] -1[]", "ADD 2[b, c] -1[]", "REPLACE 1[A] 1[a]",
				"REMOVE -1[] 0[1]", "REMOVE -1[] 1[b, c]", "RESET -1[] -1[]"), r.events);
		// A listener's exception comes back from the call that told it; the change is made.
		r.failure = new IllegalStateException("listener");
		c.addCollectionChangeListener(r);
		assertEquals("listener", assertThrows(IllegalStateException.class, () -> c.add("x")).getMessage());
		assertTrue(c.contains("x"));
	}

	@Test
	public void collectionRules() {
		NCollection c = (NCollection) part(newObject(), "Items");
		c.addAll(Arrays.asList("a", "b", "c", "d"));
		// iterators fail fast on a change made elsewhere, and stay valid through their own remove
		Iterator<Object> it = c.iterator();
		it.next();
		// Both array forms of addAll, at the end and at an index, count as changes for open
		// iterators.
		c.addAll(new Object[] { "e" });
		assertThrows(ConcurrentModificationException.class, it::next);
		it = c.iterator();
		it.next();
		c.addAll(c.size(), new Object[] { "x" });
		assertThrows(ConcurrentModificationException.class, it::next);
		c.remove("x");
		it = c.iterator();
		it.next();
		// The iterator's own remove drops "a" without invalidating it, so the next call returns
		// "b".
		it.remove();
		assertEquals("b", it.next());
		// a subList stays readable after a set through it or through its iterator
		List<Object> sub = c.subList(1, 3);
		sub.set(0, "C");
		assertEquals(Arrays.asList("C", "d"), sub);
		ListIterator<Object> li = sub.listIterator();
		li.next();
		li.set("c");
		assertEquals(2, sub.size());
		assertEquals("c", sub.get(0));
		// A change made to the list outside the sublist invalidates it, as with java.util list
		// views.
		c.add("f");
		assertThrows(ConcurrentModificationException.class, () -> sub.get(0));
		// index checks and "not found" answers
		assertThrows(IndexOutOfBoundsException.class, () -> c.get(c.size()));
		assertThrows(IndexOutOfBoundsException.class, () -> c.add(-1, "x"));
		assertThrows(IndexOutOfBoundsException.class, () -> c.set(9, "x"));
		// A reversed range is a bad argument, not an index error.
		assertThrows(IllegalArgumentException.class, () -> c.removeRange(2, 1));
		assertEquals(-1, c.indexOf("zz"));
		// removeEx answers -1 when no equal item is found.
		assertEquals(-1, c.removeEx("zz"));
		assertFalse(c.addAll(Collections.emptyList()));
		// An empty array gives -1, where the List form gives false.
		assertEquals(-1, c.addAll(new Object[0]));
	}

	@Test
	public void arrayCollectionHoldsAnArrayPerItem() {
		NObject object = newObject();
		NCollection items = (NCollection) part(object, "Items");
		NArrayCollection arrays = (NArrayCollection) part(object, "ItemArrays");
		// Each item added to the list gets an empty array in the array collection.
		items.add("first");
		items.add("second");
		assertEquals(2, arrays.size());
		// addElement appends to that item's array and returns the position it took; the
		// three-argument form inserts at position 0, shifting 1 and "two" up.
		assertEquals(0, arrays.addElement(0, 1));
		assertEquals(1, arrays.addElement(0, "two"));
		arrays.addElement(0, 0, null);
		arrays.addElement(1, 3.5);
		assertEquals(3, arrays.size(0));
		assertEquals(1, arrays.size(1));
		assertArrayEquals(new Object[] { null, 1, "two" }, arrays.get(0));
		assertEquals("two", arrays.getElement(0, 2));
		assertEquals(1, arrays.setElement(0, 1, 11));
		assertEquals(2, arrays.indexOfElement(0, "two"));
		assertEquals(-1, arrays.indexOfElement(0, 3.5));
		assertTrue(arrays.containsElement(1, 3.5));
		assertFalse(arrays.containsElement(0, "TWO"));
		// Removing position 2 returns "two", and after set(1, 11) the array is [null, 11].
		assertEquals("two", arrays.removeElement(0, 2));
		assertArrayEquals(new Object[] { null, 11 }, arrays.toElementArray(0));
		arrays.clearElement(0);
		assertEquals(0, arrays.size(0));
		// an item's array goes with it
		items.remove(0);
		assertEquals(1, arrays.size());
		assertArrayEquals(new Object[] { 3.5 }, arrays.get(0));
		assertThrows(IndexOutOfBoundsException.class, () -> arrays.size(1));
		assertThrows(IndexOutOfBoundsException.class, () -> arrays.getElement(0, 1));
		// Arrays can not be added directly; they follow the item list only.
		assertThrows(UnsupportedOperationException.class, () -> arrays.add(new Object[0]));
	}

	@Test
	public void dictionaryIsAMap() {
		NDictionary d = (NDictionary) part(newObject(), "Entries");
		// put returns the previous value or null; keys of different types are kept apart, and a
		// null value is allowed.
		assertNull(d.put("one", 1));
		assertNull(d.put(2, "two"));
		d.put(3.5, null);
		d.add(4L, 'c');
		assertEquals(1, d.put("one", "uno"));
		assertEquals(4, d.size());
		assertEquals("uno", d.get("one"));
		// The cast selects get(Object), a lookup by key, over get(int), a lookup by position.
		assertEquals("two", d.get((Object) 2));
		assertTrue(d.containsKey(3.5) && d.containsValue('c') && d.containsValue(null));
		// Keys match by equals, so the Long 2L does not find the Integer 2, and "ONE" does not
		// find "one".
		assertFalse(d.containsKey("ONE") || d.containsKey(2L) || d.containsValue("one"));
		assertEquals(Arrays.asList("one", 2, 3.5, 4L), new ArrayList<>(d.keySet()));
		assertEquals(Arrays.asList("uno", "two", null, 'c'), new ArrayList<>(d.values()));
		// get(int) returns the entry at that insertion position.
		assertEquals(new SimpleEntry<Object, Object>(2, "two"), d.get(1));
		assertEquals("[one=uno, 2=two, 3.5=null, 4=c]", d.entrySet().toString());
		assertEquals("two", d.remove((Object) 2));
		// remove(int) removes by position and returns the removed entry.
		assertEquals(new SimpleEntry<Object, Object>("one", "uno"), d.remove(0));
		assertEquals(Arrays.asList(3.5, 4L), new ArrayList<>(d.keySet()));
		// Adding an entry returns true for a new key, even with a null value.
		assertTrue(d.add(new SimpleEntry<Object, Object>("null", null)));
		assertTrue(d.containsKey("null"));
		Iterator<Map.Entry<Object, Object>> entries = d.entrySet().iterator();
		entries.next();
		entries.remove();
		assertEquals(2, d.toArray().length);
		d.clear();
		assertTrue(d.isEmpty() && d.keySet().isEmpty());
	}

	@Test
	public void dictionaryRulesAndListeners() {
		NDictionary d = (NDictionary) part(newObject(), "Entries");
		Recorder r = new Recorder();
		d.addCollectionChangeListener(r);
		d.put("a", 1);
		d.put("a", 2);
		d.remove("a");
		d.remove("missing");
		d.add("b", null);
		d.clear();
		// Replacing a value reports both entries at the same index, and removing a missing key
		// reports no event.
		assertEquals(Arrays.asList("ADD 0[a=1] -1[]", "REPLACE 0[a=2] 0[a=1]", "REMOVE -1[] 0[a=2]", "ADD 0[b=null] -1[]",
				"RESET -1[] -1[]"), r.events);
		d.removeCollectionChangeListener(r);
		d.add("k", 1);
		assertEquals(5, r.events.size());
		// add refuses a key that already exists, where put would replace it, and the stored value
		// stays 1.
		assertThrows(IllegalArgumentException.class, () -> d.add("k", 2));
		assertThrows(IllegalArgumentException.class, () -> d.add(new SimpleEntry<Object, Object>("k", null)));
		assertEquals(1, d.get("k"));
		// A null key is rejected even in a lookup, while a missing key reads as null.
		assertThrows(NullPointerException.class, () -> d.containsKey(null));
		assertNull(d.get("missing"));
		assertNull(d.remove("missing"));
		assertThrows(IndexOutOfBoundsException.class, () -> d.get(1));
		Iterator<Map.Entry<Object, Object>> it = d.entrySet().iterator();
		Iterator<Object> keys = d.keySet().iterator();
		d.put("l", 2);
		// Entry and key iterators both fail fast after a put of a new key.
		assertThrows(ConcurrentModificationException.class, it::next);
		assertThrows(ConcurrentModificationException.class, keys::next);
		assertNotEquals(d.get(0), d.get(1));
	}
}

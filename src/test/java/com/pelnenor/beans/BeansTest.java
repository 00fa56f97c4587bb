/*
 * Exercises the descriptor layer against live native objects. Type descriptors must list the
 * properties, methods and events of an NModule and an NPropertyBag. Method descriptors are invoked
 * with positional, textual and named arguments. Property descriptors read, write, reset and report
 * value changes, and event descriptors attach and detach listeners. Custom parameter descriptors
 * and parameter bags are checked for what they store and convert, and NObjectBeanInfo is checked
 * as a java.beans view. The helpers at the top find descriptors by name and rebuild expected
 * member lists by walking a type's base chain.
 */
package com.pelnenor.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NObjectBeanInfo;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.reflect.NMemberInfo;
import com.pelnenor.util.NCollection;
import com.pelnenor.util.NPropertyBag;
import com.pelnenor.util.event.NCollectionChangeListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BeansTest {

	/**
	 * Linear search by name; an absent name throws AssertionError, so the test fails naming what
	 * was missing.
	 */
	private static <D extends NDescriptor> D find(D[] descriptors, String name) {
		for (D d : descriptors) {
			if (d.getName().equals(name)) {
				return d;
			}
		}
		throw new AssertionError("no " + name);
	}

	private static List<String> names(NDescriptor[] descriptors) {
		List<String> names = new ArrayList<String>();
		for (NDescriptor d : descriptors) {
			names.add(d.getName());
		}
		return names;
	}

	/**
	 * Collects declared member names from the type, then from its base, up to the root, so own
	 * members come before inherited ones. Kind 0 gives properties, 1 gives methods and any other
	 * value gives events. The tests expect descriptor arrays in this same order.
	 */
	private static List<String> infoNames(NType type, int kind) {
		List<String> names = new ArrayList<String>();
		for (NType t = type; t != null; t = t.getBaseType()) {
			Collection<? extends NMemberInfo> infos = kind == 0 ? t.getDeclaredProperties() : kind == 1 ? t.getDeclaredMethods() : t.getDeclaredEvents();
			for (NMemberInfo info : infos) {
				names.add(info.getName());
			}
		}
		return names;
	}

	@SuppressWarnings("unchecked")
	private static Map.Entry<String, Object>[] entries(Object... nameValues) {
		// Integer division drops an unpaired trailing value: five arguments yield two entries.
		Map.Entry<String, Object>[] entries = new Map.Entry[nameValues.length / 2];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new AbstractMap.SimpleEntry<String, Object>((String) nameValues[2 * i], nameValues[2 * i + 1]);
		}
		return entries;
	}

	/**
	 * Counts stateChanged calls so that tests can check how many value-change notifications
	 * arrived.
	 */
	private static final class Counter implements ChangeListener {
		int count;

		@Override
		public void stateChanged(ChangeEvent e) {
			count++;
		}
	}

	@Test
	public void describesObjectsAndTypes() {
		NModule module = new NModule();
		NPropertyBag bag = new NPropertyBag();
		for (NObject obj : new NObject[] { module, bag }) {
			NType type = obj.getNativeType();
			// The descriptors taken from an instance and from its native type must both match the
			// member names gathered along the base chain.
			assertEquals(infoNames(type, 0), names(NTypeDescriptor.getProperties(obj)));
			assertEquals(infoNames(type, 0), names(NTypeDescriptor.getProperties(type)));
			assertEquals(infoNames(type, 1), names(NTypeDescriptor.getMethods(obj)));
			assertEquals(infoNames(type, 1), names(NTypeDescriptor.getMethods(type)));
			assertEquals(infoNames(type, 2), names(NTypeDescriptor.getEvents(obj)));
			assertEquals(infoNames(type, 2), names(NTypeDescriptor.getEvents(type)));
		}
		assertTrue(names(NTypeDescriptor.getMethods(module)).contains("GetType"));
		assertEquals("Options", NTypeDescriptor.getDefaultPropertyName(module));
		assertEquals("Count", NTypeDescriptor.getDefaultPropertyName(NPropertyBag.nativeTypeOf()));
		// NObject's type has no default property, so the name comes back null.
		assertNull(NTypeDescriptor.getDefaultPropertyName(NObject.nativeTypeOf()));

		NPropertyDescriptor major = find(NTypeDescriptor.getProperties(module), "VersionMajor");
		assertEquals(EnumSet.noneOf(NAttribute.class), major.getAttributes());
		assertEquals(NModule.nativeTypeOf(), major.getComponentType());
		NEventDescriptor changed = find(NTypeDescriptor.getEvents(module), "PropertyChanged");
		assertEquals(NObject.nativeTypeOf(), changed.getComponentType());
		assertEquals(NPropertyBag.nativeTypeOf(), find(NTypeDescriptor.getMethods(bag), "Contains").getComponentType());
		// The cast picks the NObject overload; a null object throws NullPointerException.
		assertThrows(NullPointerException.class, () -> NTypeDescriptor.getProperties((NObject) null));
	}

	@Test
	public void describesMethodParameters() {
		NMethodDescriptor getType = find(NTypeDescriptor.getMethods(NModule.nativeTypeOf()), "GetType");
		// GetType takes name and mustExist, and its return parameter carries the NType type.
		NMethodDescriptor.ParameterCollection parameters = getType.getParameters();
		assertEquals(2, parameters.size());
		assertEquals("name", parameters.get(0).getName());
		assertEquals(NTypes.nBooleanNativeTypeOf(), parameters.get(1).getParameterType());
		assertEquals(Arrays.asList("name", "mustExist"), names(parameters.toArray(new NParameterDescriptor[0])));
		assertEquals(NType.nativeTypeOf(), getType.getReturnParameter().getParameterType());

		NMethodDescriptor clear = find(NTypeDescriptor.getMethods(NPropertyBag.nativeTypeOf()), "Clear");
		assertEquals(0, clear.getParameters().size());
		// A method with no return value reports a null return parameter.
		assertNull(clear.getReturnParameter());
	}

	@Test
	public void invokesMethods() {
		NModule module = NModule.nativeTypeOf().getModule();
		NMethodDescriptor getType = find(NTypeDescriptor.getMethods(module), "GetType");
		// The same method is invoked three ways: with an Object array, with a comma-separated
		// argument string holding a quoted name, and with an NPropertyBag keyed by parameter name.
		// With mustExist false, an unknown type name yields null.
		assertEquals(NModule.nativeTypeOf(), getType.invoke(module, new Object[] { "NModule", true }));
		assertEquals(NPropertyBag.nativeTypeOf(), getType.invoke(module, "\"NPropertyBag\", true"));
		NPropertyBag args = new NPropertyBag();
		args.put("name", "NNoSuchType");
		args.put("mustExist", false);
		assertNull(getType.invoke(module, args));

		NPropertyBag bag = new NPropertyBag();
		bag.put("a", 1);
		NMethodDescriptor contains = find(NTypeDescriptor.getMethods(bag), "Contains");
		NMethodDescriptor remove = find(NTypeDescriptor.getMethods(bag), "Remove");
		assertEquals(true, contains.invoke(bag, new Object[] { "a" }));
		// Remove answers true while the key exists; Contains then reports false, and the Java map
		// agrees.
		assertEquals(true, remove.invoke(bag, "a"));
		assertEquals(false, contains.invoke(bag, "a"));
		assertFalse(bag.containsKey("a"));
		// The argument count and the object's type are checked against the described method.
		assertThrows(IllegalArgumentException.class, () -> contains.invoke(bag, new Object[0]));
		assertThrows(ClassCastException.class, () -> contains.invoke(module, new Object[] { "a" }));
	}

	@Test
	public void readsAndWritesProperties() {
		NModule module = new NModule();
		NPropertyDescriptor[] properties = NTypeDescriptor.getProperties(module);
		NPropertyDescriptor major = find(properties, "VersionMajor");
		// VersionMajor is an Int32 with format D, default 0 and range 0 to 65535, and it has no
		// standard values, unlike Options with UNICODE and NOUNICODE.
		assertEquals(NTypes.nInt32NativeTypeOf(), major.getPropertyType());
		assertEquals("D", major.getFormat());
		assertEquals(0, major.getDefaultValue());
		assertEquals(0, major.getMinValue());
		assertEquals(65535, major.getMaxValue());
		assertTrue(major.getStdValues().isEmpty());
		NPropertyDescriptor options = find(properties, "Options");
		assertEquals(Arrays.asList("UNICODE", "NOUNICODE"), keys(options.getStdValues()));

		major.setValue(module, 7);
		assertEquals(7, module.getVersionMajor());
		assertEquals(7, major.getValue(module));
		// The value is converted on read: the Int32 7 comes back as Long 7 when Long.class is
		// asked for.
		assertEquals(Long.valueOf(7), major.getValue(module, Long.class));
		assertTrue(major.canResetValue(module));
		// Resetting writes the default 0 back to the module.
		major.resetValue(module);
		assertEquals(0, module.getVersionMajor());

		NPropertyDescriptor name = find(properties, "Name");
		assertNull(name.getValue(module, String.class));
		name.setValue(module, String.class, "beans");
		assertEquals("beans", module.getName());
		assertEquals("beans", name.getValue(module, String.class));
		// Name cannot be reset, so resetValue throws UnsupportedOperationException instead of
		// clearing it.
		assertFalse(name.canResetValue(module));
		assertThrows(UnsupportedOperationException.class, () -> name.resetValue(module));
	}

	/**
	 * Keeps entry keys in iteration order so that standard values can be compared with an expected
	 * list.
	 */
	private static List<String> keys(Collection<Map.Entry<String, Object>> entries) {
		List<String> keys = new ArrayList<String>();
		for (Map.Entry<String, Object> e : entries) {
			keys.add(e.getKey());
		}
		return keys;
	}

	@Test
	public void tellsValueChangeListeners() {
		NModule module = new NModule();
		NModule other = new NModule();
		NPropertyDescriptor[] properties = NTypeDescriptor.getProperties(module);
		NPropertyDescriptor major = find(properties, "VersionMajor");
		NPropertyDescriptor minor = find(properties, "VersionMinor");
		Counter first = new Counter();
		Counter second = new Counter();
		major.addValueChangeListener(module, first);
		major.addValueChangeListener(module, second);
		major.setValue(module, 1);
		assertEquals(1, first.count);
		assertEquals(1, second.count);
		// Only the described property of the given component is heard.
		minor.setValue(module, 2);
		major.setValue(other, 3);
		module.setProperty("VersionMajor", 4);
		// Of the three changes, only setProperty on this module's VersionMajor is heard, taking
		// first from 1 to 2; resetValue then makes it 3.
		assertEquals(2, first.count);
		major.resetValue(module);
		assertEquals(3, first.count);

		major.removeValueChangeListener(module, first);
		major.setValue(module, 5);
		// After removal first stays at 3, while second, which heard every change of this property
		// (sets to 1, 4 and 5 plus the reset), reaches 4.
		assertEquals(3, first.count);
		assertEquals(4, second.count);
	}

	@Test
	public void addsAndRemovesEventListeners() {
		NModule module = new NModule();
		NEventDescriptor changed = find(NTypeDescriptor.getEvents(module), "PropertyChanged");
		assertEquals("NObjectPropertyChangedCallback", changed.getEventType().getName());
		List<String> names = new ArrayList<String>();
		// The listener records property names in the order the changes arrive.
		PropertyChangeListener listener = e -> names.add(e.getPropertyName());
		changed.addListener(module, listener);
		module.setProperty("Name", "one");
		find(NTypeDescriptor.getProperties(module), "VersionBuild").setValue(module, 9);
		// A change made through a property descriptor fires the same PropertyChanged event as
		// setProperty.
		assertEquals(Arrays.asList("Name", "VersionBuild"), names);
		changed.removeListener(module, listener);
		module.setProperty("Name", "two");
		// After removal the third change adds nothing, so two names remain.
		assertEquals(2, names.size());

		// An NPartsObject is created by type name and its Items part is read as an NCollection;
		// the object is disposed at the end of the test.
		NObject object = (NObject) NType.getType("NPartsObject").createInstance();
		NCollection items = (NCollection) object.getNativeType().getDeclaredPart("Items").getObjectPart(object);
		NEventDescriptor collectionChanged = find(NTypeDescriptor.getEvents(items), "CollectionChanged");
		assertEquals("NCollectionCollectionChangedCallback", collectionChanged.getEventType().getName());
		List<Object> added = new ArrayList<Object>();
		NCollectionChangeListener itemsListener = e -> added.addAll(e.getNewItems());
		collectionChanged.addListener(items, itemsListener);
		items.add("a");
		collectionChanged.removeListener(items, itemsListener);
		items.add("b");
		// Only a is seen, because b was added after the listener was removed.
		assertEquals(Arrays.asList("a"), added);
		object.dispose();
	}

	@Test
	public void customParameterDescriptorsKeepWhatTheyWereMadeWith() {
		NType int32 = NTypes.nInt32NativeTypeOf();
		// Every constructor argument comes back unchanged from its getter, and assertSame checks
		// that the parameter type is the same instance.
		NCustomParameterDescriptor count = new NCustomParameterDescriptor("count", int32, EnumSet.of(NAttribute.NULLABLE), "D", 3, 0, 10,
				entries("few", 2, "many", 9), "data");
		assertEquals("count", count.getName());
		assertSame(int32, count.getParameterType());
		assertEquals(EnumSet.of(NAttribute.NULLABLE), count.getAttributes());
		assertEquals("D", count.getFormat());
		assertEquals(3, count.getDefaultValue());
		assertEquals(0, count.getMinValue());
		assertEquals(10, count.getMaxValue());
		assertEquals(Arrays.asList("few", "many"), keys(count.getStdValues()));
		// Standard values keep their given order, so the second entry holds 9.
		assertEquals(9, count.getStdValues().toArray(new Map.Entry[0])[1].getValue());
		assertEquals("data", count.getData());

		// Null standard values and other missing parts give empty answers.
		NCustomParameterDescriptor bare = new NCustomParameterDescriptor("bare", int32, EnumSet.noneOf(NAttribute.class), null, null, null, null, null, null);
		assertTrue(bare.getStdValues().isEmpty());
		assertNull(bare.getFormat());
		assertNull(bare.getDefaultValue());
		assertNull(bare.getData());
		NCustomParameterDescriptor nullValue = new NCustomParameterDescriptor("s", NTypes.nStringNativeTypeOf(), EnumSet.noneOf(NAttribute.class), null, null,
				null, null, entries("none", null), null);
		// A null standard value is kept as a null entry value.
		assertNull(nullValue.getStdValues().iterator().next().getValue());
	}

	private static NParameterBag newBag() {
		// count defaults to 3 and label to x, and the bag takes these as its initial values.
		NCustomParameterDescriptor count = new NCustomParameterDescriptor("count", NTypes.nInt32NativeTypeOf(), EnumSet.noneOf(NAttribute.class), null, 3,
				null, null, null, null);
		NCustomParameterDescriptor label = new NCustomParameterDescriptor("label", NTypes.nStringNativeTypeOf(), EnumSet.noneOf(NAttribute.class), null,
				"x", null, null, null, null);
		return new NParameterBag(new NParameterDescriptor[] { count, label });
	}

	@Test
	public void parameterBagsHoldOneEntryPerDescriptor() {
		NParameterBag bag = newBag();
		assertEquals(2, bag.size());
		// Keys follow descriptor order, and values start at each descriptor's default.
		assertEquals(Arrays.asList("count", "label"), new ArrayList<String>(bag.keySet()));
		assertEquals(Arrays.asList(3, "x"), new ArrayList<Object>(bag.values()));
		// put returns the previous value, 3, and replaces it, which is why containsValue(3) fails
		// later.
		assertEquals(3, bag.put("count", 5));
		bag.set("label", "y");
		assertEquals(5, bag.get("count"));
		assertTrue(bag.containsKey("label"));
		assertFalse(bag.containsKey("other"));
		assertTrue(bag.containsValue("y"));
		assertFalse(bag.containsValue(3));
		// get with an int returns the entry at that position.
		assertEquals(new AbstractMap.SimpleEntry<String, Object>("label", "y"), bag.get(1));
		assertEquals(2, bag.entrySet().size());
		assertEquals("count", bag.toArray()[0].getKey());
		assertNull(bag.get("other"));
		// Keys are fixed by the descriptors: an unknown key cannot be put, and no key can be
		// removed.
		assertThrows(IllegalArgumentException.class, () -> bag.put("other", 1));
		assertThrows(UnsupportedOperationException.class, () -> bag.remove("count"));

		NPropertyBag values = new NPropertyBag();
		values.put("count", "8");
		bag.apply(values);
		// apply converts the string 8 to the Int32 8.
		assertEquals(8, bag.get("count"));
		values.put("other", 1);
		values.put("count", 9);
		// An unknown key makes apply throw, and count stays 8, so none of the values were applied.
		assertThrows(IllegalArgumentException.class, () -> bag.apply(values));
		assertEquals(8, bag.get("count"));
		Iterator<Object> it = bag.values().iterator();
		// With the second argument true, the same values apply without throwing and count becomes
		// 9; the earlier iterator fails fast because the bag changed.
		bag.apply(values, true);
		assertThrows(ConcurrentModificationException.class, it::next);
		assertEquals(9, bag.get("count"));
		// toPropertyBag copies the entries in descriptor order.
		NPropertyBag copy = bag.toPropertyBag();
		assertEquals(Arrays.asList("count", "label"), new ArrayList<String>(copy.keySet()));
		assertEquals("y", copy.get("label"));
	}

	@Test
	public void parameterBagsOfMethodParametersInvokeTheMethod() {
		NModule module = NModule.nativeTypeOf().getModule();
		NMethodDescriptor getType = find(NTypeDescriptor.getMethods(module), "GetType");
		// A bag built from GetType's parameters has one key per parameter, in order.
		NParameterBag bag = new NParameterBag(getType.getParameters().toArray(new NParameterDescriptor[0]));
		assertEquals(Arrays.asList("name", "mustExist"), new ArrayList<String>(bag.keySet()));
		bag.put("name", "NModule");
		bag.put("mustExist", "true");
		// The string true is converted to the Boolean parameter type on put.
		assertEquals(true, bag.get("mustExist"));
		assertEquals(NModule.nativeTypeOf(), getType.invoke(module, bag.toPropertyBag()));
		// Values are converted to the parameter type; what cannot be converted is refused.
		assertThrows(ClassCastException.class, () -> bag.put("mustExist", module));
		NParameterDescriptor count = new NCustomParameterDescriptor("n", NTypes.nInt32NativeTypeOf(), EnumSet.noneOf(NAttribute.class), null, null, null,
				null, null, null);
		// The same descriptor listed twice is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new NParameterBag(new NParameterDescriptor[] { count, count }));
	}

	@Test
	public void beanInfoViewsObjectProperties() throws Exception {
		NModule module = new NModule();
		module.setName("bean");
		NObjectBeanInfo info = new NObjectBeanInfo(module);
		// The bean's display name is the module's toString.
		assertEquals(module.toString(), info.getBeanDescriptor().getDisplayName());
		PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
		List<String> names = new ArrayList<String>();
		for (PropertyDescriptor d : descriptors) {
			names.add(d.getName());
		}
		List<String> sorted = new ArrayList<String>(infoNames(module.getNativeType(), 0));
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		// The java.beans descriptors come sorted case-insensitively, unlike the base-chain order
		// of NTypeDescriptor.
		assertEquals(sorted, names);

		NPropertyDescriptor name = find(NTypeDescriptor.getProperties(module), "Name");
		// Name maps to String.class and VersionMajor to int.class. Their read and write methods
		// are invoked with the descriptor itself as target, and they act on the module.
		NPropertyDescriptorPropertyDescriptor pd = (NPropertyDescriptorPropertyDescriptor) name.asPropertyDescriptor(module);
		assertEquals(String.class, pd.getPropertyType());
		assertNotNull(pd.getWriteMethod());
		assertEquals("bean", pd.getReadMethod().invoke(pd));
		pd.getWriteMethod().invoke(pd, "other");
		assertEquals("other", module.getName());
		PropertyDescriptor major = find(NTypeDescriptor.getProperties(module), "VersionMajor").asPropertyDescriptor(module);
		assertEquals(int.class, major.getPropertyType());
		major.getWriteMethod().invoke(major, 5);
		assertEquals(5, major.getReadMethod().invoke(major));

		// A property without write access is read-only in java.beans and through the core.
		NPropertyDescriptor fileName = find(NTypeDescriptor.getProperties(module), "FileName");
		assertTrue(fileName.getAttributes().contains(NAttribute.NO_WRITE));
		assertNull(fileName.asPropertyDescriptor(module).getWriteMethod());
		assertThrows(UnsupportedOperationException.class, () -> fileName.setValue(module, "x"));
	}
}

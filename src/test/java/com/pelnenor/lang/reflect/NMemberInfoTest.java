/*
 * Exercises reflection over native types: looking up a type's declared properties, methods,
 * constructors, events, fields, constants, enum constants and parts by name, reading their
 * metadata, and invoking them on live objects. Types come from a class's nativeTypeOf or by name
 * through NType.getType. A lookup by an unknown name gives null or an empty array instead of
 * throwing. Counts and positions are asserted exactly, so an added or reordered member of these
 * types makes the tests fail.
 */
package com.pelnenor.lang.reflect;

import static org.junit.Assert.*;

import com.pelnenor.io.NFileAccess;
import com.pelnenor.io.NFileShare;
import com.pelnenor.io.NMemoryStream;
import com.pelnenor.io.NSeekOrigin;
import com.pelnenor.io.NStream;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NObjectPart;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeCode;
import com.pelnenor.lang.NValue;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NMemberInfoTest {

	/**
	 * Collects member names in array order, for membership checks.
	 */
	private static List<String> names(NMemberInfo[] members) {
		List<String> names = new ArrayList<String>();
		for (NMemberInfo member : members) {
			names.add(member.getName());
		}
		return names;
	}

	@Test
	public void declaredMembersOfTypes() {
		NType moduleType = NModule.nativeTypeOf();
		NType.DeclaredPropertyCollection properties = moduleType.getDeclaredProperties();
		// NModule declares 15 properties, with Options first and Name second in array order.
		assertEquals(15, properties.size());
		assertEquals("Options", properties.toArray(new NPropertyInfo[0])[0].getName());
		assertTrue(names(properties.toArray(new NPropertyInfo[0])).contains("VersionRevision"));
		NPropertyInfo name = moduleType.getDeclaredProperty("Name");
		assertEquals(moduleType, name.getDeclaringType());
		assertEquals(name, properties.toArray(new NPropertyInfo[0])[1]);
		// An unknown name gives null, or an empty array from the plural getDeclaredMethods.
		assertNull(moduleType.getDeclaredProperty("Nothing"));
		assertEquals(2, moduleType.getDeclaredMethods().size());
		assertEquals(1, moduleType.getDeclaredMethods("GetType").length);
		assertEquals(0, moduleType.getDeclaredMethods("Nothing").length);
		assertNull(moduleType.getDeclaredMethod("Nothing"));
		assertEquals(1, moduleType.getDeclaredConstructors().size());
		// Constructors are reported as methods named .ctor.
		assertEquals(".ctor", moduleType.getDeclaredConstructors().toArray(new NMethodInfo[0])[0].getName());
		assertEquals(0, moduleType.getDeclaredEvents().size());
		assertEquals(0, moduleType.getDeclaredFields().size());
		// Properties are not fields: NModule declares none, so Name is not found as a field.
		assertNull(moduleType.getDeclaredField("Name"));
		NType objectType = NObject.nativeTypeOf();
		assertEquals("PropertyChanged", objectType.getDeclaredEvents().toArray(new NEventInfo[0])[0].getName());
		assertNotNull(objectType.getDeclaredEvent("PropertyChanged"));
		assertNull(objectType.getDeclaredEvent("Nothing"));
		NType streamType = NStream.nativeTypeOf();
		assertEquals(5, streamType.getDeclaredMethods().size());
		assertEquals(0, streamType.getDeclaredConstructors().size());
		// A read-only property carries the NO_WRITE attribute.
		assertTrue(streamType.getDeclaredProperty("CanSeek").getAttributes().contains(NAttribute.NO_WRITE));
		NType int32Type = NType.getType("NInt32");
		// Constants and enum constants are listed apart: NInt32 has two constants and no enum
		// constants, and NSeekOrigin has three enum constants.
		assertEquals(2, int32Type.getDeclaredConstants().size());
		assertNull(int32Type.getDeclaredConstant("Nothing"));
		assertEquals(0, int32Type.getDeclaredEnumConstants().size());
		NType seekOriginType = NType.getType("NSeekOrigin");
		assertEquals(3, seekOriginType.getDeclaredEnumConstants().size());
		assertNull(seekOriginType.getDeclaredEnumConstant("Nothing"));
	}

	@Test
	public void constantsAndEnumConstants() {
		// A constant's type is its declaring type, and its value comes boxed in the matching Java
		// width, so NInt8 MaxValue is the Byte 127.
		NConstantInfo max = NType.getType("NInt8").getDeclaredConstant("MaxValue");
		assertEquals(NType.getType("NInt8"), max.getConstantType());
		assertEquals((byte) 127, max.getValue());
		assertEquals(-2147483648, NType.getType("NInt32").getDeclaredConstant("MinValue").getValue());
		// NUInt16 MaxValue 65535 compares equal to an Integer, one size wider than its 16 bits.
		assertEquals(65535, NType.getType("NUInt16").getDeclaredConstant("MaxValue").getValue());
		assertEquals(NSeekOrigin.END, NType.getType("NSeekOrigin").getDeclaredEnumConstant("END").getValue());
		NType typeCodeType = NType.getType("NTypeCode");
		// The native enum lists each NTypeCode constant under its Java name, and each value is the
		// Java constant itself.
		assertEquals(NTypeCode.values().length, typeCodeType.getDeclaredEnumConstants().size());
		for (NEnumConstantInfo constant : typeCodeType.getDeclaredEnumConstants().toArray(new NEnumConstantInfo[0])) {
			assertEquals(constant.getName(), ((NTypeCode) constant.getValue()).name());
		}
		// For NFileShare and NFileAccess as well, each native constant's name maps through valueOf
		// to its value.
		for (NEnumConstantInfo constant : NType.getType("NFileShare").getDeclaredEnumConstants().toArray(new NEnumConstantInfo[0])) {
			assertEquals(NFileShare.valueOf(constant.getName()), constant.getValue());
		}
		for (NEnumConstantInfo constant : NType.getType("NFileAccess").getDeclaredEnumConstants().toArray(new NEnumConstantInfo[0])) {
			assertEquals(NFileAccess.valueOf(constant.getName()), constant.getValue());
		}
	}

	@Test
	public void propertyInfo() {
		NType moduleType = NModule.nativeTypeOf();
		// VersionMajor has format D, default 0 and range 0..65535, and its accessors are named
		// GetVersionMajor and SetVersionMajor.
		NPropertyInfo major = moduleType.getDeclaredProperty("VersionMajor");
		assertEquals(NType.getType("NInt32"), major.getPropertyType());
		assertEquals("D", major.getFormat());
		assertEquals(0, major.getDefaultValue());
		assertEquals(0, major.getMinValue());
		assertEquals(65535, major.getMaxValue());
		assertEquals(EnumSet.noneOf(NAttribute.class), major.getAttributes());
		assertEquals(0, major.getStdValues().size());
		assertEquals("GetVersionMajor", major.getGetMethod().getName());
		assertEquals("SetVersionMajor", major.getSetMethod().getName());
		NModule module = new NModule();
		// setValue and getValue go through the module's own accessors, so getVersionMajor sees the
		// 4; the typed overload boxes it as the requested class.
		major.setValue(module, 4);
		assertEquals(4, module.getVersionMajor());
		assertEquals(4, major.getValue(module));
		assertEquals(Integer.valueOf(4), major.getValue(module, Integer.class));
		// Because the property declares a default, resetting restores 0.
		assertTrue(major.canResetValue());
		major.resetValue(module);
		assertEquals(0, module.getVersionMajor());
		NPropertyInfo options = moduleType.getDeclaredProperty("Options");
		// Options defaults to an empty option set and lists its standard values as name/value
		// entries in order, UNICODE before NOUNICODE.
		assertEquals(EnumSet.noneOf(com.pelnenor.lang.NModuleOption.class), options.getDefaultValue());
		Map.Entry<String, Object>[] std = options.getStdValues().toArray(new Map.Entry[0]);
		assertEquals("UNICODE", std[0].getKey());
		assertEquals("NOUNICODE", std[1].getKey());
		// FileName has no setter and no default, so it cannot be reset, and on a new module both
		// getValue overloads return null.
		NPropertyInfo fileName = moduleType.getDeclaredProperty("FileName");
		assertNull(fileName.getSetMethod());
		assertNull(fileName.getDefaultValue());
		assertFalse(fileName.canResetValue());
		assertTrue(fileName.getAttributes().contains(NAttribute.NO_WRITE));
		assertNull(fileName.getValue(module));
		assertNull(fileName.getValue(module, String.class));
	}

	@Test
	public void methodAndParameterInfo() throws Exception {
		// Seek maps to the native function NStreamSeek, takes offset then origin and returns
		// NInt64 through an unnamed return parameter.
		NMethodInfo seek = NStream.nativeTypeOf().getDeclaredMethod("Seek");
		assertEquals("NStreamSeek", seek.getNativeName());
		NMethodInfo.ParameterCollection parameters = seek.getParameters();
		assertEquals(2, parameters.size());
		NParameterInfo origin = parameters.toArray(new NParameterInfo[0])[1];
		assertEquals("origin", origin.getName());
		assertEquals(NType.getType("NSeekOrigin"), origin.getParameterType());
		assertEquals(EnumSet.noneOf(NAttribute.class), origin.getAttributes());
		assertNull(origin.getFormat());
		assertNull(origin.getDefaultValue());
		assertNull(origin.getMinValue());
		assertNull(origin.getMaxValue());
		// An enum-typed parameter lists the enum's constants as standard values, with CURRENT
		// second.
		assertEquals(3, origin.getStdValues().size());
		assertEquals(NSeekOrigin.CURRENT, ((Map.Entry<?, ?>) origin.getStdValues().toArray()[1]).getValue());
		assertEquals("offset", parameters.toArray(new NParameterInfo[0])[0].getName());
		assertEquals(NType.getType("NInt64"), seek.getReturnParameter().getParameterType());
		assertNull(seek.getReturnParameter().getName());
		// On a 4-byte stream, seeking 1 from BEGIN returns 1 and seeking -1 from END returns 4 - 1
		// = 3. Arguments come either as an Object array or as comma-separated text.
		NMemoryStream stream = new NMemoryStream();
		stream.write(java.nio.ByteBuffer.wrap(new byte[] { 1, 2, 3, 4 }));
		assertEquals(1L, seek.invoke(stream, new Object[] { 1L, NSeekOrigin.BEGIN }));
		assertEquals(3L, seek.invoke(stream, "-1, END"));
		// ReadByte at position 3 reads the last byte, 4, and returns it as an int.
		assertEquals(4, NStream.nativeTypeOf().getDeclaredMethod("ReadByte").invoke(stream, new Object[0]));
		NMethodInfo flush = NStream.nativeTypeOf().getDeclaredMethod("Flush");
		// A void method has no return parameter and invoke returns null; an empty string passes no
		// arguments.
		assertNull(flush.getReturnParameter());
		assertNull(flush.invoke(stream, ""));
		// The methods of properties and constructors invoke what they stand for.
		NModule module = new NModule();
		// The setter's one parameter is named value, and a constructor is invoked with a null
		// target.
		NPropertyInfo title = NModule.nativeTypeOf().getDeclaredProperty("Title");
		assertNull(title.getSetMethod().invoke(module, new Object[] { "Titled" }));
		assertEquals("Titled", title.getGetMethod().invoke(module, new Object[0]));
		assertEquals("value", title.getSetMethod().getParameters().toArray(new NParameterInfo[0])[0].getName());
		Object created = NModule.nativeTypeOf().getDeclaredConstructors().toArray(new NMethodInfo[0])[0].invoke((NObject) null, new Object[0]);
		assertTrue(created instanceof NModule);
	}

	@Test
	public void eventInfo() {
		// The add and remove methods take a callback of the event type; this event has no
		// callback-style add or remove methods.
		NEventInfo event = NObject.nativeTypeOf().getDeclaredEvent("PropertyChanged");
		assertEquals(NType.getType("NObjectPropertyChangedCallback"), event.getEventType());
		assertEquals("AddPropertyChanged", event.getAddMethod().getName());
		assertEquals(event.getEventType(), event.getAddMethod().getParameters().toArray(new NParameterInfo[0])[0].getParameterType());
		assertEquals("RemovePropertyChanged", event.getRemoveMethod().getName());
		assertNull(event.getAddCallbackMethod());
		assertNull(event.getRemoveCallbackMethod());
		// Only the first setProperty is heard, since removeListener detaches the same listener
		// object that addListener attached.
		final List<String> heard = new ArrayList<String>();
		PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent e) {
				heard.add(e.getPropertyName());
			}
		};
		NModule module = new NModule();
		event.addListener(module, listener);
		module.setProperty("Company", "Pelnenor");
		event.removeListener(module, listener);
		module.setProperty("Company", "Other");
		assertEquals(java.util.Arrays.asList("Company"), heard);
	}

	@Test
	public void partInfos() {
		// NPartsObject is created through its type and exposes the parts Items, Entries and
		// ItemArrays.
		NType type = NType.getType("NPartsObject");
		NObject object = (NObject) type.createInstance();
		NCollectionInfo items = (NCollectionInfo) type.getDeclaredPart("Items");
		assertEquals("Items", items.getName());
		assertEquals("Items", items.getPropertyName());
		assertEquals(type, items.getDeclaringType());
		// Items holds NValue items with no attributes, format, minimum or standard values, and
		// declares 13 methods and no properties; optional methods such as AddRange are null.
		assertEquals(NValue.nativeTypeOf(), items.getItemType());
		assertEquals(EnumSet.noneOf(NAttribute.class), items.getItemAttributes());
		assertNull(items.getItemFormat());
		assertNull(items.getItemMinValue());
		assertEquals(0, items.getItemStdValues().size());
		assertEquals(13, items.getDeclaredMethods().size());
		assertNull(items.getDeclaredMethod("Nothing"));
		assertEquals(0, items.getDeclaredProperties().size());
		assertEquals("GetCount", items.getGetCountMethod().getName());
		assertEquals("Clear", items.getClearMethod().getName());
		assertNull(items.getAddRangeMethod());
		assertNull(items.getAddCollectionChangedMethod());
		// Part methods run on this object's NObjectPart: Add returns the new index, 0 then 1, and
		// Get with the text "1" returns the second item, 42.
		NObjectPart part = items.getObjectPart(object);
		assertEquals(0, items.getAddMethod().invoke(part, new Object[] { "first" }));
		assertEquals(1, items.getAddMethod().invoke(part, new Object[] { 42 }));
		assertEquals(2, items.getGetCountMethod().invoke(part, new Object[0]));
		assertEquals(42, items.getGetMethod().invoke(part, "1"));
		NDictionaryInfo entries = (NDictionaryInfo) type.getDeclaredPart("Entries");
		assertEquals(NValue.nativeTypeOf(), entries.getKeyType());
		assertEquals(NValue.nativeTypeOf(), entries.getValueType());
		assertEquals("Contains", entries.getContainsMethod().getName());
		assertNull(entries.getTryGetMethod());
		NArrayCollectionInfo arrays = (NArrayCollectionInfo) type.getDeclaredPart("ItemArrays");
		// ItemArrays is based on Items, and its Get takes two parameters.
		assertEquals(items, arrays.getBaseCollection());
		assertEquals(NValue.nativeTypeOf(), arrays.getItemType());
		assertEquals(2, arrays.getGetMethod().getParameters().size());
		assertNull(type.getDeclaredPart("Nothing"));
	}
}

/*
 * Tests access to native object members by name. Properties are read, set and reset through the
 * object or through its native type. Whole property sets are copied or captured into and applied
 * from a property bag. Methods are invoked with a positional array, a bag of named arguments, or a
 * comma-separated string, and PropertyChanged listeners are added by event name or directly. It
 * also checks name formatting, argument conversion, read-only and unknown members, and that
 * removing a listener affects only the object and listener it names.
 */
package com.pelnenor.lang;

import static org.junit.Assert.*;

import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NMemoryStream;
import com.pelnenor.io.NSeekOrigin;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.util.NPropertyBag;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

public class NObjectMembersTest {

	/**
	 * Records the property name of each event in arrival order, so tests can compare exact
	 * sequences.
	 */
	private static final class Recorder implements PropertyChangeListener {
		final List<String> heard = new ArrayList<String>();

		public void propertyChange(PropertyChangeEvent e) {
			heard.add(e.getPropertyName());
		}
	}

	/**
	 * Index 0 of the loaded modules; the tests rely on it answering GetType for NStream and
	 * NModule.
	 */
	private static NModule coreModule() {
		return NModule.getLoadedModules()[0];
	}

	/**
	 * Writes the requested number of zero bytes, leaving the position at the end: stream(6) reads
	 * Position 6.
	 */
	private static NMemoryStream stream(int length) throws Exception {
		NMemoryStream stream = new NMemoryStream();
		stream.write(ByteBuffer.wrap(new byte[length]));
		return stream;
	}

	@Test
	public void propertiesThroughAnObject() throws Exception {
		NModule module = new NModule();
		module.setProperty("Name", "Mod");
		// The property can be set with an explicit value class; the untyped getter returns the
		// stored value as it is.
		module.setProperty("VersionMinor", Integer.class, 9);
		module.setProperty("Options", EnumSet.of(NModuleOption.UNICODE));
		assertEquals("Mod", module.getName());
		assertEquals("Mod", module.getProperty("Name"));
		assertEquals(Integer.valueOf(9), module.getProperty("VersionMinor", Integer.class));
		// A null value reads as null with and without a class.
		assertNull(module.getProperty("Title", String.class));
		assertNull(module.getProperty("Title"));
		assertNull(NModule.nativeTypeOf().getPropertyValue(module, "Title", String.class));
		assertEquals(EnumSet.of(NModuleOption.UNICODE), module.getProperty("Options"));
		// Resetting returns VersionMinor to 0 and Options to the empty set.
		module.resetProperty("VersionMinor");
		module.resetProperty("Options");
		assertEquals(0, module.getVersionMinor());
		assertEquals(EnumSet.noneOf(NModuleOption.class), module.getOptions());
		NMemoryStream stream = stream(6);
		assertEquals(6L, stream.getProperty("Position"));
		// The int 2 is accepted for the long Position property; resetting moves the stream back to
		// 0.
		stream.setProperty("Position", 2);
		assertEquals(2L, stream.position());
		assertEquals(Boolean.TRUE, stream.getProperty("CanSeek"));
		stream.resetProperty("Position");
		assertEquals(0L, stream.position());
		NPropertyBag bag = new NPropertyBag();
		bag.set("a", 1);
		assertEquals(1, bag.getProperty("Count"));
		NBuffer buffer = new NBuffer(8);
		// Size is read as a NativeSize, and CopyTo returns null, since it gives no value.
		assertEquals(8L, buffer.getProperty("Size", NativeSize.class).longValue());
		NBuffer copy = new NBuffer(10);
		assertNull(buffer.invoke("CopyTo", new Object[] { copy, 2 }));
	}

	@Test
	public void copyCaptureAndApply() {
		NModule src = new NModule();
		src.setName("Source");
		src.setVersionBuild(12);
		NModule dst = new NModule();
		// copyProperties takes the source first, the type's copyPropertyValues below takes the
		// target first.
		NObject.copyProperties(src, dst);
		assertEquals("Source", dst.getName());
		assertEquals(12, dst.getVersionBuild());
		NPropertyBag bag = new NPropertyBag();
		src.captureProperties(bag);
		assertEquals("Source", bag.get("Name"));
		assertEquals(12, bag.get("VersionBuild"));
		// FileName is left out of the captured bag; it is one of the properties that refuse sets.
		assertFalse(bag.containsKey("FileName"));
		NModule other = new NModule();
		bag.applyTo(other);
		assertEquals("Source", other.getName());
		assertEquals("0.0.12.0", other.getVersion());
		NModule viaType = new NModule();
		NModule.nativeTypeOf().copyPropertyValues(viaType, src);
		assertEquals(12, viaType.getVersionBuild());
		NPropertyBag captured = new NPropertyBag();
		NModule.nativeTypeOf().capturePropertyValues(src, captured);
		// Capturing through the type gives as many entries as capturing through the object.
		assertEquals(bag.size(), captured.size());
	}

	@Test
	public void invokeWithArgumentsBagAndString() throws Exception {
		NModule core = coreModule();
		// The three call forms: a positional array, a bag keyed by parameter name in any order,
		// and a string holding a quoted name and a boolean literal.
		assertEquals(NStream.nativeTypeOf(), core.invoke("GetType", new Object[] { "NStream", true }));
		NPropertyBag args = new NPropertyBag();
		args.set("mustExist", false);
		args.set("name", "NNothing");
		assertNull(core.invoke("GetType", args));
		assertEquals(NModule.nativeTypeOf(), core.invoke("GetType", "\"NModule\", true"));
		NMemoryStream stream = stream(10);
		// Seek to 4 from BEGIN returns 4, then 3 from CURRENT gives 7, and WriteByte returns null
		// and moves the position to 8.
		assertEquals(4L, stream.invoke("Seek", new Object[] { 4, NSeekOrigin.BEGIN }));
		assertEquals(7L, stream.invoke("Seek", "3, CURRENT"));
		assertNull(stream.invoke("WriteByte", new Object[] { (byte) 5 }));
		assertEquals(8L, stream.position());
		NPropertyBag bag = new NPropertyBag();
		bag.set("key", 1);
		// A string holding one bare word is taken as the single argument.
		assertEquals(Boolean.TRUE, bag.invoke("Contains", "key"));
		assertEquals(Boolean.FALSE, bag.invoke("Contains", new Object[] { "other" }));
	}

	@Test
	public void listenersByEventName() {
		NModule module = new NModule();
		Recorder byName = new Recorder();
		Recorder direct = new Recorder();
		// Trace: "Title" reaches both listeners, "VersionMajor" only the direct one after byName
		// is removed, and "U" none, since both are gone by then.
		module.addListener("PropertyChanged", byName);
		module.addPropertyChangeListener(direct);
		module.setProperty("Title", "T");
		module.removeListener("PropertyChanged", byName);
		module.setProperty("VersionMajor", 1);
		module.removePropertyChangeListener(direct);
		module.setProperty("Title", "U");
		assertEquals(Arrays.asList("Title"), byName.heard);
		assertEquals(Arrays.asList("Title", "VersionMajor"), direct.heard);
		// Plain setters do not go through the core's property set.
		module.addPropertyChangeListener(direct);
		module.setTitle("V");
		assertEquals(2, direct.heard.size());
	}

	@Test
	public void actingThroughTheType() throws Exception {
		NType type = NModule.nativeTypeOf();
		// Instances can come from the type object or from the static factory by type name.
		NModule module = (NModule) type.createInstance();
		assertTrue(NType.createInstance("NModule", EnumSet.noneOf(NAttribute.class)) instanceof NModule);
		type.setPropertyValue(module, "Company", "C");
		type.setPropertyValue(module, "VersionRevision", Integer.class, 3);
		assertEquals("C", type.getPropertyValue(module, "Company"));
		assertEquals(Integer.valueOf(3), type.getPropertyValue(module, "VersionRevision", Integer.class));
		type.resetPropertyValue(module, "VersionRevision");
		assertEquals(0, module.getVersionRevision());
		assertEquals(NModule.nativeTypeOf(), type.invokeMethod(coreModule(), "GetType", new Object[] { "NModule", false }));
		// In string form, the unquoted NModule is read as the name and 0 converts to false.
		assertEquals(NModule.nativeTypeOf(), type.invokeMethod(coreModule(), "GetType", "NModule, 0"));
		NPropertyBag args = new NPropertyBag();
		args.set("lazy", true);
		assertNull(type.invokeMethod(module, "CheckInit", args));
		Recorder recorder = new Recorder();
		// A listener added through the base NObject type still hears a module's property change,
		// and removing it through that type stops it.
		NObject.nativeTypeOf().addEventListener(module, "PropertyChanged", recorder);
		module.setProperty("Id", "x");
		NObject.nativeTypeOf().removeEventListener(module, "PropertyChanged", recorder);
		module.setProperty("Id", "y");
		assertEquals(Arrays.asList("Id"), recorder.heard);
		// A type's members reach objects of derived types, not of others.
		assertEquals(0L, NStream.nativeTypeOf().getPropertyValue(new NMemoryStream(), "Length"));
		try {
			NStream.nativeTypeOf().getPropertyValue(module, "Length");
			fail();
		} catch (ClassCastException e) {
		}
	}

	@Test
	public void identifierToString() {
		// Case boundaries become spaces, and a run of capitals stays together ("IOTypes" gives "IO
		// Types"); the other formats give lowercase with underscores, uppercase, or title case
		// with digits split off, and "Q" is rejected.
		assertEquals("Version Major", NType.identifierToString("VersionMajor", null));
		assertEquals("IO Types", NType.identifierToString("IOTypes", ""));
		assertEquals("utf_16_le", NType.identifierToString("UTF_16_LE", "L_"));
		assertEquals("PROPERTY NAME", NType.identifierToString("propertyName", "U"));
		assertEquals("Get X 2", NType.identifierToString("getX2", "T"));
		try {
			NType.identifierToString("x", "Q");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void argumentsAreCheckedAndConverted() throws Exception {
		NMemoryStream stream = stream(4);
		// A short position and a double position with int 0 as the origin are both converted; 2.0
		// seeks to 2.
		assertEquals(1L, stream.invoke("Seek", new Object[] { (short) 1, NSeekOrigin.BEGIN }));
		assertEquals(2L, stream.invoke("Seek", new Object[] { 2.0, 0 }));
		try {
			// A wrong argument count, a value outside byte range, a null for a primitive, an
			// unknown enum name and a wrong object type each raise their own exception.
			stream.invoke("Seek", new Object[] { 1L });
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			stream.invoke("Seek", "1, BEGIN, 2");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			stream.invoke("WriteByte", new Object[] { 300 });
			fail();
		} catch (ArithmeticException e) {
		}
		try {
			stream.invoke("Seek", new Object[] { null, NSeekOrigin.BEGIN });
			fail();
		} catch (NullPointerException e) {
		}
		try {
			stream.invoke("Seek", "1, SIDEWAYS");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			stream.invoke("CopyTo", new Object[] { new NModule() });
			fail();
		} catch (ClassCastException e) {
		}
		NPropertyBag args = new NPropertyBag();
		args.set("name", "NModule");
		args.set("exists", true);
		// "exists" is not a parameter of GetType, so the bag is refused.
		try {
			coreModule().invoke("GetType", args);
			fail();
		} catch (IllegalArgumentException e) {
		}
		NModule module = new NModule();
		// The string "7" converts to the int 7; "seven" fails and leaves 7 unchanged.
		module.setProperty("VersionMajor", "7");
		assertEquals(7, module.getVersionMajor());
		try {
			module.setProperty("VersionMajor", "seven");
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertEquals(7, module.getVersionMajor());
	}

	@Test
	public void readOnlyPropertiesRefuseSets() throws Exception {
		// Refused sets and resets must fire no change events, so the recorder stays empty.
		NModule module = new NModule();
		Recorder recorder = new Recorder();
		module.addPropertyChangeListener(recorder);
		try {
			module.setProperty("FileName", "x");
			fail();
		} catch (UnsupportedOperationException e) {
		}
		try {
			stream(1).setProperty("CanRead", false);
			fail();
		} catch (UnsupportedOperationException e) {
		}
		try {
			module.resetProperty("Name");
			fail();
		} catch (UnsupportedOperationException e) {
		}
		assertTrue(recorder.heard.isEmpty());
	}

	@Test
	public void unknownMemberNames() {
		// Unknown property, method and event names all give IllegalArgumentException, whether used
		// through the object or through the type.
		NModule module = new NModule();
		try {
			module.getProperty("Nothing");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			module.setProperty("Nothing", 1);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			module.invoke("Nothing", new Object[0]);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			module.addListener("Nothing", new Recorder());
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			NModule.nativeTypeOf().getPropertyValue(module, "Nothing");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void removalMatchesTheListener() throws Exception {
		NModule module = new NModule();
		NMemoryStream other = stream(4);
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		module.addPropertyChangeListener(first);
		module.addListener("PropertyChanged", second);
		other.addPropertyChangeListener(first);
		// Removing a new Recorder removes nothing, and removing first from module leaves it on the
		// stream, so first hears only "Position" while second hears only "Name".
		module.removePropertyChangeListener(new Recorder());
		module.removePropertyChangeListener(first);
		module.setProperty("Name", "m");
		other.setProperty("Position", 1);
		assertEquals(Arrays.asList("Position"), first.heard);
		assertEquals(Arrays.asList("Name"), second.heard);
		// After both removals the next two sets reach no one, and each recorder keeps one entry.
		module.removeListener("PropertyChanged", second);
		other.removePropertyChangeListener(first);
		module.setProperty("Name", "m2");
		other.setProperty("Position", 2);
		assertEquals(1, first.heard.size());
		assertEquals(1, second.heard.size());
	}
}

/*
 * Tests NModule both as a plain object built in Java and as the module loaded from the core native
 * library. For the built module it checks its setters, getters and version string. For the loaded
 * module it checks its file name, its place in the loaded-modules list, its type registry and
 * creating instances by type name. It also checks the error raised for a missing library file.
 */
package com.pelnenor.lang;

import static org.junit.Assert.*;

import com.sun.jna.NativeLibrary;

import java.util.EnumSet;

import org.junit.Test;

public class NModuleTest {

	/**
	 * Resolves the file of the library named by NCore.NATIVE_LIBRARY through JNA and loads it by
	 * absolute path; the file-name test expects that same path back.
	 */
	private static NModule coreModule() {
		return NModule.loadFromFile(NativeLibrary.getInstance(NCore.NATIVE_LIBRARY).getFile().getAbsolutePath());
	}

	@Test
	public void gettersGiveWhatSettersSet() {
		// A module built in Java has no file, so getFileName stays null.
		NModule module = new NModule();
		module.setOptions(EnumSet.of(NModuleOption.NOUNICODE));
		module.setName("Sample");
		module.setTitle("Sample module");
		module.setProduct("Samples");
		module.setCompany("Pelnenor");
		module.setCopyright("(C) 2026");
		module.setId("sample");
		module.setNativeId("libsample");
		module.setVersionMajor(2);
		module.setVersionMinor(5);
		module.setVersionBuild(17);
		module.setVersionRevision(3);
		assertEquals(EnumSet.of(NModuleOption.NOUNICODE), module.getOptions());
		assertEquals("Sample", module.getName());
		assertEquals("Sample module", module.getTitle());
		assertEquals("Samples", module.getProduct());
		assertEquals("Pelnenor", module.getCompany());
		assertEquals("(C) 2026", module.getCopyright());
		assertEquals("sample", module.getId());
		assertEquals("libsample", module.getNativeId());
		assertEquals("2.5.17.3", module.getVersion());
		module.setName(null);
		assertNull(module.getName());
		assertNull(module.getFileName());
		// checkInit(false) must not throw on a module that was never loaded.
		module.checkInit(false);
		module.dispose();
	}

	@Test
	public void loadingTheLibraryGivesTheCoreModule() {
		NModule module = coreModule();
		assertEquals("NCore", module.getName());
		assertEquals(NativeLibrary.getInstance(NCore.NATIVE_LIBRARY).getFile().getAbsolutePath(), module.getFileName());
		// A module loaded from file appears in the loaded-modules list, has no dependences, and
		// passes checkInit(true).
		assertTrue(java.util.Arrays.asList(NModule.getLoadedModules()).contains(module));
		assertEquals(0, module.getDependences().length);
		module.checkInit(true);
		assertNull(module.getActivated());
		assertNull(new NModule().getActivated());
	}

	@Test
	public void loadingAMissingFileThrows() {
		// The error message must contain "FileName: " followed by the path; passing the message as
		// the assert text shows it when the check fails.
		NUnsatisfiedLinkError e = assertThrows(NUnsatisfiedLinkError.class, () -> NModule.loadFromFile("/nonexistent/libMissing.so"));
		assertTrue(e.getMessage(), e.getMessage().contains("FileName: /nonexistent/libMissing.so"));
	}

	@Test
	public void typesOfTheCoreModule() {
		NModule module = coreModule();
		NModule.DefinedTypeCollection types = module.getDefinedTypes();
		// The defined types collection is read-only, so clear must throw
		// UnsupportedOperationException.
		assertTrue(types.size() > 50);
		assertTrue(types.contains(NModule.nativeTypeOf()));
		assertTrue(types.contains(NValue.nativeTypeOf()));
		try {
			types.clear();
			fail();
		} catch (UnsupportedOperationException e) {
		}
		NType type = module.getType("NModule");
		assertEquals(NModule.nativeTypeOf(), type);
		assertEquals(module, type.getModule());
		// getType with no flag returns null for an unknown name, like false; with true it throws
		// IllegalArgumentException.
		assertNull(module.getType("NNoSuchType"));
		assertNull(module.getType("NNoSuchType", false));
		try {
			module.getType("NNoSuchType", true);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// A module that is not the core module defines no types.
		NModule other = new NModule();
		assertEquals(0, other.getDefinedTypes().size());
		assertNull(other.getType("NModule"));
	}

	@Test
	public void createInstanceByName() {
		NModule module = coreModule();
		// createInstance by name returns a new object that is not equal to the module it was
		// called on.
		Object created = module.createInstance("NModule");
		assertTrue(created instanceof NModule);
		assertNotEquals(module, created);
		assertTrue(module.createInstance("NPartsObject", EnumSet.noneOf(NAttribute.class)) instanceof NObject);
		try {
			// The test expects IllegalStateException when an NStream is created by name.
			module.createInstance("NStream");
			fail();
		} catch (IllegalStateException e) {
		}
	}
}

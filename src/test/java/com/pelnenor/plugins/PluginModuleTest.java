/*
 * Checks that a plugin written in Java as a subclass of NPluginModuleImpl registers one module
 * whose properties come from its getters, and that invoking Plug and Unplug on that module by name
 * drives plugNative and unplugNative. TestPlugin records what each plug call receives, so the
 * tests can compare it with the invoke arguments and with the module's answers. The tests cover
 * the version handshake, where the host's range and the plugin's range must overlap and the
 * highest common version is passed on. They also cover a race on first registration and an
 * exception thrown by the plugin during plug.
 */
package com.pelnenor.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NTypes;
import com.pelnenor.plugins.impl.NPluginModuleImpl;
import com.pelnenor.plugins.beans.NPluginPropertyDescriptor;
import com.pelnenor.util.NVersion;
import com.pelnenor.util.NVersionRange;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PluginModuleTest {

	/**
	 * Eight bytes of native memory give the host-interface argument a real address, and the static
	 * field keeps that memory allocated for as long as HOST points into it.
	 */
	private static final Memory HOST_MEMORY = new Memory(8);
	/**
	 * A plain Pointer to the same address, so equality checks against what plugNative received
	 * compare addresses.
	 */
	private static final Pointer HOST = new Pointer(Pointer.nativeValue(HOST_MEMORY));

	/** A minimal plugin written in Java; it records what the host hands it. */
	static class TestPlugin extends NPluginModuleImpl {
		/**
		 * Four bytes holding one packed interface-version range, returned by getInterfaceVersions
		 * as the versions this plugin accepts.
		 */
		private final Memory versions = new Memory(4);
		private final String name;
		String directory;
		short version;
		Pointer hostInterface, plugin;
		/**
		 * Counts unplugNative calls, so a test can check that Unplug reached the plugin exactly
		 * once.
		 */
		int unplugs;
		/**
		 * When non-null, plugNative throws it before recording anything, so a failed plug leaves
		 * the earlier recorded values unchanged.
		 */
		RuntimeException failure;
		/**
		 * Returned as is by getProperties; it is null until a test sets it.
		 */
		NPluginPropertyDescriptor[] properties;

		TestPlugin(String name, NVersion from, NVersion to) {
			this.name = name;
			// NVersionRange packs both ends into one int; for 1.0 to 2.0 that is 0x01000200, under
			// the byte layout that NVersionTest checks.
			versions.setInt(0, new NVersionRange(from, to).getValue());
		}

		/**
		 * Exposes the protected getModule, so tests and the racing thread can trigger the
		 * registration and read its result.
		 */
		NModule module() {
			return getModule();
		}

		@Override
		protected void plugNative(String directory, short interfaceVersion, Pointer pHostInt, Pointer hPlugin) {
			if (failure != null) {
				throw failure;
			}
			this.directory = directory;
			this.version = interfaceVersion;
			this.hostInterface = pHostInt;
			this.plugin = hPlugin;
		}

		@Override
		protected void unplugNative() {
			unplugs++;
		}

		@Override
		protected NPluginPropertyDescriptor[] getProperties() {
			return properties;
		}

		@Override
		protected int getPriority() {
			return 7;
		}

		@Override
		protected String getPluginName() {
			return name;
		}

		@Override
		protected String getInterfaceType() {
			return "Scanner";
		}

		@Override
		protected Pointer getInterfaceVersions() {
			return versions;
		}

		@Override
		protected String getModuleName() {
			return name + "Module";
		}

		@Override
		protected String getModuleCopyrightYears() {
			return "2026";
		}

		@Override
		protected String getComponentName() {
			return name + " component";
		}

		@Override
		protected String getComponentCompany() {
			return "Acme";
		}

		@Override
		protected int getComponentVersionMajor() {
			return 3;
		}

		@Override
		protected int getComponentVersionMinor() {
			return 1;
		}

		@Override
		protected int getModuleVersionBuild() {
			return 0;
		}

		@Override
		protected int getModuleVersionRevision() {
			return 0;
		}
	}

	/**
	 * Packs a host range into the int form that Plug takes as its second argument.
	 */
	private static int range(int fromMajor, int fromMinor, int toMajor, int toMinor) {
		return new NVersionRange(new NVersion(fromMajor, fromMinor), new NVersion(toMajor, toMinor)).getValue();
	}

	/**
	 * Searches every loaded module by name and returns null when none matches, so a test can see
	 * the registration globally and not only through getModule.
	 */
	private static NModule loaded(String name) {
		for (NModule module : NModule.getLoadedModules()) {
			if (name.equals(module.getName())) {
				return module;
			}
		}
		return null;
	}

	@Test
	public void registersPlugsListsPropertiesAndUnplugs() {
		TestPlugin impl = new TestPlugin("Reader", new NVersion(1, 0), new NVersion(2, 0));
		assertTrue(impl.module() instanceof NPluginModule);
		NModule module = loaded("ReaderModule");
		assertTrue(module instanceof NPluginModule);
		assertEquals("Reader component", module.getProduct());
		assertEquals(3, module.getVersionMajor());
		assertEquals("Reader", module.getProperty("PluginName"));
		assertEquals("Scanner", module.getProperty("InterfaceType"));
		assertEquals(7, module.getProperty("Priority"));

		// The host offers 1.5 to 3.0 and the plugin 1.0 to 2.0; they overlap in 1.5 to 2.0, and
		// the highest common version, 2.0, is what plugNative receives.
		NPlugin plugin = (NPlugin) module.invoke("Plug", new Object[] {"/opt/plugins/reader", range(1, 5, 3, 0), HOST});
		assertEquals("/opt/plugins/reader", impl.directory);
		assertEquals(new NVersion(2, 0).getValue(), impl.version);
		assertEquals(HOST, impl.hostInterface);
		// The handle given to the plugin is the native pointer of the NPlugin returned to the
		// host.
		assertEquals(plugin.getHandle().getPointer(), impl.plugin);
		assertEquals(plugin, module.getProperty("Plugin"));
		assertEquals(true, plugin.getProperty("IsPlugged"));

		// A null array from getProperties comes back from invoke as a null result, not as an empty
		// array.
		assertNull(module.invoke("GetProperties", new Object[0]));
		impl.properties = new NPluginPropertyDescriptor[] {
			new NPluginPropertyDescriptor("Resolution", NTypes.nInt32NativeTypeOf(), EnumSet.noneOf(NAttribute.class), null, 500, 100, 1000, null, "dpi"),
			new NPluginPropertyDescriptor("Mode", NTypes.nStringNativeTypeOf(), EnumSet.of(NAttribute.NO_WRITE), null, "fast", null, null, null, null)};
		Object[] properties = (Object[]) module.invoke("GetProperties", new Object[0]);
		assertEquals(2, properties.length);
		NPluginPropertyDescriptor resolution = (NPluginPropertyDescriptor) properties[0];
		assertEquals("Resolution", resolution.getName());
		assertEquals(500, resolution.getDefaultValue());
		assertEquals("dpi", resolution.getData());
		assertEquals("Mode", ((NPluginPropertyDescriptor) properties[1]).getName());
		assertEquals(EnumSet.of(NAttribute.NO_WRITE), ((NPluginPropertyDescriptor) properties[1]).getAttributes());

		// After Unplug the module drops its Plugin property, and the NPlugin returned earlier
		// reports IsPlugged as false.
		module.invoke("Unplug", new Object[0]);
		assertEquals(1, impl.unplugs);
		assertNull(module.getProperty("Plugin"));
		assertEquals(false, plugin.getProperty("IsPlugged"));
	}

	@Test
	public void checksInterfaceVersions() {
		TestPlugin impl = new TestPlugin("Versions", new NVersion(1, 2), new NVersion(1, 4));
		NModule module = impl.module();
		// The plugin accepts 1.2 to 1.4: host 1.5 to 2.0 lies wholly above it and 1.0 to 1.1
		// wholly below, so both are refused as unsupported, while 2.0 to 1.0 has its ends reversed
		// and is rejected as a bad argument.
		assertThrows(UnsupportedOperationException.class, () -> module.invoke("Plug", new Object[] {null, range(1, 5, 2, 0), HOST}));
		assertThrows(UnsupportedOperationException.class, () -> module.invoke("Plug", new Object[] {null, range(1, 0, 1, 1), HOST}));
		assertThrows(IllegalArgumentException.class, () -> module.invoke("Plug", new Object[] {null, range(2, 0, 1, 0), HOST}));
		// 1.0 to 1.3 overlaps the plugin's range in 1.2 to 1.3, so 1.3 is chosen, and a null
		// directory passes through as null.
		NPlugin plugin = (NPlugin) module.invoke("Plug", new Object[] {null, range(1, 0, 1, 3), HOST});
		assertEquals(new NVersion(1, 3).getValue(), impl.version);
		assertNull(impl.directory);
		assertNull(plugin.getProperty("Directory"));
		module.invoke("Unplug", new Object[0]);
	}

	@Test
	public void registersOnceWhenTwoThreadsAsk() throws InterruptedException {
		CountDownLatch both = new CountDownLatch(2);
		AtomicInteger creates = new AtomicInteger();
		// Each call to create counts itself and then waits up to 300 ms for a second caller; if
		// registration is serialised, the second thread never enters, the wait times out and
		// creates stays at one.
		TestPlugin impl = new TestPlugin("Racing", new NVersion(1, 0), new NVersion(1, 0)) {
			@Override
			protected NModule create() {
				creates.incrementAndGet();
				both.countDown();
				try {
					both.await(300, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return super.create();
			}
		};
		Thread other = new Thread(impl::module);
		other.start();
		impl.module();
		other.join();
		assertEquals(1, creates.get());
		// Only one module of this name reaches the global list.
		assertEquals(1, Arrays.stream(NModule.getLoadedModules()).filter(m -> "RacingModule".equals(m.getName())).count());
	}

	@Test
	public void exceptionInPlugReachesTheHost() {
		TestPlugin impl = new TestPlugin("Failing", new NVersion(1, 0), new NVersion(1, 0));
		NModule module = impl.module();
		// The failure is set after registration, so only the plug call throws.
		impl.failure = new IllegalStateException("no device");
		RuntimeException e = assertThrows(RuntimeException.class, () -> module.invoke("Plug", new Object[] {"dir", range(1, 0, 1, 0), HOST}));
		// The caller of invoke gets the very exception object the plugin threw, not a wrapper, and
		// no Plugin property is left behind.
		assertSame(impl.failure, e);
		assertNull(module.getProperty("Plugin"));
		impl.failure = null;
		// With the failure cleared, a second plug on the same module succeeds.
		module.invoke("Plug", new Object[] {"dir", range(1, 0, 1, 0), HOST});
		assertEquals("dir", impl.directory);
	}

}

/*
 * Checks the OS and processor queries against what the running Linux machine reports in
 * /proc/cpuinfo. The cpuinfo helper reads the first processor's block into a map, and number
 * parses decimal or 0x-prefixed hex fields. processorFromTheMachine takes the x86-64 branch when a
 * vendor_id key exists and otherwise treats the machine as arm64. It then compares vendor, family,
 * model, stepping and model name field by field.
 */
package com.pelnenor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class NProcessorInfoTest {

	/** The first processor's "key : value" lines of /proc/cpuinfo. */
	private static Map<String, String> cpuinfo() throws IOException {
		// Blank lines separate processors: leading blank lines are skipped, and the first blank
		// line after any key ends the read, so only one block is returned.
		Map<String, String> values = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
			if (line.trim().isEmpty()) {
				if (!values.isEmpty()) break;
				continue;
			}
			int colon = line.indexOf(':');
			// Lines with no colon, or with the colon first, are ignored, and keys and values are
			// trimmed.
			if (colon > 0) values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		return values;
	}

	private static int number(String text) {
		// A value is read as hex only with a lowercase 0x prefix, so "0x1f" gives 31 and "31" also
		// gives 31.
		return text.startsWith("0x") ? Integer.parseInt(text.substring(2), 16) : Integer.parseInt(text);
	}

	@Test
	public void osFamily() {
		assertEquals(NOSFamily.LINUX, NOSFamily.getCurrent());
		// getSet expands the current family's value back into a set holding LINUX alone.
		assertEquals(EnumSet.of(NOSFamily.LINUX), NOSFamily.getSet(NOSFamily.getCurrent().getValue()));
	}

	@Test
	public void processorFromTheMachine() throws IOException {
		Map<String, String> info = cpuinfo();
		NProcessorInfo.ModelInfo model = NProcessorInfo.getModelInfo();
		String vendorName = NProcessorInfo.getVendorName();
		if (info.containsKey("vendor_id")) {
			// x86-64: the CPUID vendor string names the vendor.
			assertEquals(info.get("vendor_id"), vendorName);
			if (vendorName.equals("GenuineIntel")) assertEquals(NProcessorVendor.INTEL, NProcessorInfo.getVendor());
			if (vendorName.equals("AuthenticAMD")) assertEquals(NProcessorVendor.AMD, NProcessorInfo.getVendor());
			assertEquals(number(info.get("cpu family")), model.getFamily());
			assertEquals(number(info.get("model")), model.getModel());
			assertEquals(number(info.get("stepping")), model.getStepping());
			assertEquals(info.get("model name"), NProcessorInfo.getModelName());
		} else {
			// arm64: the implementer code names the vendor; the enum lists no arm64 vendor but Intel.
			int implementer = number(info.get("CPU implementer"));
			assertEquals(implementer == 0x69 ? NProcessorVendor.INTEL : NProcessorVendor.UNKNOWN, NProcessorInfo.getVendor());
			if (implementer == 0x41) assertEquals("ARM", vendorName);
			assertFalse(vendorName.isEmpty());
			assertEquals(number(info.get("CPU architecture")), model.getFamily());
			assertEquals(number(info.get("CPU part")), model.getModel());
			// Stepping combines the two fields as variant times 16 plus revision, so variant 1
			// with revision 2 gives 18.
			assertEquals(number(info.get("CPU variant")) * 16 + number(info.get("CPU revision")), model.getStepping());
			String name = NProcessorInfo.getModelName();
			// Without a model name line, the test pins one part number to its expected name and
			// asks only that any other name be non-empty.
			if (info.containsKey("model name")) assertEquals(info.get("model name"), name);
			else if (number(info.get("CPU part")) == 0xd0c) assertEquals("Neoverse-N1", name);
			else assertFalse(name.isEmpty());
		}
		assertTrue(model.getFamily() > 0);
	}
}

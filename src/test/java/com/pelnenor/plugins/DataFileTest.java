/*
 * Tests the data file manager: it loads files in a small binary format written by the test, lists
 * their records, saves copies through NDataFileBuilder, scans directories and refuses missing or
 * malformed input. The manager is one shared instance, so every test clears it both before and
 * after running.
 */
package com.pelnenor.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnenor.lang.PelnenorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final NDataFileManager manager = NDataFileManager.getInstance();

	/** Writes a data file in the stand-in's layout (stubs/ncore/plugins_data.c): id, version, data size of each record. */
	private static File write(File file, Object... records) throws IOException {
		// All fields are little-endian. An 8-byte ASCII header and the record count come first,
		// then for each id/version/size triple a 16-bit id length, the UTF-8 id, a 16-bit version,
		// a 32-bit size and that many zero bytes. The 4096-byte buffer caps the total.
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		b.put("NDATAF01".getBytes(StandardCharsets.US_ASCII)).putInt(records.length / 3);
		for (int i = 0; i < records.length; i += 3) {
			byte[] id = ((String) records[i]).getBytes(StandardCharsets.UTF_8);
			b.putShort((short) id.length).put(id).putShort((short) (int) (Integer) records[i + 1]).putInt((Integer) records[i + 2]);
			b.put(new byte[(Integer) records[i + 2]]);
		}
		// Parent directories are created so nested paths such as sub/deeper work, and only the
		// filled part of the buffer is written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array(), 0, b.position());
		}
		return file;
	}

	private static String[] describe(NDataFile file) {
		String[] values = new String[file.getRecords().size()];
		int i = 0;
		for (NDataRecord record : file.getRecords()) {
			assertTrue(record.getLoadTime() >= 0);
			// Each record becomes "id major.minor size", so version 0x0102 reads as 1.2 with the
			// high byte as major.
			values[i++] = record.getId() + " " + record.getVersion().getMajor() + "." + record.getVersion().getMinor() + " " + record.getDataSize();
		}
		return values;
	}

	@Before
	@After
	public void clear() {
		manager.clear();
	}

	@Test
	public void loadsListsBuildsAndReloadsFiles() throws IOException {
		File first = write(folder.newFile("first.ndf"), "faces", 0x0102, 40, "eyes", 0x0300, 0, "hands", 0x0001, 1000);
		manager.addFile(first.getPath());
		// Files are listed in the order they were added.
		NDataFile[] files = manager.getAllFiles();
		assertEquals(1, files.length);
		assertEquals(first.getPath(), files[0].getFileName());
		String[] expected = {"faces 1.2 40", "eyes 3.0 0", "hands 0.1 1000"};
		assertArrayEquals(expected, describe(files[0]));

		NDataFileBuilder builder = new NDataFileBuilder();
		for (NDataRecord record : files[0].getRecords()) {
			builder.appendRecord(record);
		}
		String saved = new File(folder.getRoot(), "saved.ndf").getPath();
		builder.saveToFile(saved);
		manager.addFile(saved);
		files = manager.getAllFiles();
		assertEquals(2, files.length);
		assertEquals(saved, files[1].getFileName());
		assertArrayEquals(expected, describe(files[1]));

		// Adding a path that is already loaded does not duplicate it, and removing it leaves only
		// the saved copy.
		manager.addFile(first.getPath());
		assertEquals(2, manager.getAllFiles().length);
		manager.removeFile(first.getPath());
		files = manager.getAllFiles();
		assertEquals(1, files.length);
		assertEquals(saved, files[0].getFileName());
		manager.clear();
		assertEquals(0, manager.getAllFiles().length);
	}

	@Test
	public void addsFromDirectoryWithAndWithoutSubDirectories() throws IOException {
		write(new File(folder.getRoot(), "b.ndf"), "b", 1, 2);
		write(new File(folder.getRoot(), "a.NDF"), "a", 1, 2);
		write(new File(folder.getRoot(), "sub/c.ndf"), "c", 1, 2);
		write(new File(folder.getRoot(), "sub/deeper/d.ndf"), "d", 1, 2);
		write(new File(folder.getRoot(), "notes.txt"), "x", 1, 2);
		// Without sub-directories only b.ndf and a.NDF are taken, so the extension matches in any
		// case and notes.txt is skipped; a comes first.
		manager.addFromDirectory(folder.getRoot().getPath(), false);
		assertEquals(2, manager.getAllFiles().length);
		assertEquals("a", manager.getAllFiles()[0].getRecords().iterator().next().getId());
		// The recursive scan adds c and d without re-adding the two loaded files, giving four with
		// d last.
		manager.addFromDirectory(folder.getRoot().getPath(), true);
		NDataFile[] files = manager.getAllFiles();
		assertEquals(4, files.length);
		assertTrue(files[3].getFileName().endsWith("d.ndf"));
	}

	@Test
	public void refusesMissingForeignAndUnknownFiles() throws IOException {
		String missing = new File(folder.getRoot(), "missing.ndf").getPath();
		// A missing file fails with code -19 wrapping a FileNotFoundException, and a missing
		// directory fails with -20.
		PelnenorException e = assertThrows(PelnenorException.class, () -> manager.addFile(missing));
		assertEquals(-19, e.getCode());
		assertTrue(e.getCause() instanceof FileNotFoundException);
		assertEquals(-20, assertThrows(PelnenorException.class, () -> manager.addFromDirectory(missing, true)).getCode());

		File text = folder.newFile("text.ndf");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not a data file".getBytes(StandardCharsets.US_ASCII));
		}
		// Content without the header is refused both directly and during a directory scan, and
		// neither attempt leaves a file loaded.
		assertThrows(IllegalArgumentException.class, () -> manager.addFile(text.getPath()));
		assertThrows(IllegalArgumentException.class, () -> manager.addFromDirectory(folder.getRoot().getPath(), false));
		assertEquals(0, manager.getAllFiles().length);

		// Removing a path that was never added is an error, not a no-op.
		assertThrows(IllegalArgumentException.class, () -> manager.removeFile(missing));
	}

}

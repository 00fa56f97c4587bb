/*
 * Drives NFileStream, NFile and NFileEnumerator against files in a JUnit temporary folder. It
 * checks how each NFileMode and NFileAccess combination opens, positions, truncates or fails, and
 * which exception types native error codes become. The failure helper runs an action that must
 * throw and returns the throwable, so its type and code can be inspected. list gathers an
 * enumeration into a sorted map so its string form is stable.
 */
package com.pelnenor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.lang.NThrowable;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
		return result;
	}

	/**
	 * Allocates count bytes and makes a single read call. Any bytes that call leaves unfilled stay
	 * zero in the returned array.
	 */
	private static byte[] read(NStream stream, int count) throws IOException {
		ByteBuffer dst = ByteBuffer.allocate(count);
		stream.read(dst);
		return dst.array();
	}

	private interface IORunnable {
		void run() throws IOException;
	}

	/**
	 * Returns whatever the action throws. If the action completes normally, fail() ends the test,
	 * so the trailing return is never reached.
	 */
	private static Throwable failure(IORunnable action) {
		try {
			action.run();
		} catch (Throwable e) {
			return e;
		}
		fail();
		return null;
	}

	/**
	 * moveNext is called once more after it first returns false, showing the enumerator stays at
	 * its end.
	 */
	private static TreeMap<String, NFileAttributes> list(String path) throws IOException {
		NFileEnumerator enumerator = new NFileEnumerator(path);
		TreeMap<String, NFileAttributes> entries = new TreeMap<String, NFileAttributes>();
		while (enumerator.moveNext()) entries.put(enumerator.getFileName(), enumerator.getFileAttributes());
		assertFalse(enumerator.moveNext());
		return entries;
	}

	@Test
	public void fileModes() throws IOException {
		final String path = new File(folder.getRoot(), "a.bin").getPath();
		// CREATE without an access argument allows writing, as the following write shows.
		NFileStream stream = new NFileStream(path, NFileMode.CREATE);
		stream.write(ByteBuffer.wrap(bytes(1, 2, 3, 4)));
		stream.close();
		stream = new NFileStream(path, NFileMode.OPEN, NFileAccess.READ);
		assertFalse(stream.canWrite());
		assertArrayEquals(bytes(1, 2, 3, 4), read(stream, 4));
		try {
			// A read-only stream rejects writes with NonWritableChannelException rather than an
			// IOException.
			stream.write(ByteBuffer.wrap(bytes(1)));
			fail();
		} catch (NonWritableChannelException e) {
		}
		stream.close();

		// APPEND starts at the end of the file, position 4, and writing there works. Seeking back
		// to 2 is refused with a plain IOException, not FileNotFoundException.
		stream = new NFileStream(path, NFileMode.APPEND, NFileAccess.WRITE, NFileShare.READ);
		assertEquals(4, stream.position());
		stream.write(ByteBuffer.wrap(bytes(5)));
		final NFileStream append = stream;
		Throwable e = failure(() -> append.position(2));
		assertTrue(e instanceof IOException && !(e instanceof FileNotFoundException));
		stream.close();
		assertArrayEquals(bytes(1, 2, 3, 4, 5), Files.readAllBytes(new File(path).toPath()));

		// OPEN_OR_CREATE on an existing file keeps its content. Overwriting byte 1 leaves the size
		// at 5.
		stream = new NFileStream(path, NFileMode.OPEN_OR_CREATE, NFileAccess.READ_WRITE, NFileShare.NONE, 0);
		stream.position(1);
		stream.write(ByteBuffer.wrap(bytes(9)));
		assertEquals(5, stream.size());
		stream.close();
		// TRUNCATE empties the existing file, leaving size 0.
		stream = new NFileStream(path, NFileMode.TRUNCATE, NFileAccess.WRITE);
		assertEquals(0, stream.size());
		stream.close();

		// CREATE_NEW on an existing file throws an IOException that is also an NThrowable carrying
		// code -14.
		e = failure(() -> new NFileStream(path, NFileMode.CREATE_NEW));
		assertTrue(e instanceof IOException && ((NThrowable) e).getCode() == -14);
		NFileStream created = new NFileStream(new File(folder.getRoot(), "b.bin").getPath(), NFileMode.CREATE_NEW);
		assertEquals(0, created.size());
		created.close();
		// A missing file under OPEN, a missing parent folder under CREATE and a missing file for
		// readAllBytes each become FileNotFoundException. The first case also checks that the
		// message names the file.
		e = failure(() -> new NFileStream(new File(folder.getRoot(), "missing.bin").getPath(), NFileMode.OPEN));
		assertTrue(e instanceof FileNotFoundException && e.getMessage().contains("missing.bin"));
		assertTrue(failure(() -> new NFileStream(folder.getRoot() + "/no/dir.bin", NFileMode.CREATE)) instanceof FileNotFoundException);
		assertTrue(failure(() -> NFile.readAllBytes(folder.getRoot() + "/none")) instanceof FileNotFoundException);
	}

	@Test
	public void modeAndAccessChecks() {
		String path = new File(folder.getRoot(), "c.bin").getPath();
		// Each mode is paired with an access it rejects with IllegalArgumentException, and the
		// last check shows none of these attempts created the file.
		assertTrue(failure(() -> new NFileStream(path, NFileMode.CREATE, NFileAccess.READ)) instanceof IllegalArgumentException);
		assertTrue(failure(() -> new NFileStream(path, NFileMode.APPEND, NFileAccess.READ_WRITE)) instanceof IllegalArgumentException);
		assertTrue(failure(() -> new NFileStream(path, NFileMode.TRUNCATE, NFileAccess.READ)) instanceof IllegalArgumentException);
		assertFalse(new File(path).exists());
	}

	@Test
	public void osHandle() throws IOException {
		String path = new File(folder.getRoot(), "d.bin").getPath();
		NFileStream owner = new NFileStream(path, NFileMode.CREATE);
		owner.write(ByteBuffer.wrap(bytes(7, 8, 9)));
		// The second stream uses the owner's OS handle with false as the second argument. It
		// shares the file position, so it starts at 3, where the owner's write left off.
		NFileStream shared = new NFileStream(owner.osHandle(), false, NFileAccess.READ_WRITE);
		assertEquals(owner.osHandle(), shared.osHandle());
		assertEquals(3, shared.position());
		shared.position(1);
		assertArrayEquals(bytes(8, 9), read(shared, 2));
		shared.close();
		// the handle is still open: the stream did not own it
		owner.position(0);
		assertArrayEquals(bytes(7, 8), read(owner, 2));
		owner.close();
	}

	@Test
	public void wholeFiles() throws IOException {
		String path = new File(folder.getRoot(), "e.bin").getPath();
		// 0xFF survives the round trip through writeAllBytes and readAllBytes, and writing an
		// empty buffer leaves a zero-length file.
		NFile.writeAllBytes(path, NBuffer.fromArray(bytes(1, 0xFF, 3)));
		assertArrayEquals(bytes(1, 0xFF, 3), NFile.readAllBytes(path).toByteArray());
		NFile.writeAllBytes(path, new NBuffer(0));
		assertEquals(0, NFile.readAllBytes(path).size());
	}

	@Test
	public void enumerateFolder() throws IOException {
		folder.newFile("x.txt");
		folder.newFolder("sub");
		// A plain file's attributes print as NONE and a folder's as DIRECTORY. The TreeMap orders
		// the names, so the string is fixed.
		assertEquals("{sub=DIRECTORY, x.txt=NONE}", list(folder.getRoot().getPath()).toString());
		assertEquals(Collections.emptyMap(), list(folder.newFolder("empty").getPath()));
		assertTrue(failure(() -> new NFileEnumerator(folder.getRoot() + "/gone")) instanceof FileNotFoundException);
	}

	@Test
	public void errorCodes() {
		IOErrorCreator creator = new IOErrorCreator();
		// Codes -14 and -29 become NIOException, and -23 through -19 become FileNotFoundException.
		// -15 becomes an EOFException that keeps its code, and -3 yields null from this creator.
		for (int code : new int[] { -14, -29 }) assertTrue(creator.create(code, "m", "f", 0, "", null) instanceof NIOException);
		for (int code = -23; code <= -19; code++) assertTrue(creator.create(code, "m", "p", 0, "", null) instanceof FileNotFoundException);
		Throwable eof = creator.create(-15, "m", null, 0, "", null);
		assertTrue(eof instanceof EOFException && ((NThrowable) eof).getCode() == -15);
		assertEquals(null, creator.create(-3, "m", null, 0, "", null));
	}
}

package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;

/**
 * File-backed stream; every public constructor creates the native handle first and then claims it,
 * so the Java object owns that one reference.
 */
public final class NFileStream extends NStream {

	static {
		Native.register(NFileStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NFileStreamTypeOf(rhValue);
			}
		}, NFileStream.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Used when the native side hands back an existing stream; it does not claim the
				// handle, so the type map keeps responsibility for the reference.
				return new NFileStream(handle, false);
			}
		});
	}

	private static native int NFileStreamTypeOf(HNObjectByReference rhValue);

	private static native int NFileStreamCreateN(HNString path, int mode, HNObjectByReference rhStream);

	private static native int NFileStreamCreateWithAccessN(HNString path, int mode, int access, HNObjectByReference rhStream);

	private static native int NFileStreamCreateWithAccessAndShareN(HNString path, int mode, int access, int share, HNObjectByReference rhStream);

	private static native int NFileStreamCreateWithAccessShareAndBufferSizeN(HNString path, int mode, int access, int share, NativeSize bufferSize, HNObjectByReference rhStream);

	private static native int NFileStreamCreateFromOSHandle(Pointer handle, boolean ownsHandle, int access, HNObjectByReference rhStream);

	private static native int NFileStreamCreateFromOSHandleWithBufferSize(Pointer handle, boolean ownsHandle, int access, NativeSize bufferSize, HNObjectByReference rhStream);

	private static native int NFileStreamGetOSHandle(HNObject handle, PointerByReference rValue);

	/**
	 * Returns the NType describing NFileStream, releasing the native handle only if wrapping
	 * fails.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFileStreamTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Null mode is rejected here with NullPointerException before any native string is allocated.
	 */
	private static HNObject create(String path, NFileMode mode) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		// The path is wrapped in a native string that must be disposed in finally, whether or not
		// the native call fails.
		NStringWrapper hPath = new NStringWrapper(path);
		try {
			HNObjectByReference rhStream = new HNObjectByReference();
			// Native failures are mapped in stages: unchecked errors first, then I/O errors as
			// IOException, then any remaining error code.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateN(hPath.getHandle(), mode.getValue(), rhStream))));
			return rhStream.getValue();
		} finally {
			hPath.dispose();
		}
	}

	/**
	 * Same as the path-and-mode overload, but also passes the access flags; null access is
	 * rejected before the native call.
	 */
	private static HNObject create(String path, NFileMode mode, NFileAccess access) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		NStringWrapper hPath = new NStringWrapper(path);
		try {
			HNObjectByReference rhStream = new HNObjectByReference();
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateWithAccessN(hPath.getHandle(), mode.getValue(), access.getValue(), rhStream))));
			return rhStream.getValue();
		} finally {
			hPath.dispose();
		}
	}

	/**
	 * Also passes share flags, which control what other opens of the same file are allowed while
	 * this stream is open.
	 */
	private static HNObject create(String path, NFileMode mode, NFileAccess access, NFileShare share) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		if (share == null) {
			throw new NullPointerException("share");
		}
		NStringWrapper hPath = new NStringWrapper(path);
		try {
			HNObjectByReference rhStream = new HNObjectByReference();
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateWithAccessAndShareN(hPath.getHandle(), mode.getValue(), access.getValue(), share.getValue(), rhStream))));
			return rhStream.getValue();
		} finally {
			hPath.dispose();
		}
	}

	/**
	 * A buffer size of zero is accepted; only negative values are rejected, before the native
	 * string is created.
	 */
	private static HNObject create(String path, NFileMode mode, NFileAccess access, NFileShare share, int bufferSize) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		if (share == null) {
			throw new NullPointerException("share");
		}
		if (bufferSize < 0) {
			throw new IllegalArgumentException("bufferSize is less than zero");
		}
		NStringWrapper hPath = new NStringWrapper(path);
		try {
			HNObjectByReference rhStream = new HNObjectByReference();
			// The int buffer size is widened to the platform size type for the native call.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateWithAccessShareAndBufferSizeN(hPath.getHandle(), mode.getValue(), access.getValue(), share.getValue(), new NativeSize(bufferSize), rhStream))));
			return rhStream.getValue();
		} finally {
			hPath.dispose();
		}
	}

	/**
	 * No native string is needed here, so nothing is disposed. The ownsHandle flag decides whether
	 * closing the stream also closes the OS handle.
	 */
	private static HNObject create(Pointer handle, boolean ownsHandle, NFileAccess access) throws IOException {
		if (access == null) {
			throw new NullPointerException("access");
		}
		HNObjectByReference rhStream = new HNObjectByReference();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateFromOSHandle(handle, ownsHandle, access.getValue(), rhStream))));
		return rhStream.getValue();
	}

	/**
	 * Negative buffer sizes are rejected before the native call; zero is passed through unchanged.
	 */
	private static HNObject create(Pointer handle, boolean ownsHandle, NFileAccess access, int bufferSize) throws IOException {
		if (access == null) {
			throw new NullPointerException("access");
		}
		if (bufferSize < 0) {
			throw new IllegalArgumentException("bufferSize is less than zero");
		}
		HNObjectByReference rhStream = new HNObjectByReference();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateFromOSHandleWithBufferSize(handle, ownsHandle, access.getValue(), new NativeSize(bufferSize), rhStream))));
		return rhStream.getValue();
	}

	/**
	 * When claimHandle is true the new object takes the reference returned by create; when it is
	 * false the reference is left to the caller.
	 */
	private NFileStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Initializes a new instance of the {@link NFileStream} class with the
	 * specified path and creation mode.
	 *
	 * @param path The path to the file.
	 * @param mode A {@link NFileMode} value that specifies whether a file is
	 * created if one does not exist, and determines whether the contents of
	 * existing files are retained or overwritten.
	 * @throws IOException If the file could not be opened.
	 * @see NFileMode
	 */
	public NFileStream(String path, NFileMode mode) throws IOException {
		// If create throws, no Java object exists and the native path wrapper has already been
		// disposed.
		this(create(path, mode), true);
	}

	/**
	 * Initializes a new instance of the {@link NFileStream} class with the
	 * specified path, creation mode, and access.
	 *
	 * @param path The path to the file.
	 * @param mode A {@link NFileMode} value that specifies whether a file is
	 * created if one does not exist, and determines whether the contents of
	 * existing files are retained or overwritten.
	 * @param access A {@link NFileAccess} value that specifies the operations
	 * that can be performed on the file.
	 * @throws IOException If the file could not be opened.
	 * @see NFileMode
	 * @see NFileAccess
	 */
	public NFileStream(String path, NFileMode mode, NFileAccess access) throws IOException {
		this(create(path, mode, access), true);
	}

	/**
	 * Initializes a new instance of the {@link NFileStream} class with the
	 * specified path, creation mode, access and share.
	 *
	 * @param path The path to the file.
	 * @param mode A {@link NFileMode} value that specifies whether a file is
	 * created if one does not exist, and determines whether the contents of
	 * existing files are retained or overwritten.
	 * @param access A {@link NFileAccess} value that specifies the operations
	 * that can be performed on the file.
	 * @param share A {@link NFileShare} value specifying the type of access
	 * other {@link NFileStream} objects have to this file.
	 * @throws IOException If the file could not be opened.
	 * @see NFileMode
	 * @see NFileAccess
	 * @see NFileShare
	 */
	public NFileStream(String path, NFileMode mode, NFileAccess access, NFileShare share) throws IOException {
		this(create(path, mode, access, share), true);
	}

	/**
	 * Initializes a new instance of the {@link NFileStream} class with the
	 * specified path, creation mode, access, share and buffer size.
	 *
	 * @param path The path to the file.
	 * @param mode A {@link NFileMode} value that specifies whether a file is
	 * created if one does not exist, and determines whether the contents of
	 * existing files are retained or overwritten.
	 * @param access A {@link NFileAccess} value that specifies the operations
	 * that can be performed on the file.
	 * @param share A {@link NFileShare} value specifying the type of access
	 * other {@link NFileStream} objects have to this file.
	 * @param bufferSize A non-negative number that specifies the buffer size.
	 * @throws IOException If the file could not be opened.
	 * @see NFileMode
	 * @see NFileAccess
	 * @see NFileShare
	 */
	public NFileStream(String path, NFileMode mode, NFileAccess access, NFileShare share, int bufferSize) throws IOException {
		this(create(path, mode, access, share, bufferSize), true);
	}

	/**
	 * Initializes a new instance of the {@link NFileStream} class for the
	 * specified OS file handle and access. The stream owns the handle.
	 *
	 * @param handle An OS file handle to encapsulate in the
	 * {@link NFileStream} object.
	 * @param access A {@link NFileAccess} value that specifies read and/or
	 * write access to the file.
	 * @throws IOException If the file could not be opened.
	 * @see NFileAccess
	 */
	public NFileStream(Pointer handle, NFileAccess access) throws IOException {
		// This overload always passes ownsHandle as true, so closing the stream closes the OS
		// handle as well.
		this(create(handle, true, access), true);
	}

	/**
	 * Initializes a new instance of the {@link NFileStream} class for the
	 * specified OS file handle, access and buffer size. The stream owns the
	 * handle.
	 *
	 * @param handle An OS file handle to encapsulate in the
	 * {@link NFileStream} object.
	 * @param access A {@link NFileAccess} value that specifies read and/or
	 * write access to the file.
	 * @param bufferSize A non-negative number that specifies the buffer size.
	 * @throws IOException If the file could not be opened.
	 * @see NFileAccess
	 */
	public NFileStream(Pointer handle, NFileAccess access, int bufferSize) throws IOException {
		this(create(handle, true, access, bufferSize), true);
	}

	/**
	 * Initializes a new instance of the {@link NFileStream} class for the
	 * specified OS file handle and access.
	 *
	 * @param handle An OS file handle to encapsulate in the
	 * {@link NFileStream} object.
	 * @param ownsHandle <b>true</b> if the NFileStream object is to own the
	 * file handle; <b>false</b> otherwise.
	 * @param access A {@link NFileAccess} value that specifies read and/or
	 * write access to the file.
	 * @throws IOException If the file could not be opened.
	 * @see NFileAccess
	 */
	public NFileStream(Pointer handle, boolean ownsHandle, NFileAccess access) throws IOException {
		// With ownsHandle false the caller stays responsible for closing the OS handle after the
		// stream is disposed.
		this(create(handle, ownsHandle, access), true);
	}

	/**
	 * Initializes a new instance of the {@link NFileStream} class for the
	 * specified OS file handle, access and buffer size.
	 *
	 * @param handle An OS file handle to encapsulate in the
	 * {@link NFileStream} object.
	 * @param ownsHandle <b>true</b> if the NFileStream object is to own the
	 * file handle; <b>false</b> otherwise.
	 * @param access A {@link NFileAccess} value that specifies read and/or
	 * write access to the file.
	 * @param bufferSize A non-negative number that specifies the buffer size.
	 * @throws IOException If the file could not be opened.
	 * @see NFileAccess
	 */
	public NFileStream(Pointer handle, boolean ownsHandle, NFileAccess access, int bufferSize) throws IOException {
		this(create(handle, ownsHandle, access, bufferSize), true);
	}

	/**
	 * Returns the raw OS handle; this does not transfer ownership, so the handle is only valid
	 * while the stream is open.
	 */
	public Pointer osHandle() {
		PointerByReference rValue = new PointerByReference();
		NResult.check(NFileStreamGetOSHandle(getHandle(), rValue));
		return rValue.getValue();
	}

}

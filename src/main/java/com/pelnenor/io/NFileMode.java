package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

/**
 * Specifies how the operating system should open a file.
 *
 * @see NFileAccess
 * @see NFileShare
 * @see NFileStream
 */
public enum NFileMode implements NEnum {
	/**
	 * Specifies that the operating system should create a new file. If the file
	 * already exists, an exception IOException is thrown.
	 */
	CREATE_NEW(1),
	/**
	 * Specifies that the operating system should create a new file. If file
	 * already exists, it will be overwritten.
	 */
	CREATE(2),
	/**
	 * Specifies that the operating system should open an existing file. The
	 * ability to open a file depends on the value specified by the
	 * {@link NFileAccess} enumeration. An exception is thrown if the file does
	 * not exist.
	 */
	OPEN(3),
	/**
	 * Specifies that the operating system should open a file if it exists;
	 * otherwise, a new file should be created.
	 */
	OPEN_OR_CREATE(4),
	/**
	 * Specifies that the operating system should open an existing file. When
	 * the file is opened, it should be truncated so that size of the file is
	 * zero bytes. The calling process must open the file with at least
	 * {@link NFileAccess#WRITE} access. An attempt to read from a file opened
	 * with <b>TRUNCATE</b> causes an exception IOException.
	 */
	TRUNCATE(5),
	/**
	 * Opens the file if it exists and seeks to the end of the file, or creates
	 * a new file. Requires {@link NFileAccess#WRITE} access. Can be used only
	 * in combination with {@link NFileAccess#WRITE}. Any attempt to seek
	 * outside of the end of the stream throws an exception IOException.
	 */
	APPEND(6);

	/**
	 * Numeric code passed to the native library; it must match the native constants, so existing
	 * values must not be renumbered.
	 */
	private int value;
	private static final Map<Integer, NFileMode> lookup;

	static {
		// Binds the native methods declared in this enum to the core library; this must run before
		// the type map or lookup use NFileModeTypeOf.
		Native.register(NFileMode.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NFileModeTypeOf(rhValue);
			}
		}, NFileMode.class);
		// The lookup map is built once from every constant, so get(int) resolves any declared code
		// from 1 to 6 after class initialization.
		lookup = NTypes.getEnumMap(NFileMode.class);
		for (NFileMode v : EnumSet.allOf(NFileMode.class)) {
			lookup.put(v.getValue(), v);
		}
	}

	private static native int NFileModeTypeOf(HNObjectByReference rhValue);

	/**
	 * Returns a new NType for this enum. The handle is released in the finally block only if
	 * wrapping fails; on success it is set to null so the returned object keeps the reference.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFileModeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Clearing the local hands ownership to the wrapper, so the finally block does not
			// unref a handle that is still in use.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private NFileMode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Maps a native code back to a constant, for example 3 to OPEN; codes with no constant are
	 * handled by NTypes.getEnum.
	 */
	public static NFileMode get(int value) {
		return NTypes.getEnum(value, lookup);
	}
}

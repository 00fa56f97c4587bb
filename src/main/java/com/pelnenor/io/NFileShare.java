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
 * Contains constants for controlling the kind of access other
 * {@link NFileStream} objects can have to the same file.
 *
 * @see NFileAccess
 * @see NFileMode
 * @see NFileStream
 */
public enum NFileShare implements NEnum {
	/**
	 * Declines sharing of the current file. Any request to open the file (by
	 * this process or another process) will fail until the file is closed.
	 */
	NONE(0),
	/**
	 * Allows subsequent opening of the file for reading. If this flag is not
	 * specified, any request to open the file for reading (by this process or
	 * another process) will fail until the file is closed. However, even if
	 * this flag is specified, additional permissions might still be needed to
	 * access the file.
	 */
	READ(1),
	/**
	 * Allows subsequent opening of the file for writing. If this flag is not
	 * specified, any request to open the file for writing (by this process or
	 * another process) will fail until the file is closed. However, even if
	 * this flag is specified, additional permissions might still be needed to
	 * access the file.
	 */
	WRITE(2),
	/**
	 * Allows subsequent opening of the file for reading or writing. If this
	 * flag is not specified, any request to open the file for reading or
	 * writing (by this process or another process) will fail until the file is
	 * closed. However, even if this flag is specified, additional permissions
	 * might still be needed to access the file.
	 */
	READ_WRITE(3);

	/**
	 * Share flags are bits: READ_WRITE (3) is READ (1) combined with WRITE (2), and NONE is 0.
	 */
	private int value;
	private static final Map<Integer, NFileShare> lookup;

	static {
		// Binds this enum's native methods to the core library before the type map and lookup
		// refer to NFileShareTypeOf.
		Native.register(NFileShare.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NFileShareTypeOf(rhValue);
			}
		}, NFileShare.class);
		// Built once from all constants, so get(int) resolves 0 through 3 without scanning the
		// enum.
		lookup = NTypes.getEnumMap(NFileShare.class);
		for (NFileShare v : EnumSet.allOf(NFileShare.class)) {
			lookup.put(v.getValue(), v);
		}
	}

	private static native int NFileShareTypeOf(HNObjectByReference rhValue);

	/**
	 * Same ownership pattern as the other nativeTypeOf methods: the handle is unref'd only if
	 * wrapping throws before ownership passes to the returned NType.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFileShareTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private NFileShare(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	/**
	 * Reverse of getValue; for example 2 gives WRITE.
	 */
	public static NFileShare get(int value) {
		return NTypes.getEnum(value, lookup);
	}
}

/*
 * Wraps a native file enumerator created for a path. The constructor builds the native object,
 * whose creation errors surface as IOException or runtime exceptions, and the instance claims its
 * handle. moveNext, getFileName and getFileAttributes each query that handle and convert the
 * native result into a Java boolean, String or NFileAttributes. The static block also registers a
 * factory that wraps existing handles without claiming them.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;

public final class NFileEnumerator extends NObject {

	private static native int NFileEnumeratorTypeOf(HNObjectByReference rhValue);

	static {
		Native.register(NFileEnumerator.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference rhValue) {
				return NFileEnumeratorTypeOf(rhValue);
			}
		}, NFileEnumerator.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NFileEnumerator(handle, false);
			}
		});
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFileEnumeratorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private static native int NFileEnumeratorCreateN(HNString hPath, HNObjectByReference rhFileEnumerator);

	private static HNObject create(String path) throws IOException {
		final NStringWrapper hPath = new NStringWrapper(path);
		try {
			HNObjectByReference rhFileEnumerator = new HNObjectByReference();
			// Creation failures pass through unchecked, then IO, then general error checks.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileEnumeratorCreateN(hPath.getHandle(), rhFileEnumerator))));
			return rhFileEnumerator.getValue();
		} finally {
			// The native path string is needed only during the create call and is disposed on both
			// success and failure.
			hPath.dispose();
		}
	}

	private NFileEnumerator(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NFileEnumerator(String path) throws IOException {
		this(create(path), true);
	}

	private static native int NFileEnumeratorMoveNext(HNObject hFileEnumerator, BooleanByReference rValue);

	public boolean moveNext() {
		BooleanByReference rValue = new BooleanByReference();
		// The native call fills rValue; its flag is returned unchanged.
		NResult.check(NFileEnumeratorMoveNext(getHandle(), rValue));
		return rValue.getValue();
	}

	private static native int NFileEnumeratorGetFileName(HNObject hFileEnumerator, HNStringByReference rhValue);

	public String getFileName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NFileEnumeratorGetFileName(getHandle(), rhValue));
		try {
			// The native string is copied into a Java String, and the native copy is freed in
			// finally even if conversion throws.
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	private static native int NFileEnumeratorGetFileAttributes(HNObject hFileEnumerator, IntByReference rValue);

	public NFileAttributes getFileAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFileEnumeratorGetFileAttributes(getHandle(), rValue));
		// The raw integer is mapped through NFileAttributes.get, so 1 yields DIRECTORY and 0
		// yields NONE.
		return NFileAttributes.get(rValue.getValue());
	}

}

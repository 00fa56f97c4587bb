/*
 * Two-int value type that can be passed to native code as a structure. The static block binds the
 * native methods and registers the class with NTypeMap as a structure mapped to NIndexPairData.
 * Formatting copies the fields into that structure, asks the native library for a string and frees
 * every native resource in reverse order of creation.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.jna.NIndexPairData;
import com.sun.jna.Native;

@SuppressWarnings("all")
public final class NIndexPair {

	public int index1;
	public int index2;

	static {
		Native.register(NIndexPair.class, NCore.NATIVE_LIBRARY);
		// Registration as a structure ties this plain class to NIndexPairData, the layout the
		// native formatter receives.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NIndexPairTypeOf(rhValue);
			}
		}, NIndexPair.class, NIndexPairData.class);
	}

	private static native int NIndexPairTypeOf(HNObjectByReference rhValue);

	private static native int NIndexPairToStringN(NIndexPairData data, HNString format, HNStringByReference rhValue);

	public static NType nativeTypeOf() {
		final HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NIndexPairTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			final NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public NIndexPair() {
		this(0, 0);
	}

	public NIndexPair(int index1, int index2) {
		this.index1 = index1;
		this.index2 = index2;
	}

	@Override
	public final String toString() {
		// A null format is passed straight through to the formatted overload.
		return toString(null);
	}

	public final String toString(String format) {
		final NStringWrapper f = new NStringWrapper(format);
		try {
			final NIndexPairData value = new NIndexPairData();
			try {
				// Copies index1 and index2 into the native-layout structure before the call, so
				// the string reflects the fields at this moment.
				value.setObject(this);
				final HNStringByReference rhValue = new HNStringByReference();
				NResult.check(NIndexPairToStringN(value, f.getHandle(), rhValue));
				HNString hValue = rhValue.getValue();
				try {
					return NTypes.toString(hValue);
				} finally {
					// The native string is converted to a Java String first and freed afterwards,
					// even when conversion throws.
					NTypes.free(hValue);
				}
			} finally {
				value.dispose();
			}
		} finally {
			f.dispose();
		}
	}
}

/*
 * Holds a rational as a public numerator and denominator pair and formats it through the native
 * library. The static block binds the natives and registers two type descriptors, a signed one and
 * an unsigned one. Both map NRational to NRationalData. The nativeTypeOf methods fetch those
 * descriptors as NType objects. toString copies the pair into an NRationalData, has the native
 * side format it, and frees the native string before returning.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.jna.NRationalData;
import com.sun.jna.Native;

public final class NRational {

	static {
		Native.register(NRational.class, NCore.NATIVE_LIBRARY);

		// Registered first, so a class-to-type lookup of NRational finds this signed registration;
		// the unsigned one below adds only a handle-to-class mapping.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NRationalTypeOf(rhValue);
			}
		}, NRational.class, NRationalData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NURationalTypeOf(rhValue);
			}
		}, NRational.class, NRationalData.class);
	}

	private static native int NRationalTypeOf(HNObjectByReference rhValue);

	private static native int NURationalTypeOf(HNObjectByReference rhValue);

	/**
	 * hValue is cleared once fromHandle returns, so the finally block passes the handle to unref
	 * only if wrapping threw; on success the returned NType keeps it.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NRationalTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			final NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType unsignedNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NURationalTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			final NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private static native int NRationalToStringN(NRationalData value, HNString bstrFormat, HNStringByReference rhValue);

	public int numerator;
	public int denominator;

	public NRational() {
		this(0, 0);
	}

	/**
	 * Values are stored as given, with no reduction, sign handling or zero check; the no-argument
	 * form yields 0/0.
	 */
	public NRational(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	@Override
	public final String toString() {
		return toString(null);
	}

	/**
	 * Resources are released in reverse order of creation: the native result string, then the data
	 * structure, then the format wrapper, each in its own finally so an earlier failure still
	 * frees the rest.
	 */
	public final String toString(String format) {
		NStringWrapper f = new NStringWrapper(format);
		try {
			// The formatted data is a fresh NRationalData filled from this rational.
			NRationalData value = new NRationalData();
			try {
				value.setObject(this);
				HNStringByReference rhValue = new HNStringByReference();
				NResult.check(NRationalToStringN(value, f.getHandle(), rhValue));
				final HNString hValue = rhValue.getValue();
				try {
					// The native string is converted to a Java String before the finally frees it,
					// so the returned value does not depend on native memory.
					return NTypes.toString(hValue);
				} finally {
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

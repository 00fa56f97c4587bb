/*
 * A complex number held as two public doubles. The static block binds the native type-of function
 * and registers the class with NTypeMap as a structure paired with NComplexData. nativeTypeOf
 * fetches the native type object and checks the result code first.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.jna.NComplexData;
import com.sun.jna.Native;

public final class NComplex {

	static {
		Native.register(NComplex.class, NCore.NATIVE_LIBRARY);

		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NComplexTypeOf(rhValue);
			}
		}, NComplex.class, NComplexData.class);
	}

	private static native int NComplexTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NComplexTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			final NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Nulled once fromHandle succeeds, so the finally passes unref null; the handle itself
			// goes only on failure.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public double real;
	public double imaginary;

	public NComplex(double real, double imaginary) {
		this.real = real;
		this.imaginary = imaginary;
	}

}

/*
 * Marshals NComplex to a 16-byte native struct: real as a double at offset 0, imaginary as a
 * double at offset 8.
 */
package com.pelnenor.lang.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NComplex;

public final class NComplexData extends NStructure<NComplex> {

	public NComplexData() {
		super(16);
	}

	@Override
	protected NComplex doGetObject() {
		return new NComplex(getDouble(0), getDouble(8));
	}

	@Override
	protected void doSetObject(NComplex object) {
		setDouble(0, object.real);
		setDouble(8, object.imaginary);
	}

}

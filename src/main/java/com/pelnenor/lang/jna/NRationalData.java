/*
 * Marshals NRational to an 8-byte native struct: numerator as an int at offset 0, denominator as
 * an int at offset 4.
 */
package com.pelnenor.lang.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NRational;

public final class NRationalData extends NStructure<NRational> {

	public NRationalData() {
		super(8);
	}

	@Override
	protected NRational doGetObject() {
		return new NRational(getInt(0), getInt(4));
	}

	@Override
	protected void doSetObject(NRational object) {
		setInt(0, object.numerator);
		setInt(4, object.denominator);
	}

}

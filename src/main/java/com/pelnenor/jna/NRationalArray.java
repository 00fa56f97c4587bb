/*
 * Stores rationals in native memory as 8-byte pairs, with the numerator at offset 0 and the
 * denominator at offset 4. In unsigned mode, negative parts are rejected both when elements are
 * read and when they are written.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NRational;
import com.sun.jna.Pointer;

public final class NRationalArray extends NativeArray<NRational> {

	private boolean isUnsigned;

	public NRationalArray(NRational[] array, boolean isUnsigned) {
		this(array != null ? array.length : 0, isUnsigned);
		if (array != null) {
			write(array);
		}
	}

	public NRationalArray(int count, boolean isUnsigned) {
		super(NRational.class, count, 8);
		this.isUnsigned = isUnsigned;
	}

	public NRationalArray(Pointer ptr, int count, boolean isUnsigned) {
		this(ptr, count, true, isUnsigned);
	}

	public NRationalArray(Pointer ptr, int count, boolean ownsPtr, boolean isUnsigned) {
		super(NRational.class, ptr, count, ownsPtr, 8);
		this.isUnsigned = isUnsigned;
	}

	@Override
	protected void read(NRational[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Element 2, for example, reads its numerator at offset 16 and its denominator at
			// offset 20.
			values[i] = new NRational(getInt(i * 8), getInt(i * 8 + 4));
			if (isUnsigned && (values[i].numerator < 0 || values[i].denominator < 0)) {
				throw new ArithmeticException();
			}
		}
	}

	@Override
	protected void write(NRational[] values) {
		long p = 0;
		for (NRational value : values) {
			// The check runs per element, so any elements before a rejected one are already
			// written. A null element throws NullPointerException when its fields are accessed.
			if (isUnsigned && (value.numerator < 0 || value.denominator < 0)) {
				throw new IllegalArgumentException("One of the values elements has negative numerator or denominator");
			}
			setInt(p, value.numerator);
			setInt(p + 4, value.denominator);
			p += 8;
		}
	}

}

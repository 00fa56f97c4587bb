/*
 * Typed JNA pointer for a native string handle, with a shared NULL instance and equality by the
 * wrapped pointer.
 */
package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public final class HNString extends PointerType {

	public HNString(Pointer nativeAddress) {
		super(nativeAddress);
	}

	public HNString() {
		super();
	}

	public static final HNString NULL = new HNString();

	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// A null argument matches a handle whose pointer is null, so NULL.equals(null) is true.
		if (o == null) {
			return getPointer() == null;
		}
		if (o instanceof HNString) {
			Pointer p = ((HNString) o).getPointer();
			if (getPointer() == null) {
				return p == null;
			}
			return getPointer().equals(p);
		}
		return false;
	}

}

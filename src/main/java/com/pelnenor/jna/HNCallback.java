/*
 * Typed JNA pointer for a native callback handle, with a shared NULL instance and equality by the
 * wrapped pointer.
 */
package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public final class HNCallback extends PointerType {

	public HNCallback(Pointer nativeAddress) {
		super(nativeAddress);
	}

	public HNCallback() {
		super();
	}

	public static final HNCallback NULL = new HNCallback();

	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// A null argument matches a handle whose pointer is null, so NULL.equals(null) is true.
		if (o == null) {
			return getPointer() == null;
		}
		if (o instanceof HNCallback) {
			Pointer p = ((HNCallback) o).getPointer();
			if (getPointer() == null) {
				return p == null;
			}
			return getPointer().equals(p);
		}
		return false;
	}

}

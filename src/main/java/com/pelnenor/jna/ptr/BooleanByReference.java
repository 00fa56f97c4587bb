package com.pelnenor.jna.ptr;

import com.sun.jna.ptr.ByReference;

/**
 * Provides {@link ByReference} functionality for a native boolean, which is a 4-byte int.
 *
 */
public final class BooleanByReference extends ByReference {

	/**
	 * Creates instance of this class with <i>false</i> value.
	 */
	public BooleanByReference() {
		// Four bytes, the native boolean size, set to zero, which reads as false.
		super(4);
		getPointer().setInt(0, 0);
	}

	/**
	 * Gets value of this value object.
	 *
	 * @return <i>true</i> when the int is not zero.
	 */
	public final boolean getValue() {
		// Any non-zero int counts as true, not only 1.
		return getPointer().getInt(0) != 0;
	}

}

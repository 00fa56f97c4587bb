package com.pelnenor.jna.ptr;

import com.sun.jna.ptr.ByReference;

/**
 * Provides {@link ByReference} functionality for a UTF-16 char, which is 2 bytes whatever
 * Native.WCHAR_SIZE is.
 *
 */
public final class CharByReference extends ByReference {

	/**
	 * Creates instance of this class with zero value.
	 */
	public CharByReference() {
		// Fixed at 2 bytes even where Native.WCHAR_SIZE is 4.
		super(2);
		getPointer().setShort(0, (short) 0);
	}

	/**
	 * Gets value of this value object.
	 *
	 * @return char value of this object.
	 */
	public final char getValue() {
		// The cast keeps the 16 bits, so a short of -1 gives 0xFFFF.
		return (char) getPointer().getShort(0);
	}

}

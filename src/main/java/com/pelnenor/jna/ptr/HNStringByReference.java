package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNString;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

/**
 * Provides {@link ByReference} functionality for {@link HNString} handle.
 *
 */
public final class HNStringByReference extends ByReference {

	/**
	 * Creates instance of this class with <i>null</i> value.
	 */
	public HNStringByReference() {
		this(null);
	}

	/**
	 * Creates instance of this class with given {@link HNString} value.
	 *
	 * @param value value to set.
	 */
	public HNStringByReference(HNString value) {
		// One pointer-sized slot holds the handle value that native code reads or replaces.
		super(Native.POINTER_SIZE);
		setValue(value);
	}

	/**
	 * Sets value to this value object.
	 *
	 * @param value The value to set.
	 */
	public final void setValue(HNString value) {
		// A null value stores a null pointer; getValue then returns a handle wrapping that null
		// pointer, not null.
		getPointer().setPointer(0, value == null ? null : value.getPointer());
	}

	/**
	 * Gets value of this value object.
	 *
	 * @return Returns a {@link HNString} value.
	 */
	public final HNString getValue() {
		// A new handle object is built on each call from the pointer currently in the slot.
		return new HNString(getPointer().getPointer(0));
	}

}

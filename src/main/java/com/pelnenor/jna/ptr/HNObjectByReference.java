package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNObject;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

/**
 * Provides {@link ByReference} functionality for {@link HNObject} handle.
 *
 */
public final class HNObjectByReference extends ByReference {

	/**
	 * Creates instance of this class with <i>null</i> value.
	 */
	public HNObjectByReference() {
		this(null);
	}

	/**
	 * Creates instance of this class with given {@link HNObject} value.
	 *
	 * @param value value to set.
	 */
	public HNObjectByReference(HNObject value) {
		// One pointer-sized slot holds the handle value that native code reads or replaces.
		super(Native.POINTER_SIZE);
		setValue(value);
	}

	/**
	 * Sets value to this value object.
	 *
	 * @param value The value to set.
	 */
	public final void setValue(HNObject value) {
		// A null value stores a null pointer; getValue then returns a handle wrapping that null
		// pointer, not null.
		getPointer().setPointer(0, value == null ? null : value.getPointer());
	}

	/**
	 * Gets value of this value object.
	 *
	 * @return {@link HNObject} value of this object.
	 */
	public final HNObject getValue() {
		// A new handle object is built on each call from the pointer currently in the slot.
		return new HNObject(getPointer().getPointer(0));
	}

}

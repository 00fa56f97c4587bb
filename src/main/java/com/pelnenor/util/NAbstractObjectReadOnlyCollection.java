/*
 * Abstract read-only collection of elements of type E, tied to an owning NObject. Concrete
 * subclasses bind it to native storage by implementing the two accessors declared here: one
 * fetches a single element handle by index, the other fetches all element handles at once.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class NAbstractObjectReadOnlyCollection<E> extends NSimpleReadOnlyCollection<E> {

	// ===========================================================
	// Protected constructor
	// ===========================================================

	protected NAbstractObjectReadOnlyCollection(Class<E> clazz, NObject owner) {
		super(clazz, owner);
	}

	// ===========================================================
	// Protected abstract methods
	// ===========================================================

	protected abstract int getNative(HNObject handle, int index, HNObjectByReference rhValue);

	/**
	 * Returns a status code after filling rPointer with a block of element handles and rCount with
	 * their number.
	 */
	protected abstract int getAllOutNative(HNObject handle, PointerByReference rPointer, IntByReference rCount);

}

/*
 * Base for collections whose items are native objects referenced by handle; it declares the
 * handle-level native operations that subclasses bind. Each returns a status code, which the array
 * collections check with NResult.check.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class NAbstractObjectCollection<E> extends NSimpleCollection<E> {

	protected NAbstractObjectCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}

	@Override
	protected boolean supportsAddWithOutIndex() {
		return true;
	}

	/**
	 * Plain add is refused; these collections advertise the index-returning add instead.
	 */
	@Override
	protected void addPlainInternal(E value) {
		throw new UnsupportedOperationException();
	}

	protected abstract int getNative(HNObject hOwner, int index, HNObjectByReference rhValue);

	/**
	 * Returns a native-allocated handle array and its length through the out-parameters. Callers
	 * take ownership and must unref any handles they do not wrap.
	 */
	protected abstract int getAllOutNative(HNObject hOwner, PointerByReference rarhValues,
			IntByReference rValueCount);

	protected abstract int setNative(HNObject hOwner, int index, HNObject hValue);

	protected abstract int addWithOutIndexNative(HNObject hOwner, HNObject hValue,
			IntByReference rIndex);

	protected abstract int addNative(HNObject hOwner, int index, HNObject hValue);

	protected abstract int removeWithOutIndexNative(HNObject hOwner, HNObject hValue,
			IntByReference rIndex);
}

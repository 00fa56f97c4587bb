/*
 * Base for arrays whose slots hold native object handles. When handles are owned, disposal drops
 * one reference for each of the count slots before the memory itself is freed.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public abstract class NObjectArrayBase<E> extends NativeArray<E> {

	protected final boolean ownsHandles;

	public NObjectArrayBase(Class<E> elementClass, int count, boolean ownsHandles) {
		super(elementClass, count, Native.POINTER_SIZE);
		// Newly allocated slots are zeroed so that unwritten slots read as null handles and are
		// skipped on release.
		NCore.clear(this, size());
		this.ownsHandles = ownsHandles;
	}

	public NObjectArrayBase(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, boolean ownsHandles) {
		super(elementClass, ptr, count, ownsPtr, Native.POINTER_SIZE);
		this.ownsHandles = ownsHandles;
	}

	@Override
	protected final void dispose(boolean disposing) {
		if (ownsHandles) {
			// The references must be released while the slots are still readable, which is why
			// this comes before the memory is freed.
			NObject.unrefElements(this, count);
		}
		super.dispose(disposing);
	}

}

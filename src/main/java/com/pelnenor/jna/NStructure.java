/*
 * Holds one value of type E in a zeroed native block of fixed size, and subclasses convert between
 * the block and the value. A flag records whether the block holds content that must be released.
 * Releasing content runs the subclass hook, zeroes the block and clears the flag, and dispose and
 * finalize release content before the memory.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NCore;

public abstract class NStructure<E> extends NMemory {

	boolean needsDisposeContent = true;
	
	protected NStructure(long size) {
		super(NCore.calloc(size), size);
	}
	
	@Override
	protected void finalize() {
		disposeContent();
		super.finalize();
	}
	
	protected void doDisposeContent() {}
	
	protected abstract E doGetObject();

	protected abstract void doSetObject(E value);
	
	@Override
	public void dispose() {
		disposeContent();
		super.dispose();
	}
	
	public final void disposeContent() {
		if (needsDisposeContent && !isDisposed()) {
			doDisposeContent();
			NCore.clear(this, size);
			needsDisposeContent = false;
		}
	}
	
	public final E getObject() {
		check();
		return doGetObject();
	}
	
	public final void setObject(E value) {
		check();
		// The old content is released before the new value is written over it, so it is not lost
		// without cleanup.
		disposeContent();
		doSetObject(value);
		needsDisposeContent = true;
	}
	
}

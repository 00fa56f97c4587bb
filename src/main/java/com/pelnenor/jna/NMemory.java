/*
 * Wraps a block of native memory in a JNA Memory whose address and size are set directly, and
 * frees it through NCore only when the block is owned. A flag starts true at construction and is
 * cleared by the first dispose, close or finalize, so disposal runs once. After that, check
 * throws.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NDisposable;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.Closeable;

public class NMemory extends Memory implements NDisposable, Closeable {

	boolean needsDispose;
	boolean ownsPtr;
	
	public NMemory(Pointer ptr, long size) {
		this(ptr, size, true);
	}
	
	protected void check() {
		if (isDisposed()) {
			throw new IllegalStateException("Allocated resources were released previously");
		}
	}
	
	public NMemory(Pointer ptr, long size, boolean ownsPtr) {
		if (size < 0) {
			throw new IllegalArgumentException("Allocation size must be greater than zero");
		}
		
		// A null pointer is accepted only together with a size of 0, leaving the address at 0.
		this.peer = ptr == null ? 0 : Pointer.nativeValue(ptr);
		if (this.peer == 0 && size != 0) {
			throw new IllegalArgumentException("ptr is NULL");
		}
		
		this.needsDispose = true;
		this.size = size;
		this.ownsPtr = ownsPtr;
	}
	
	public NMemory(long size) {
		if (size < 0) {
			throw new IllegalArgumentException("Allocation size must be greater than zero");
		}
		
		needsDispose = true;
		// A size of 0 allocates nothing, so the address stays 0 and nothing is owned.
		if (size != 0) {
			this.size = size;
			this.peer = Pointer.nativeValue(NCore.alloc(size));
			this.ownsPtr = true;
		}
	}
	
	/**
	 * Subclasses override this to release their own resources before calling it. Clearing the
	 * address afterwards stops a second free.
	 */
	protected void dispose(boolean disposing) {
		if (peer != 0) {
			if (ownsPtr) {
				NCore.free(this);
			}
			peer = 0;
		}
	}
	
	@Override
	protected void finalize() {
		if (!isDisposed()) {
			dispose(false);
			needsDispose = false;
		}
	}
	
	@Override
	public void dispose() {
		if (!isDisposed()) {
			dispose(true);
			needsDispose = false;
		}
	}
	
	@Override
	public void close() {
		dispose();
	}
	
	public boolean isDisposed() {
		return !needsDispose;
	}

}

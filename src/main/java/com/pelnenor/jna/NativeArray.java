/*
 * Base for typed arrays in native memory, with subclasses supplying how elements are read from and
 * written to the bytes. The byte size is count times elementSize, computed in long, so
 * 1,000,000,000 elements of 8 bytes give 8,000,000,000 without int overflow. release hands the
 * block to the caller and leaves this instance empty, with nothing left to free.
 */
package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;

public abstract class NativeArray<E> extends NMemory {

	private static long size(int count, int elementSize) {
		if (count < 0) {
			throw new IllegalArgumentException("count is less than zero");
		} else if (elementSize < 1) {
			throw new IllegalArgumentException("elementSize is less than one");
		}

		return (long) count * elementSize;
	}

	protected final Class<E> elementClass;
	protected final int elementSize;
	protected int count;

	public NativeArray(Class<E> elementClass, int count, int elementSize) {
		super(size(count, elementSize));
		if (elementClass == null) {
			throw new NullPointerException("elementClass");
		}

		this.elementClass = elementClass;
		this.count = count;
		this.elementSize = elementSize;
	}

	public NativeArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, int elementSize) {
		super(ptr, size(count, elementSize), ownsPtr);
		if (elementClass == null) {
			throw new NullPointerException("elementClass");
		}

		this.elementClass = elementClass;
		this.count = count;
		this.elementSize = elementSize;
	}

	protected abstract void read(E[] values, int count);

	protected abstract void write(E[] values);

	public Pointer release() {
		// Only an owned pointer can be handed over. An empty array has address 0 and may also be
		// released.
		if (!ownsPtr && peer != 0) {
			throw new UnsupportedOperationException("NativeArray does not own ptr");
		}
		// Zeroing the address and the ownership flag means a later dispose frees nothing.
		Pointer ptr = new Pointer(peer);
		peer = 0;
		ownsPtr = false;
		count = 0;
		size = 0;
		return ptr;
	}

	public void detach(PointerByReference rValues, IntByReference rCount) {
		if (rValues == null) {
			throw new NullPointerException("rValues");
		} else if (rCount == null) {
			throw new NullPointerException("rCount");
		}
		// The count is stored before calling release, because release resets it to 0.
		rCount.setValue(count);
		rValues.setValue(release());
	}

	public final E[] getObjectArray() {
		return getObjectArray(count);
	}

	public E[] getObjectArray(int count) {
		@SuppressWarnings("unchecked")
		E[] values = (E[]) Array.newInstance(elementClass, count);
		// The requested count is passed to read as given, and the array is sized to match.
		read(values, count);
		return values;
	}

	public final void getObjectArray(E[] array, int count) {
		if (array == null) {
			throw new NullPointerException("array");
		} else if (this.count < count) {
			throw new IllegalArgumentException("count is greater than instance count");
		} else if (array.length < count) {
			throw new IllegalArgumentException("array.length is less than count");
		}
		read(array, count);
	}

	public final int setObjectArray(E[] array) {
		int l = array == null ? 0 : array.length;
		// With no native block, for example after release, nothing is written and the length is
		// still returned.
		if (peer == 0) {
			return l;
		}
		if (l != 0) {
			// A shorter array writes only the leading slots, because write covers just the given
			// elements. A null or empty array writes nothing.
			if (l > count) {
				throw new IllegalArgumentException("array length is greater than instance count");
			}
			write(array);
		}
		return l;
	}

	public final int length() {
		return count;
	}

}

/*
 * Holds native object handles in pointer-sized slots, each standing for a Java array converted
 * through NArray. Write wraps each Java array in an NArray and stores its handle pointer; read
 * wraps each stored handle and turns it back into a Java array. Null elements and null slots map
 * to each other.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class ArrayArray extends NObjectArrayBase<Object> {

	public ArrayArray(int count) {
		this(count, true);
	}

	public ArrayArray(Object[] array) {
		this(array != null ? array.length : 0, true);
		if (array != null) {
			write(array);
		}
	}

	public ArrayArray(int count, boolean ownsHandles) {
		super(Object.class, count, ownsHandles);
	}

	public ArrayArray(Pointer ptr, int count) {
		this(ptr, count, true, true);
	}

	public ArrayArray(Pointer ptr, int count, boolean ownsPtr, boolean ownsHandles) {
		super(Object.class, ptr, count, ownsPtr, ownsHandles);
	}

	@Override
	protected void read(Object[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Slot i sits at offset i * Native.POINTER_SIZE, e.g. slot 3 at byte 24 with 8-byte
			// pointers.
			HNObject hObject = new HNObject(getPointer(i * Native.POINTER_SIZE));
			if (HNObject.NULL.equals(hObject)) {
				values[i] = null;
			} else {
				NArray obj = NObject.fromHandle(hObject, false, false, NArray.class);
				try {
					values[i] = NArray.toArray(obj);
				} finally {
					if (obj != null) {
						obj.dispose();
					}
				}
			}
		}
	}

	@Override
	protected void write(Object[] values) {
		long p = 0;
		for (Object value : values) {
			if (value == null) {
				setPointer(p, Pointer.NULL);
			} else {
				NArray obj = NArray.fromArray(value);
				try {
					// The handle gets NObject.ref before the finally block disposes the wrapper,
					// so the pointer kept in the slot carries its own reference rather than the
					// wrapper's.
					NObject.ref(obj.getHandle());
					setPointer(p, obj.getHandle().getPointer());
				} finally {
					if (obj != null) {
						obj.dispose();
					}
				}
			}
			p += Native.POINTER_SIZE;
		}
	}

}

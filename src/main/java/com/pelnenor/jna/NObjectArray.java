/*
 * Keeps an array of native object handles, one pointer-sized slot each, and converts between the
 * slots and Java NObject wrappers. Each handle that is read or written gains a reference when
 * handles are owned, and the base class drops those references on dispose.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class NObjectArray<E extends NObject> extends NObjectArrayBase<E> {

	private final boolean cache;

	public NObjectArray(Class<E> elementClass, int count) {
		this(elementClass, count, true, false);
	}

	public NObjectArray(Class<E> elementClass, E[] array) {
		this(elementClass, array != null ? array.length : 0, true, false);
		if (array != null) {
			write(array);
		}
	}

	public NObjectArray(Class<E> elementClass, int count, boolean ownsHandles, boolean cache) {
		super(elementClass, count, ownsHandles);
		this.cache = cache;
	}

	public NObjectArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true, true, false);
	}

	public NObjectArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, boolean ownsHandles, boolean cache) {
		super(elementClass, ptr, count, ownsPtr, ownsHandles);
		this.cache = cache;
	}

	@Override
	protected void read(E[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Slot i is at byte offset i times the pointer size, for example slot 3 at 24 when
			// pointers are 8 bytes.
			HNObject hObject = new HNObject(getPointer(i * Native.POINTER_SIZE));
			if (HNObject.NULL.equals(hObject)) {
				values[i] = null;
			} else {
				// When the wrapper will own the handle it takes its own reference first. If
				// fromHandle throws or returns null, the finally block drops that reference again
				// so the count stays balanced.
				if (ownsHandles) {
					NObject.ref(hObject);
				}
				E obj = null;
				try {
					values[i] = obj = NObject.fromHandle(hObject, ownsHandles, cache, elementClass);
				} finally {
					if (ownsHandles && obj == null) {
						NObject.unref(hObject);
					}
				}
			}
		}
	}

	@Override
	protected void write(E[] values) {
		long p = 0;
		for (E value : values) {
			if (value == null) {
				setPointer(p, Pointer.NULL);
			} else {
				// Each stored handle gets an extra reference, which the array releases on dispose.
				// Null elements are stored as a null pointer.
				NObject.ref(value.getHandle());
				setPointer(p, value.getHandle().getPointer());
			}
			p += Native.POINTER_SIZE;
		}
	}
	
}

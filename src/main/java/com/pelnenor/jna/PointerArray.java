package com.pelnenor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Provides functionality for using array of pointers on native side.
 *
 * @see NativeArray
 */
public final class PointerArray extends NativeArray<Pointer> {

	// ==========================================================
	// Constructors
	// ==========================================================

	/**
	 * Create native array of pointers from array of pointers.
	 *
	 * @param array Pointers array to be used for initialization.
	 */
	public PointerArray(Pointer[] array) {
		// A null array gives a zero-length array with nothing written.
		this(array != null ? array.length : 0);
		if (array != null) {
			write(array);
		}
	}

	/**
	 * Allocate memory for the array.
	 *
	 * @param count Count of pointers to be stored in the array.
	 */
	public PointerArray(int count) {
		super(Pointer.class, count, Native.POINTER_SIZE);
	}

	/**
	 * Wrap existing native array.
	 *
	 * @param ptr   Pointer to the native array.
	 * @param count Count of pointers.
	 */
	public PointerArray(Pointer ptr, int count) {
		this(ptr, count, true);
	}

	/**
	 * Wrap existing native array.
	 *
	 * @param ptr     Pointer to the native array.
	 * @param count   Count of pointers.
	 * @param ownsPtr {@code true} if this instance owns the native array.
	 */
	public PointerArray(Pointer ptr, int count, boolean ownsPtr) {
		super(Pointer.class, ptr, count, ownsPtr, Native.POINTER_SIZE);
	}

	// ==========================================================
	// Protected Methods
	// ==========================================================

	@Override
	protected void read(Pointer[] values, int count) {
		for (int i = 0; i < count; i++) {
			long v;
			// Slot width follows the platform pointer size, 4 or 8 bytes.
			if (Native.POINTER_SIZE == 4) {
				v = getInt(i * Native.POINTER_SIZE);
			} else {
				v = getLong(i * Native.POINTER_SIZE);
			}
			values[i] = new Pointer(v);
		}
	}

	/**
	 * Null elements are rejected here, unlike StringArray and ObjectArray, which store null
	 * pointers.
	 */
	@Override
	protected void write(Pointer[] values) {
		long p = 0;
		for (Pointer value : values) {
			if (value == null) {
				throw new NullPointerException("One of values elements is NULL");
			}
			long v = Pointer.nativeValue(value);
			if (Native.POINTER_SIZE == 4) {
				// On 4-byte platforms the address must fit a signed int before it is narrowed for
				// storage.
				if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("One of values elements is less than minimal or greater than maximal value");
				}
				setInt(p, (int) v);
			} else {
				setLong(p, v);
			}
			p += Native.POINTER_SIZE;
		}
	}

}

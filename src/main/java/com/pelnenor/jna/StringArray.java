package com.pelnenor.jna;

import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Provides functionality for using array of strings on native side.
 *
 * @see NativeArray
 */
public final class StringArray extends NativeArray<String> {
	// ==========================================================
	// Instance Variables
	// ==========================================================
	private final boolean ownsHandles;

	// ==========================================================
	// Constructors
	// ==========================================================
	/**
	 * Create native array of strings from array of strings.
	 *
	 * @param array Strings array to be used for initialization.
	 */
	public StringArray(String[] array) {
		// A null array gives a zero-length array; cloned handles written here are owned by
		// default.
		this(array != null ? array.length : 0, true);
		if (array != null) {
			write(array);
		}
	}

	/**
	 * Allocate memory for the array.
	 *
	 * @param count       Count of strings to be stored in the array.
	 */
	public StringArray(int count) {
		this(count, true);
	}

	/**
	 * Allocate memory for the array.
	 *
	 * @param count       Count of strings to be stored in the array.
	 * @param ownsHandles Indicates whether handles of elements in the array should be freed at array dispose.
	 */
	public StringArray(int count, boolean ownsHandles) {
		super(String.class, count, Native.POINTER_SIZE);
		// The memory is cleared so every slot starts as a null handle; dispose can then free
		// elements that were never written.
		NCore.clear(this, this.size());
		this.ownsHandles = ownsHandles;
	}

	/**
	 * Wrap existing native array.
	 *
	 * @param ptr   Pointer to the native array.
	 * @param count Count of strings.
	 */
	public StringArray(Pointer ptr, int count) {
		this(ptr, count, true, true);
	}

	/**
	 * Wrap existing native array.
	 *
	 * @param ptr         Pointer to the native array.
	 * @param count       Count of strings.
	 * @param ownsPtr     {@code true} if this instance owns the native array.
	 * @param ownsHandles {@code true} if handles of elements in the array should be freed at array dispose.
	 */
	public StringArray(Pointer ptr, int count, boolean ownsPtr, boolean ownsHandles) {
		super(String.class, ptr, count, ownsPtr, Native.POINTER_SIZE);
		this.ownsHandles = ownsHandles;
	}

	// ==========================================================
	// Protected Methods
	// ==========================================================
	@Override
	protected void read(String[] values, int count) {
		for (int i = 0; i < count; i++) {
			HNString hString = new HNString(getPointer(i * Native.POINTER_SIZE));
			if (HNString.NULL.equals(hString)) {
				values[i] = null;
			} else {
				values[i] = NTypes.toString(hString);
			}
		}
	}

	@Override
	protected void write(String[] values) {
		long p = 0;
		for (String value : values) {
			// A null string is stored as a null handle and read back as null.
			if (value == null) {
				setPointer(p, Pointer.NULL);
			} else {
				NStringWrapper s = new NStringWrapper(value);
				try {
					// The clone outlives the temporary wrapper disposed below, and this array's
					// dispose frees it when ownsHandles is set.
					HNString cs = NTypes.clone(s.getHandle());
					setPointer(p, cs.getPointer());
				} finally {
					s.dispose();
				}
			}
			p += Native.POINTER_SIZE;
		}
	}

	@Override
	protected void dispose(boolean disposing) {
		// Element handles are freed before super.dispose releases the array memory that holds
		// them.
		if (ownsHandles) {
			NTypes.freeStringElements(this, count);
		}
		super.dispose(disposing);
	}
}

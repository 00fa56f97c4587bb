package com.pelnenor.jna.ptr;

import com.pelnenor.jna.NativeSize;
import com.sun.jna.ptr.ByReference;

/**
 * Provides {@link ByReference} functionality for {@link NativeSize} (size_t).
 *
 */
public final class NativeSizeByReference extends ByReference {

	/**
	 * Creates instance of this class with zero value.
	 */
	public NativeSizeByReference() {
		super(NativeSize.SIZE);
		// Zeroed over the full size_t width, 4 or 8 bytes.
		getPointer().setMemory(0, NativeSize.SIZE, (byte) 0);
	}

	/**
	 * Gets value of this value object.
	 *
	 * @return {@link NativeSize} value of this object.
	 */
	public final NativeSize getValue() {
		// The width follows NativeSize.SIZE. An 8 reads a long, and any other size reads an int.
		return new NativeSize(NativeSize.SIZE == 8 ? getPointer().getLong(0) : getPointer().getInt(0));
	}

}

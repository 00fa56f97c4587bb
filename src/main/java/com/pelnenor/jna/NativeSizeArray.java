package com.pelnenor.jna;

import com.sun.jna.Pointer;

/**
 * Provides functionality for using array of NSize on native side.
 *
 * @see NativeArray
 * @see NativeSize
 */
public final class NativeSizeArray extends NativeArray<NativeSize> {

	// ==========================================================
	// Instance Variables
	// ==========================================================

	private boolean isUnsigned;

	// ==========================================================
	// Constructors
	// ==========================================================

	/**
	 * Create native array of native size from array of int numbers.
	 *
	 * @param array       Int array to be used for initialization.
	 * @param isUnsigned  Indicates whether native size should be considered as unsigned, {@code true} - unsigned.
	 */
	public NativeSizeArray(int[] array, boolean isUnsigned) {
		// A null array gives a zero-length native array and nothing is written; the same holds for
		// the long and NativeSize overloads.
		this(array != null ? array.length : 0, isUnsigned);
		if (array != null) {
			write(array);
		}
	}

	/**
	 * Create native array of native size from array of long numbers.
	 *
	 * @param array       Long array to be used for initialization.
	 * @param isUnsigned  Indicates whether native size should be considered as unsigned, {@code true} - unsigned.
	 */
	public NativeSizeArray(long[] array, boolean isUnsigned) {
		this(array != null ? array.length : 0, isUnsigned);
		if (array != null) {
			write(array);
		}
	}

	/**
	 * Create native array from array of NativeSize elements.
	 *
	 * @param array       Native size array to be used for initialization.
	 * @param isUnsigned  Indicates whether native size should be considered as unsigned, {@code true} - unsigned.
	 */
	public NativeSizeArray(NativeSize[] array, boolean isUnsigned) {
		this(array != null ? array.length : 0, isUnsigned);
		if (array != null) {
			write(array);
		}
	}

	/**
	 * Allocate memory for the array.
	 *
	 * @param count       Count of objects to be stored in the array.
	 * @param isUnsigned  Indicates whether native size should be considered as unsigned, {@code true} - unsigned.
	 */
	public NativeSizeArray(int count, boolean isUnsigned) {
		super(NativeSize.class, count, NativeSize.SIZE);
		this.isUnsigned = isUnsigned;
	}

	/**
	 * Wrap existing native array.
	 *
	 * @param ptr         Pointer to the native array.
	 * @param count       Count of objects.
	 * @param isUnsigned  Indicates whether native size should be considered as unsigned, {@code true} - unsigned.
	 */
	public NativeSizeArray(Pointer ptr, int count, boolean isUnsigned) {
		this(ptr, count, true, isUnsigned);
	}

	/**
	 * Wrap existing native array.
	 *
	 * @param ptr         Pointer to the native array.
	 * @param count       Count of objects.
	 * @param ownsPtr     {@code true} if this instance owns the native array.
	 * @param isUnsigned  Indicates whether native size should be considered as unsigned, {@code true} - unsigned.
	 */
	public NativeSizeArray(Pointer ptr, int count, boolean ownsPtr, boolean isUnsigned) {
		super(NativeSize.class, ptr, count, ownsPtr, NativeSize.SIZE);
		this.isUnsigned = isUnsigned;
	}

	// ==========================================================
	// Private Methods
	// ==========================================================
	private void read(int[] values, int count) {
		for (int i = 0; i < count; i++) {
			if (NativeSize.SIZE == 4) {
				values[i] = getInt(i * NativeSize.SIZE);
				if (isUnsigned && values[i] < 0) {
					throw new ArithmeticException();
				}
			} else {
				long v = getLong(i * NativeSize.SIZE);
				// With 8-byte sizes an unsigned value must lie in 0..Integer.MAX_VALUE and a
				// signed one in the int range, so 3000000000 fails in both modes.
				if ((isUnsigned ? v < 0 : v < Integer.MIN_VALUE) || v > Integer.MAX_VALUE) {
					throw new ArithmeticException();
				}
				values[i] = (int) v;
			}
		}
	}

	/**
	 * Unsigned 4-byte values are widened without sign, so a stored 0xFFFFFFFF becomes 4294967295
	 * rather than -1.
	 */
	private void read(long[] values, int count) {
		for (int i = 0; i < count; i++) {
			if (NativeSize.SIZE == 4) {
				values[i] = getInt(i * NativeSize.SIZE);
				if (isUnsigned) {
					values[i] &= 0xFFFFFFFFL;
				}
			} else {
				values[i] = getLong(i * NativeSize.SIZE);
			}
			// An unsigned 8-byte value at or above 2^63 cannot be held in a Java long, so it is
			// rejected instead of being returned negative.
			if (isUnsigned && values[i] < 0) {
				throw new ArithmeticException();
			}
		}
	}

	/**
	 * Negative ints are rejected in unsigned mode; with 8-byte sizes each int is sign-extended to
	 * a long before it is stored.
	 */
	private void write(int[] values) {
		long p = 0;
		for (int value : values) {
			// The check runs per element while writing, so on failure the elements before it have
			// already been stored.
			if (isUnsigned && value < 0) {
				throw new IllegalArgumentException("One of values elements is less than zero");
			}
			if (NativeSize.SIZE == 4) {
				setInt(p, value);
			} else {
				setLong(p, value);
			}
			p += NativeSize.SIZE;
		}
	}

	/**
	 * With 4-byte sizes the unsigned range is 0..4294967295 and the signed range is the int range;
	 * values above Integer.MAX_VALUE in unsigned mode are stored by their low 32 bits.
	 */
	private void write(long[] values) {
		long p = 0;
		for (long value : values) {
			if (NativeSize.SIZE == 4) {
				if ((isUnsigned ? value < 0 : value < Integer.MIN_VALUE) || value > (isUnsigned ? 4294967295L : Integer.MAX_VALUE)) {
					throw new IllegalArgumentException("One of values elements is less than minimal or greater than maximal value");
				}
				setInt(p, (int) value);
			} else {
				// With 8-byte sizes every long fits, so only negatives in unsigned mode are
				// rejected.
				if (isUnsigned && value < 0) {
					throw new IllegalArgumentException("One of values elements is less than zero");
				}
				setLong(p, value);
			}
			p += NativeSize.SIZE;
		}
	}

	// ==========================================================
	// Protected Methods
	// ==========================================================

	@Override
	protected void read(NativeSize[] values, int count) {
		for (int i = 0; i < count; i++) {
			long v;
			if (NativeSize.SIZE == 4) {
				v = getInt(i * NativeSize.SIZE);
				if (isUnsigned) {
					v &= 0xFFFFFFFFL;
				}
			} else {
				v = getLong(i * NativeSize.SIZE);
			}
			if (isUnsigned && v < 0) {
				throw new ArithmeticException();
			}
			values[i] = new NativeSize(v);
		}
	}

	@Override
	protected void write(NativeSize[] values) {
		long p = 0;
		for (NativeSize value : values) {
			// A null element stops the write with NullPointerException; earlier elements stay
			// written.
			if (value == null) {
				throw new NullPointerException("One of values elements is NULL");
			}
			long v = value.longValue();
			if (NativeSize.SIZE == 4) {
				// Uses the same range rules as the long[] writer, applied to longValue().
				if ((isUnsigned ? v < 0 : v < Integer.MIN_VALUE) || v > (isUnsigned ? 4294967295L : Integer.MAX_VALUE)) {
					throw new IllegalArgumentException("One of values elements is less than minimal or greater than maximal value");
				}
				setInt(p, (int) v);
			} else {
				if (isUnsigned && v < 0) {
					throw new IllegalArgumentException("One of values elements is less than zero");
				}
				setLong(p, v);
			}
			p += NativeSize.SIZE;
		}
	}

	// ==========================================================
	// Getters and Setters
	// ==========================================================

	/**
	 * Converts native array of native size to array of integer numbers.
	 *
	 * @return Array of integer numbers representing value of native size.
	 */
	public int[] getIntArray() {
		return getIntArray(count);
	}

	/**
	 * Converts first count number of elements in native array of native size to array of integer numbers.
	 *
	 * @param count Count of elements to be converted.
	 * @return Array of integer numbers representing value of native size.
	 */
	public int[] getIntArray(int count) {
		// count is not checked against this.count here, unlike the overload that fills an existing
		// array.
		int[] values = new int[count];
		read(values, count);
		return values;
	}

	/**
	 * Fills existing array of integer numbers with elements from native array of native size. Arrays element type should
	 * be integer.
	 *
	 * @param array Array to be filled.
	 * @param count Count of elements to be converted.
	 */
	public void getIntArray(int[] array, int count) {
		if (array == null) {
			throw new NullPointerException("array");
		}
		// Both bounds are checked before reading, so a failure leaves the array untouched; an
		// ArithmeticException from read can still leave it partly filled.
		if (this.count < count) {
			throw new IllegalArgumentException("count is greater than instance count");
		}
		if (array.length < count) {
			throw new IllegalArgumentException("array.length is less than count");
		}
		read(array, count);
	}

	/**
	 * Converts native array of native size to array of long numbers.
	 *
	 * @return Array of long numbers representing value of native size.
	 */
	public long[] getLongArray() {
		return getLongArray(count);
	}

	/**
	 * Converts first count number of elements in native array of native size to array of long numbers.
	 *
	 * @param count Count of elements to be converted.
	 * @return Array of long numbers representing value of native size.
	 */
	public long[] getLongArray(int count) {
		// count is not checked against this.count here, unlike the overload that fills an existing
		// array.
		long[] values = new long[count];
		read(values, count);
		return values;
	}

	/**
	 * Fills existing array of long numbers with elements from native array of native size. Arrays element type should
	 * be long.
	 *
	 * @param array Array to be filled.
	 * @param count Count of elements to be converted.
	 */
	public void getLongArray(long[] array, int count) {
		if (array == null) {
			throw new NullPointerException("array");
		}
		// Both bounds are checked before reading, so a failure leaves the array untouched.
		if (this.count < count) {
			throw new IllegalArgumentException("count is greater than instance count");
		}
		if (array.length < count) {
			throw new IllegalArgumentException("array.length is less than count");
		}
		read(array, count);
	}
}

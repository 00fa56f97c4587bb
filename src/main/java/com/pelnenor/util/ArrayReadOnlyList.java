package com.pelnenor.util;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Read-only list view over an array; the array is not copied.
 */
final class ArrayReadOnlyList<E> extends AbstractList<E> implements RandomAccess {

	private final E[] array;

	ArrayReadOnlyList(E[] array) {
		if (array == null) {
			throw new NullPointerException("array");
		}
		// Kept by reference, so later writes to the array show through this view.
		this.array = array;
	}

	@Override
	public E get(int index) {
		// An out-of-range index throws ArrayIndexOutOfBoundsException from the array access.
		return array[index];
	}

	@Override
	public int size() {
		return array.length;
	}

}

/*
 * Stores values of a short-based type as 2-byte native slots, converting each short back into an
 * element through a reflective constructor. By default the constructor comes from NTypeMap for the
 * element class. Pointer-based arrays own their pointer unless told otherwise.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NShortType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class NShortTypeArray<E extends NShortType> extends NativeArray<E> {

	private Constructor<E> constructor;

	public NShortTypeArray(Class<E> elementClass, E[] array) {
		this(elementClass, array != null ? array.length : 0);
		if (array != null) {
			write(array);
		}
	}

	public NShortTypeArray(Class<E> elementClass, int count) {
		this(elementClass, count, NTypeMap.getShortTypeConstructor(elementClass));
	}

	public NShortTypeArray(Class<E> elementClass, int count, Constructor<E> constructor) {
		// Short.SIZE / Byte.SIZE is 16 / 8, which gives 2 bytes per element.
		super(elementClass, count, Short.SIZE / Byte.SIZE);
		if (constructor == null) {
			throw new NullPointerException("constructor");
		}

		this.constructor = constructor;
	}

	public NShortTypeArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true);
	}

	public NShortTypeArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr) {
		this(elementClass, ptr, count, ownsPtr, NTypeMap.getShortTypeConstructor(elementClass));
	}

	public NShortTypeArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, Constructor<E> constructor) {
		super(elementClass, ptr, count, ownsPtr, Short.SIZE / Byte.SIZE);

		if (constructor == null) {
			throw new NullPointerException("constructor");
		}

		this.constructor = constructor;
	}

	@Override
	protected void read(E[] values, int count) {
		for (int i = 0; i < count; i++) {
			short value = getShort(i * 2);
			try {
				// The constructor is called with the raw short. Reflection failures are rethrown
				// unchecked, so read declares no checked exceptions.
				values[i] = constructor.newInstance(value);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void write(E[] values) {
		long p = 0;
		for (E value : values) {
			// A null element stops the write, and the elements before it stay written.
			if (value == null) {
				throw new NullPointerException("One of values elements is NULL");
			}
			setShort(p, value.getValue());
			p += 2;
		}
	}

}

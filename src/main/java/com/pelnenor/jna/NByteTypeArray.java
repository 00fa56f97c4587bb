/*
 * Stores NByteType values one byte each, building elements on read through a reflected constructor
 * that takes the byte. The constructor comes from NTypeMap.getByteTypeConstructor unless given,
 * and a null one is rejected at construction. Write stores getValue() of each element and rejects
 * null elements.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NByteType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class NByteTypeArray<E extends NByteType> extends NativeArray<E> {

	private Constructor<E> constructor;

	public NByteTypeArray(Class<E> elementClass, E[] array) {
		this(elementClass, array != null ? array.length : 0);
		if (array != null) {
			write(array);
		}
	}

	public NByteTypeArray(Class<E> elementClass, int count) {
		this(elementClass, count, NTypeMap.getByteTypeConstructor(elementClass));
	}

	public NByteTypeArray(Class<E> elementClass, int count, Constructor<E> constructor) {
		super(elementClass, count, 1);
		// Checked after super, so the base has already been constructed when this throws.
		if (constructor == null)
			throw new NullPointerException("constructor");
		this.constructor = constructor;
	}

	public NByteTypeArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true);
	}

	public NByteTypeArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr) {
		this(elementClass, ptr, count, ownsPtr, NTypeMap.getByteTypeConstructor(elementClass));
	}

	public NByteTypeArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, Constructor<E> constructor) {
		super(elementClass, ptr, count, ownsPtr, 1);
		if (constructor == null)
			throw new NullPointerException("constructor");
		this.constructor = constructor;
	}

	@Override
	protected void read(E[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Offsets step by 1, e.g. slot 5 at byte 5.
			byte value = getByte(i * 1);
			try {
				// Reflection failures surface as unchecked RuntimeException wrapping the cause, so
				// callers need no checked-exception handling.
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
			if (value == null) {
				// Slots before the null element have already been written when this throws.
				throw new NullPointerException("One of values elements is NULL");
			}
			setByte(p, value.getValue());
			p += 1;
		}
	}

}

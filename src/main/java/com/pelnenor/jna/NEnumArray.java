/*
 * Stores NEnum constants as 4-byte native ints. Write stores each constant's getValue(); read
 * passes each int to a static method, by default the one from NTypeMap.getEnumGetMethod, and casts
 * the result to the element class. Constructors that take an array size the memory to its length,
 * or 0 for null, and then write it.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class NEnumArray<E extends Enum<E> & NEnum> extends NativeArray<E> {

	/**
	 * Static lookup method invoked with a null target and one int argument; must not be null.
	 */
	private Method getMethod;

	public NEnumArray(Class<E> elementClass, E[] array) {
		this(elementClass, array != null ? array.length : 0);
		if (array != null) {
			write(array);
		}
	}

	public NEnumArray(Class<E> elementClass, int count) {
		this(elementClass, count, NTypeMap.getEnumGetMethod(elementClass));
	}

	public NEnumArray(Class<E> elementClass, E[] array, Method getMethod) {
		this(elementClass, array != null ? array.length : 0, getMethod);
		if (array != null) {
			write(array);
		}
	}

	public NEnumArray(Class<E> elementClass, int count, Method getMethod) {
		super(elementClass, count, 4);
		if (getMethod == null) {
			throw new NullPointerException("getMethod");
		}
		this.getMethod = getMethod;
	}

	public NEnumArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true);
	}

	public NEnumArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr) {
		this(elementClass, ptr, count, ownsPtr, NTypeMap.getEnumGetMethod(elementClass));
	}

	public NEnumArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, Method getMethod) {
		super(elementClass, ptr, count, ownsPtr, 4);
		if (getMethod == null) {
			throw new NullPointerException("getMethod");
		}
		this.getMethod = getMethod;
	}

	@Override
	protected void read(E[] values, int count) {
		for (int i = 0; i < count; i++) {
			int value = getInt(i * 4);
			try {
				// Reflection failures become RuntimeException; a result that is not an instance of
				// elementClass makes the cast throw ClassCastException.
				values[i] = elementClass.cast(getMethod.invoke(null, value));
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
				// Elements before the null one are already written when this throws.
				throw new NullPointerException("One of values elements is NULL");
			}
			setInt(p, value.getValue());
			p += 4;
		}
	}

}

/*
 * Stores EnumSets of NEnum constants as 4-byte native ints. Write converts each set with
 * NTypes.getValue; read passes each int to a static method, by default from
 * NTypeMap.getEnumGetSetMethod, to rebuild the set. The element class given to the constructors is
 * used only to look up that method; the base class receives EnumSet.class.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;

/**
 * Needed for the double cast of EnumSet.class to Class<EnumSet<E>>, which generics cannot express
 * directly.
 */
@SuppressWarnings("unchecked")
public final class NEnumSetArray<E extends Enum<E> & NEnum> extends NativeArray<EnumSet<E>> {

	private Method getSetMethod;

	public NEnumSetArray(Class<E> elementClass, EnumSet<E>[] array) {
		this(elementClass, array != null ? array.length : 0);
		if (array != null) {
			write(array);
		}
	}

	public NEnumSetArray(Class<E> elementClass, int count) {
		this(elementClass, count, NTypeMap.getEnumGetSetMethod(elementClass));
	}

	public NEnumSetArray(Class<E> elementClass, EnumSet<E>[] array, Method getSetMethod) {
		this(elementClass, array != null ? array.length : 0, getSetMethod);
		if (array != null) {
			write(array);
		}
	}

	public NEnumSetArray(Class<E> elementClass, int count, Method getSetMethod) {
		super((Class<EnumSet<E>>) (Class<?>) EnumSet.class, count, 4);
		if (getSetMethod == null) {
			throw new NullPointerException("getSetMethod");
		}
		this.getSetMethod = getSetMethod;
	}

	public NEnumSetArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true);
	}

	public NEnumSetArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr) {
		this(elementClass, ptr, count, ownsPtr, NTypeMap.getEnumGetSetMethod(elementClass));
	}

	public NEnumSetArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, Method getSetMethod) {
		super((Class<EnumSet<E>>) (Class<?>) EnumSet.class, ptr, count, ownsPtr, 4);
		if (getSetMethod == null) {
			throw new NullPointerException("getSetMethod");
		}
		this.getSetMethod = getSetMethod;
	}

	@Override
	protected void read(EnumSet<E>[] values, int count) {
		for (int i = 0; i < count; i++) {
			int value = getInt(i * 4);
			try {
				// elementClass here is the inherited field, EnumSet.class, so the cast only checks
				// that the result is some EnumSet; reflection failures become RuntimeException.
				values[i] = elementClass.cast(getSetMethod.invoke(null, value));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void write(EnumSet<E>[] values) {
		long p = 0;
		for (EnumSet<E> value : values) {
			if (value == null) {
				// Earlier slots are already written when a null element throws.
				throw new NullPointerException("One of values elements is NULL");
			}
			setInt(p, NTypes.getValue(value));
			p += 4;
		}
	}

}

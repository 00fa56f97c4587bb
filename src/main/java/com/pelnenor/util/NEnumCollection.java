/*
 * Adapts a native single-level collection of int-coded enum values to Java enum constants E. It
 * has the same shape as the base-indexed variant without the baseIndex argument. Each operation
 * fetches the owner's handle, calls an abstract native method and checks its status with
 * NResult.check. Enum values are sent as getValue() ints and read back through the enum's static
 * get method, which is looked up once and cached. Bulk reads either take over a native-allocated
 * buffer or fill a caller-sized NEnumArray, depending on supportsGetAllOut().
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("all")
public abstract class NEnumCollection<E extends Enum<E> & NEnum> extends NSimpleCollection<E> {
	/**
	 * Lazy cache for the enum lookup method; the boolean lets a null lookup result count as
	 * already fetched.
	 */
	private boolean getMethodObtained;
	private Method getMethod;

	private final Method getGetMethod() {
		if (!getMethodObtained) {
			getMethod = NTypeMap.getEnumGetMethod(cls);
			getMethodObtained = true;
		}
		return getMethod;
	}
	
	protected NEnumCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}

	@Override
	protected boolean supportsGetAll() {
		return true;
	}

	@Override
	protected final E getInternal(int index) {
		final IntByReference rValue = new IntByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, rValue));
		try {
			// The raw int is mapped to a constant by invoking the static get method reflectively;
			// IllegalAccessException and InvocationTargetException are wrapped in
			// RuntimeException.
			return cls.cast(getGetMethod().invoke(null, rValue.getValue()));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (final InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final int getAllInternal(E[] a) {
		if (supportsGetAllOut()) {
			final PointerByReference rarValues = new PointerByReference();
			final IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), rarValues, rValueCount));
			Pointer arValues = rarValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				// Until this wrapper exists, the outer finally frees arValues; after it exists,
				// arValues is nulled so only values.dispose() releases the buffer.
				final NEnumArray<E> values = new NEnumArray<E>(cls, arValues, valueCount, true);
				// values now owns the native buffer
				arValues = null;
				valueCount = 0;
				try {
					// How many elements land in a is set by the native buffer's length, which is
					// also the value returned.
					values.getObjectArray(a, values.length());
					return values.length();
				} finally {
					values.dispose();
				}
			} finally {
				NCore.free(arValues);
			}
		} else {
			// The caller's array length is the capacity; NResult.check returns the native result,
			// which becomes the count copied back, for example 2 of 5 slots.
			int count = a.length;
			final NEnumArray<E> values = new NEnumArray<E>(cls, count, getGetMethod());
			try {
				count = NResult.check(getAllNative(NObject.toHandle(owner), values, count));
				values.getObjectArray(a, count);
				return count;
			} finally {
				values.dispose();
			}
		}
	}

	@Override
	protected final E[] getAllOutInternal() {
		final PointerByReference rarValues = new PointerByReference();
		final IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), rarValues, rValueCount));
		Pointer arValues = rarValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			// Ownership of the native buffer moves to values as in getAllInternal, and a fresh
			// array of its elements is returned.
			final NEnumArray<E> values = new NEnumArray<E>(cls, arValues, valueCount, true);
			// values now owns the native buffer
			arValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NCore.free(arValues);
		}
	}

	@Override
	protected final void setInternal(int index, E value) {
		// Rejecting null here avoids calling getValue() on it and sending nothing meaningful to
		// the native setter.
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(setNative(NObject.toHandle(owner), index, value.getValue()));
	}

	@Override
	protected final void addPlainInternal(E value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(addNative(NObject.toHandle(owner), value.getValue()));
	}

	@Override
	protected final int addWithOutIndexInternal(E value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		final IntByReference rIndex = new IntByReference();
		// The native call reports through rIndex the position where the value was stored, and that
		// index is returned.
		NResult.check(addWithOutIndexNative(NObject.toHandle(owner), value.getValue(), rIndex));
		return rIndex.getValue();
	}

	@Override
	protected final void addInternal(int index, E value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(addNative(NObject.toHandle(owner), index, value.getValue()));
	}

	@Override
	protected final int removeWithOutIndexInternal(E value) {
		final IntByReference rIndex = new IntByReference();
		NResult.check(removeWithOutIndexNative(NObject.toHandle(owner), value.getValue(), rIndex));
		return rIndex.getValue();
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		// List conversion reuses the read-only collection's converter, so raw item buffers become
		// enum arrays the same way in both classes.
		return new NEnumReadOnlyCollection.TheItemsToArray<E>(cls);
	}

	protected abstract int getNative(HNObject handle, int index, IntByReference rValue);

	protected abstract int getAllNative(HNObject handle, NEnumArray<E> values, int count);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	protected abstract int setNative(HNObject handle, int index, int value);

	protected abstract int addNative(HNObject handle, int value);

	protected abstract int addWithOutIndexNative(HNObject handle, int value, IntByReference rIndex);

	protected abstract int addNative(HNObject handle, int index, int value);

	protected abstract int removeWithOutIndexNative(HNObject handle, int value, IntByReference rIndex);
}

/*
 * Adapts a native collection of collections of int-coded enum values to Java enum constants E,
 * with baseIndex picking the inner collection. Subclasses supply the native entry points declared
 * abstract at the end. Each Internal method takes the owner's handle, calls one of those entry
 * points and passes its status to NResult.check. Values go in through value.getValue() and come
 * back through the enum's static get method. Bulk reads take one of two paths: when
 * supportsGetAllOut() holds, the native side allocates and hands over a buffer; otherwise a
 * caller-sized NEnumArray is filled in place.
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
public abstract class NEnumArrayCollection<E extends Enum<E> & NEnum, EBase> extends NAbstractArrayCollection<E, EBase> {
	/**
	 * The flag separates "not yet looked up" from a lookup that returned null, so once a result is
	 * stored, even null, NTypeMap is not asked again.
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

	protected NEnumArrayCollection(Class<E> cls, NObject owner, NAbstractCollection<EBase> baseCollection) {
		super(cls, owner, baseCollection);
	}

	@Override
	protected boolean supportsGetAll() {
		return true;
	}

	@Override
	protected final E getInternal(int baseIndex, int index) {
		final IntByReference rValue = new IntByReference();
		// The native side writes the raw int into rValue; the cached static method, invoked with a
		// null receiver, turns it into the constant, and reflection failures are rethrown
		// unchecked.
		NResult.check(getNative(NObject.toHandle(owner), baseIndex, index, rValue));
		try {
			return cls.cast(getGetMethod().invoke(null, rValue.getValue()));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (final InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final int getAllInternal(int baseIndex, E[] a) {
		// The out-buffer path lets the native side decide how many values come back; the other
		// path caps them at a.length.
		if (supportsGetAllOut()) {
			final PointerByReference rarValues = new PointerByReference();
			final IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), baseIndex, rarValues, rValueCount));
			Pointer arValues = rarValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				// If this constructor throws, arValues is still set and the outer finally frees
				// the buffer; once it succeeds, nulling arValues keeps that finally from freeing
				// memory that values.dispose() now releases.
				final NEnumArray<E> values = new NEnumArray<E>(cls, arValues, valueCount, true);
				// values now owns the native buffer
				arValues = null;
				valueCount = 0;
				try {
					values.getObjectArray(a, values.length());
					return values.length();
				} finally {
					values.dispose();
				}
			} finally {
				NCore.free(arValues);
			}
		} else {
			int count = a.length;
			// The get method is handed to the array so it can turn the raw ints the native call
			// writes into constants.
			final NEnumArray<E> values = new NEnumArray<E>(cls, count, getGetMethod());
			try {
				// The capacity offered is a.length and NResult.check's result is used as the
				// count: with a of length 8 and a result of 3, only a[0..2] are written and 3 is
				// returned.
				count = NResult.check(getAllNative(NObject.toHandle(owner), baseIndex, values, count));
				values.getObjectArray(a, count);
				return count;
			} finally {
				values.dispose();
			}
		}
	}

	@Override
	protected final E[] getAllOutInternal(int baseIndex) {
		final PointerByReference rarValues = new PointerByReference();
		final IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), baseIndex, rarValues, rValueCount));
		Pointer arValues = rarValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			// Same ownership handoff as the out-buffer path above, but the result array is sized
			// from the buffer itself rather than from a caller's array.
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
	protected final void setInternal(int baseIndex, int index, E value) {
		// Null is rejected before any native call because value.getValue() supplies the int sent
		// across.
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(setNative(NObject.toHandle(owner), baseIndex, index, value.getValue()));
	}

	@Override
	protected final void addPlainInternal(int baseIndex, E value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(addNative(NObject.toHandle(owner), baseIndex, value.getValue()));
	}

	@Override
	protected final int addWithOutIndexInternal(int baseIndex, E value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		final IntByReference rIndex = new IntByReference();
		NResult.check(addWithOutIndexNative(NObject.toHandle(owner), baseIndex, value.getValue(), rIndex));
		return rIndex.getValue();
	}

	@Override
	protected final void addInternal(int baseIndex, int index, E value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(addNative(NObject.toHandle(owner), baseIndex, index, value.getValue()));
	}

	@Override
	protected final int removeWithOutIndexInternal(int baseIndex, E value) {
		final IntByReference rIndex = new IntByReference();
		NResult
				.check(removeWithOutIndexNative(NObject.toHandle(owner), baseIndex, value.getValue(), rIndex));
		return rIndex.getValue();
	}

	/**
	 * Each native entry point returns a status code that the callers above pass to NResult.check;
	 * out-values come back through the reference arguments.
	 */
	protected abstract int getNative(HNObject handle, int baseIndex, int index,
			IntByReference rValue);

	protected abstract int getAllNative(HNObject handle, int baseIndex, NEnumArray<E> values,
			int count);

	protected abstract int getAllOutNative(HNObject handle, int baseIndex,
			PointerByReference rarValues,
			IntByReference rValueCount);

	protected abstract int setNative(HNObject handle, int baseIndex, int index, int value);

	protected abstract int addNative(HNObject handle, int baseIndex, int value);

	protected abstract int addWithOutIndexNative(HNObject handle, int baseIndex, int value,
			IntByReference rIndex);

	protected abstract int addNative(HNObject handle, int baseIndex, int index, int value);

	protected abstract int removeWithOutIndexNative(HNObject handle, int baseIndex, int value,
			IntByReference rIndex);
}

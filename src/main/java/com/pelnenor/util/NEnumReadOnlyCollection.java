/*
 * Exposes a native read-only collection of int-coded enum values as Java enum constants E. Single
 * reads convert one native int through the enum's cached static get method. Bulk reads either take
 * ownership of a native-allocated buffer or fill a caller-sized NEnumArray. The nested
 * TheItemsToArray turns a raw item buffer into an enum array for the base class's list conversion,
 * and NEnumCollection reuses it as well.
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
public abstract class NEnumReadOnlyCollection<E extends Enum<E> & NEnum> extends NSimpleReadOnlyCollection<E> {
	/**
	 * Holds the reflective enum lookup after the first call; getMethodObtained stays true even if
	 * the lookup returned null.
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

	protected NEnumReadOnlyCollection(Class<E> cls, NObject owner) {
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
			// Invoked with a null receiver because the get method is static; its result is cast to
			// cls, so a lookup yielding another type fails here.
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
				// If wrapping throws, the outer finally frees arValues; on success arValues is
				// nulled and the buffer is released by values.dispose() instead.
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
			// Without an out-buffer entry point the array's length bounds the read, and the count
			// NResult.check passes back decides how many slots of a are filled.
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

	/**
	 * Converter handed to NSimpleReadOnlyCollection; it carries only the enum class, so one
	 * instance can convert any number of buffers.
	 */
	static final class TheItemsToArray<E extends Enum<E> & NEnum> implements
			NSimpleReadOnlyCollection.ItemsToArray {
		final Class<E> cls;

		public TheItemsToArray(Class<E> cls) {
			this.cls = cls;
		}

		@Override
		public Object[] convert(Pointer arItems, int itemCount) {
			// The false flag, unlike the true used where the comments say the array owns the
			// buffer, leaves arItems with the caller; dispose() here only ends the wrapper.
			final NEnumArray<E> items = new NEnumArray<E>(cls, arItems, itemCount, false);
			try {
				return items.getObjectArray();
			} finally {
				items.dispose();
			}
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new TheItemsToArray<E>(cls);
	}

	protected abstract int getNative(HNObject handle, int index, IntByReference rValue);

	protected abstract int getAllNative(HNObject handle, NEnumArray<E> values, int count);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);
}

/*
 * Read-only counterpart of the structure collection: exposes a native list of structures owned by
 * owner as Java objects of E. Single items are read through a temporary S. Bulk reads use either a
 * native-allocated array or a buffer sized by the caller. The dispose method of S is looked up
 * once and given to every array wrapper and to TheItemsToArray, which the base class obtains
 * through getItemsToList to convert raw structure arrays.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Method;

public abstract class NStructureReadOnlyCollection<E, S extends NStructure<E>> extends NSimpleReadOnlyCollection<E> {

	private final Class<S> structureClass;

	/**
	 * The flag keeps a null result, meaning S needs no disposal, from being looked up again on
	 * each call.
	 */
	private boolean disposeMethodObtained;
	private Method disposeMethod;

	protected NStructureReadOnlyCollection(Class<E> cls, Class<S> structureClass, NObject owner) {
		super(cls, owner);
		if (structureClass == null) throw new NullPointerException("structureClass");
		this.structureClass = structureClass;
	}

	private final Method getDisposeMethod() {
		if (!disposeMethodObtained) {
			disposeMethod = NTypeMap.getStructureDisposeMethod(structureClass);
			disposeMethodObtained = true;
		}

		return disposeMethod;
	}

	@Override
	protected boolean supportsGetAll() {
		return getDisposeMethod() == null;
	}

	@Override
	protected final E getInternal(int index) {
		try {
			S value = structureClass.newInstance();
			try {
				NResult.check(getNative(NObject.toHandle(owner), index, value));
				try {
					return value.getObject();
				} finally {
					value.disposeContent();
				}
			} finally {
				value.dispose();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final int getAllInternal(E[] a) {
		// Prefers the native-allocated array when the subclass supports it; otherwise allocates
		// a.length structures for the native call to fill.
		if (supportsGetAllOut()) {
			PointerByReference rarValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), rarValues, rValueCount));

			Pointer arValues = rarValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				NStructureArray<E, S> values = new NStructureArray<>(cls, structureClass, arValues, valueCount, true, true, getDisposeMethod());
				// Ownership has passed to the wrapper; the outer finally now sees null and zero
				// and frees the raw array only if wrapping threw.
				arValues = null;
				valueCount = 0;
				try {
					values.getObjectArray(a, values.length());
					return values.length();
				} finally {
					values.dispose();
				}
			} finally {
				NTypes.disposeArray(structureClass, arValues, valueCount, getDisposeMethod());
			}
		} else {
			int count = a.length;
			NStructureArray<E, S> values = new NStructureArray<>(cls, structureClass, count, true, getDisposeMethod());
			try {
				// The checked result is the count actually written, for example 3 for a 10-slot
				// buffer, and only those 3 entries of a are filled.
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
		PointerByReference rarValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), rarValues, rValueCount));

		Pointer arValues = rarValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NStructureArray<E, S> values = new NStructureArray<>(cls, structureClass, arValues, valueCount, true, true, getDisposeMethod());
			arValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NTypes.disposeArray(structureClass, arValues, valueCount, getDisposeMethod());
		}
	}

	/**
	 * Converter handed to the base class. It holds just the element class, the structure class and
	 * the dispose method, so the mutable collection can share it.
	 */
	static final class TheItemsToArray<E, S extends NStructure<E>> implements ItemsToArray {

		final Class<E> cls;
		final Class<S> structureClass;
		final Method disposeMethod;

		public TheItemsToArray(Class<E> cls, Class<S> structureClass, Method disposeMethod) {
			this.cls = cls;
			this.structureClass = structureClass;
			this.disposeMethod = disposeMethod;
		}

		@Override
		public Object[] convert(Pointer arItems, int itemCount) {
			NStructureArray<E, S> items = new NStructureArray<>(cls, structureClass, arItems, itemCount, false, false, disposeMethod);
			try {
				return items.getObjectArray();
			} finally {
				items.dispose();
			}
		}
	}

	@Override
	protected final ItemsToArray getItemsToList() {
		return new TheItemsToArray<>(cls, structureClass, getDisposeMethod());
	}

	/**
	 * Each hook returns a native status code that is checked with NResult.check.
	 */
	protected abstract int getNative(HNObject object, int index, S value);

	protected abstract int getAllNative(HNObject object, NStructureArray<E, S> values, int count);

	protected abstract int getAllOutNative(HNObject object, PointerByReference rarValues, IntByReference rValueCount);
}

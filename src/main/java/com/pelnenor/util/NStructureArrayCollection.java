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

/**
 * Defines methods to maniplulate collections of structures stored in native code.
 *
 * @param <E>
 *            the type of the elements in this list
 */
public abstract class NStructureArrayCollection<E, S extends NStructure<E>, EBase> extends NAbstractArrayCollection<E, EBase> {

	private final Class<S> structureClass;

	/**
	 * Separate flag because a null dispose method is a valid cached result; testing disposeMethod
	 * for null alone would repeat the lookup.
	 */
	private boolean disposeMethodObtained;
	private Method disposeMethod;

	protected NStructureArrayCollection(Class<E> cls, Class<S> structureClass, NObject owner, NAbstractCollection<EBase> baseCollection) {
		super(cls, owner, baseCollection);
		if (structureClass == null) {
			throw new NullPointerException("structureClass");
		}
		this.structureClass = structureClass;
	}

	private Method getDisposeMethod() {
		if (!disposeMethodObtained) {
			// Lookup is lazy and cached on first use; this is not synchronized.
			disposeMethod = NTypeMap.getStructureDisposeMethod(structureClass);
			disposeMethodObtained = true;
		}
		return disposeMethod;
	}

	@Override
	protected boolean supportsEquality() {
		// Structure elements are not compared by value, so removeEx, removeAll and retainAll throw
		// UnsupportedOperationException.
		return false;
	}

	@Override
	protected boolean supportsGetAll() {
		// Fill-style retrieval is offered only when the structure has no dispose method.
		return getDisposeMethod() == null;
	}

	/**
	 * Gets the element at a given index inside a given item of base collection.
	 *
	 * @param baseIndex
	 *            The index of an item inside its collection.
	 * @param index
	 *            The index of an element in the array.
	 * @param value
	 *            Structure which receives the element.
	 */
	protected abstract int getNative(HNObject hObject, int baseIndex, int index, S value);

	@Override
	protected final E getInternal(int baseIndex, int index) {
		try {
			// A new structure is created per call and released in nested finally blocks: content
			// first, then the structure, even when the native call fails.
			final S value = structureClass.newInstance();
			try {
				NResult.check(getNative(NObject.toHandle(owner), baseIndex, index, value));
				try {
					// The Java object is read before disposeContent frees the native content it is
					// built from.
					return value.getObject();
				} finally {
					value.disposeContent();
				}
			} finally {
				value.dispose();
			}
		} catch (InstantiationException e) {
			// Reflection failures are rethrown unchecked because the overridden method declares no
			// checked exceptions.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets all the elements inside a given item of base collection.
	 *
	 * @param baseIndex
	 *            The index of an item inside its collection.
	 * @param values
	 *            An array with length of at least number of elements which receives the list of elements.
	 * @return the actual number of elements inside the array.
	 */
	protected abstract int getAllNative(HNObject hObject, int baseIndex, NStructureArray<E, S> values, int count);

	/**
	 * Gets all the elements inside a given item of base collection.
	 *
	 * @param baseIndex
	 *            The index of an item inside its collection.
	 * @param rarValues
	 *            A pointer to unallocated block of memory which receives a reference to array with requested elements.
	 * @param rValueCount
	 *            A pointer to an integer where the number of requested elements will be stored.
	 */
	protected abstract int getAllOutNative(HNObject hObject, int baseIndex, PointerByReference rarValues, IntByReference rValueCount);

	@Override
	protected final int getAllInternal(int baseIndex, E[] a) {
		if (supportsGetAllOut()) {
			final PointerByReference rarValues = new PointerByReference();
			final IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), baseIndex, rarValues, rValueCount));
			Pointer arValues = rarValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				// The wrapper takes ownership of the native array; the local pointer and count are
				// cleared so the outer finally does not free it a second time.
				final NStructureArray<E, S> values = new NStructureArray<E, S>(cls, structureClass, arValues, valueCount, true, true,
						getDisposeMethod());
				arValues = null;
				valueCount = 0;
				try {
					values.getObjectArray(a, values.length());
					return values.length();
				} finally {
					values.dispose();
				}
			} finally {
				// Frees the native array only if the wrapper was never created; once it was,
				// arValues is null and the count is zero.
				NTypes.disposeArray(structureClass, arValues, valueCount, getDisposeMethod());
			}
		} else {
			// The caller's array length caps how many structures native code may write.
			int count = a.length;
			final NStructureArray<E, S> values = new NStructureArray<E, S>(cls, structureClass, count, true, getDisposeMethod());
			try {
				// NResult.check returns the native result, used here as the number of elements
				// actually written, which may be fewer than requested.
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
			final NStructureArray<E, S> values = new NStructureArray<E, S>(cls, structureClass, arValues, valueCount, true, true,
					getDisposeMethod());
			// Ownership has moved to the wrapper; clearing these keeps the finally below from
			// freeing the array twice.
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
	 * Sets the element at a given index inside a given item of base collection.
	 *
	 * @param baseIndex
	 *            The index of an item inside its collection.
	 * @param index
	 *            The index of an element in the array.
	 * @param value
	 *            Element to be assigned.
	 */
	protected abstract int setNative(HNObject hObject, int baseIndex, int index, S value);

	@Override
	protected final void setInternal(int baseIndex, int index, E value) {
		try {
			final S v = structureClass.newInstance();
			try {
				// setObject copies the element into the structure before the native call; the
				// native content is disposed after the call whether or not it succeeded.
				v.setObject(value);
				try {
					NResult.check(setNative(NObject.toHandle(owner), baseIndex, index, v));
				} finally {
					v.disposeContent();
				}
			} finally {
				v.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds structure to array.
	 *
	 * @param baseIndex
	 *            The index of an item inside its collection.
	 * @param value
	 *            Element to be added.
	 */
	protected abstract int addNative(HNObject hObject, int baseIndex, S value);

	@Override
	protected final void addPlainInternal(int baseIndex, E value) {
		try {
			final S v = structureClass.newInstance();
			try {
				v.setObject(value);
				try {
					NResult.check(addNative(NObject.toHandle(owner), baseIndex, v));
				} finally {
					v.disposeContent();
				}
			} finally {
				v.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract int addWithOutIndexNative(HNObject hObject, int baseIndex, S value, IntByReference rIndex);

	@Override
	protected final int addWithOutIndexInternal(int baseIndex, E value) {
		try {
			final S v = structureClass.newInstance();
			try {
				v.setObject(value);
				try {
					final IntByReference rIndex = new IntByReference();
					NResult.check(addWithOutIndexNative(NObject.toHandle(owner), baseIndex, v, rIndex));
					return rIndex.getValue();
				} finally {
					v.disposeContent();
				}
			} finally {
				v.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Inserts element to array at specified position
	 *
	 * @param baseIndex
	 *            The index of an item inside its collection.
	 * @param index
	 *            The index of an element in the array.
	 * @param value
	 *            Element to be inserted.
	 */
	protected abstract int addNative(HNObject hObject, int baseIndex, int index, S value);

	@Override
	protected final void addInternal(int baseIndex, int index, E value) {
		try {
			final S v = structureClass.newInstance();
			try {
				v.setObject(value);
				try {
					NResult.check(addNative(NObject.toHandle(owner), baseIndex, index, v));
				} finally {
					v.disposeContent();
				}
			} finally {
				v.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected final int removeWithOutIndexInternal(int baseIndex, E value) {
		throw new UnsupportedOperationException();
	}

}

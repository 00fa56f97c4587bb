/*
 * Adapts a native list of fixed-layout structures held by the owner object to a mutable Java
 * collection of E. Every single-item read or write goes through a freshly created S. Writes fill
 * it with setObject and pass it to a native call. Reads let the native call fill it and convert it
 * with getObject. Both release the structure's content before the structure itself. Subclasses
 * supply only the native entry points declared at the end, and the lazily looked-up dispose method
 * of S is passed to every bulk path.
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

public abstract class NStructureCollection<E, S extends NStructure<E>> extends NSimpleCollection<E> {

	private final Class<S> structureClass;

	/**
	 * A separate flag is needed because a null dispose method is a valid cached answer; testing
	 * disposeMethod for null alone would repeat the type-map lookup on every call.
	 */
	private boolean disposeMethodObtained;
	private Method disposeMethod;

	protected NStructureCollection(Class<E> cls, Class<S> structureClass, NObject owner) {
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
	protected boolean supportsEquality() {
		return false;
	}

	/**
	 * Bulk retrieval is offered only when S has no dispose method.
	 */
	@Override
	protected boolean supportsGetAll() {
		return getDisposeMethod() == null;
	}

	/**
	 * Reads one element: S comes from its no-argument constructor, the native call fills it, and
	 * getObject converts it. disposeContent runs before dispose so that nested native data is
	 * released while the structure still exists. Reflection failures are rethrown as unchecked
	 * exceptions.
	 */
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
		// Chooses between two strategies: take an array the native side allocates, or pre-size a
		// buffer to a.length and let the native call fill it.
		if (supportsGetAllOut()) {
			PointerByReference rarValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), rarValues, rValueCount));

			Pointer arValues = rarValues.getValue();
			int valueCount = rValueCount.getValue();

			try {
				NStructureArray<E, S> values = new NStructureArray<>(cls, structureClass, arValues, valueCount, true, true, getDisposeMethod());
				// The wrapper now owns the native array, so these are cleared and the outer
				// finally receives null and zero. If the constructor throws before this point,
				// that finally still releases the raw array.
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
				// The checked native result is the number of structures written, which can be
				// below a.length; only that many are converted into a.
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

	@Override
	protected final void setInternal(int index, E value) {
		try {
			S v = structureClass.newInstance();
			try {
				v.setObject(value);
				try {
					NResult.check(setNative(NObject.toHandle(owner), index, v));
				} finally {
					v.disposeContent();
				}
			} finally {
				v.dispose();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final void addPlainInternal(E value) {
		try {
			S v = structureClass.newInstance();
			try {
				v.setObject(value);
				try {
					NResult.check(addNative(NObject.toHandle(owner), v));
				} finally {
					v.disposeContent();
				}
			} finally {
				v.dispose();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final int addWithOutIndexInternal(E value) {
		try {
			S v = structureClass.newInstance();
			try {
				v.setObject(value);
				try {
					IntByReference rIndex = new IntByReference();
					NResult.check(addWithOutIndexNative(NObject.toHandle(owner), v, rIndex));
					return rIndex.getValue();
				} finally {
					v.disposeContent();
				}
			} finally {
				v.dispose();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final void addInternal(int index, E value) {
		try {
			S v = structureClass.newInstance();
			try {
				v.setObject(value);
				try {
					NResult.check(addNative(NObject.toHandle(owner), index, v));
				} finally {
					v.disposeContent();
				}
			} finally {
				v.dispose();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removing by value while reporting an index always throws for structure items.
	 */
	@Override
	protected final int removeWithOutIndexInternal(E value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reuses the read-only collection's converter with the same element class, structure class and
	 * cached dispose method.
	 */
	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new NStructureReadOnlyCollection.TheItemsToArray<>(cls, structureClass, getDisposeMethod());
	}

	/**
	 * Each native hook returns a status code that the callers above pass to NResult.check.
	 */
	protected abstract int getNative(HNObject object, int index, S value);

	protected abstract int getAllNative(HNObject object, NStructureArray<E, S> values, int count);

	protected abstract int getAllOutNative(HNObject object, PointerByReference rarValues, IntByReference rValueCount);

	protected abstract int setNative(HNObject object, int index, S value);

	protected abstract int addNative(HNObject object, S value);

	protected abstract int addWithOutIndexNative(HNObject object, S value, IntByReference rIndex);

	protected abstract int addNative(HNObject object, int index, S value);
}

/*
 * Read-only counterpart of the modifiable collection: it reads a native list owned by another
 * object and exposes its items as Java objects of type E. Single reads, bulk reads and handle
 * lookups follow the same pattern, and each handle returned by native code is either handed to a
 * Java object or released with unref. Bulk reads use getAllOutNative when supportsGetAllOut() is
 * true, and otherwise getAllNative with a buffer sized by the caller. isCache is fixed at true
 * here, and subclasses can override it.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class NObjectReadOnlyCollection<E extends NObject> extends NAbstractObjectReadOnlyCollection<E> {

	static {
		Native.register(NObjectReadOnlyCollection.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NObjectEquals(HNObject handle, HNObject value, BooleanByReference result);

	protected NObjectReadOnlyCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}

	@Override
	protected final E getInternal(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// If fromHandle throws, hValue is still set and the finally block releases it; after a
			// successful conversion it is cleared so the new object keeps the handle.
			E value = NObject.<E>fromHandle(hValue, true, isCache(), cls);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	@Override
	protected final int getAllInternal(E[] a) {
		if (supportsGetAllOut()) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				NObjectArray<E> values = new NObjectArray<E>(cls, arhValues, valueCount, true, true, isCache());
				// Clearing these hands the native array to the NObjectArray; unrefArray below acts
				// only if that constructor failed.
				arhValues = null;
				valueCount = 0;
				try {
					// The target array a must hold at least values.length() elements.
					values.getObjectArray(a, values.length());
					return values.length();
				} finally {
					values.dispose();
				}
			} finally {
				NObject.unrefArray(arhValues, valueCount);
			}
		}

		int count = a.length;
		NObjectArray<E> values = new NObjectArray<E>(cls, count, true, isCache());
		try {
			// getAllNative fills at most a.length slots and returns the real count, which
			// NResult.check passes through.
			count = NResult.check(getAllNative(NObject.toHandle(owner), values, count));
			values.getObjectArray(a, count);
			return count;
		} finally {
			values.dispose();
		}
	}

	@Override
	protected final E[] getAllOutInternal() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<E> values = new NObjectArray<E>(cls, arhValues, valueCount, true, true, isCache());
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NObject.unrefArray(arhValues, valueCount);
		}
	}

	/**
	 * Converts a raw native item array, given as a pointer and a count, into a Java array. The
	 * second and third flags passed to NObjectArray are false here but true in the bulk reads
	 * above, so this conversion handles the array differently from those reads.
	 */
	static final class TheItemsToArray<E extends NObject> implements NSimpleReadOnlyCollection.ItemsToArray {

		final Class<E> cls;
		final boolean isCache;

		public TheItemsToArray(Class<E> cls, boolean isCache) {
			this.cls = cls;
			this.isCache = isCache;
		}

		@Override
		public Object[] convert(Pointer arItems, int itemCount) {
			NObjectArray<E> items = new NObjectArray<E>(cls, arItems, itemCount, false, false, isCache);
			try {
				// dispose runs even when the conversion throws, so the wrapper is always closed
				// before the method returns or fails.
				return items.getObjectArray();
			} finally {
				items.dispose();
			}
		}
	}

	@Override
	protected final ItemsToArray getItemsToList() {
		return new TheItemsToArray<E>(cls, isCache());
	}

	/**
	 * The base class always answers true; subclasses may override it.
	 */
	protected boolean isCache() {
		return true;
	}

	protected abstract int getAllNative(HNObject hOwner, NObjectArray<E> values, int count);

	public final int indexOf(Object obj) {
		if (obj != null && obj instanceof NObject) {
			return indexOf(((NObject) obj).getHandle());
		}
		return -1;
	}

	/**
	 * Walks items 0 to size()-1, comparing each with the handle in native code, and returns the
	 * first matching index. Each fetched handle is released whether or not it matched, and an
	 * empty list gives -1.
	 */
	public int indexOf(HNObject handle) {
		int c = size();
		HNObject hOwner = NObject.toHandle(owner);
		HNObjectByReference rhItem = new HNObjectByReference();
		BooleanByReference rResult = new BooleanByReference();
		for (int i = 0; i < c; i++) {
			NResult.check(getNative(hOwner, i, rhItem));
			HNObject hItem = rhItem.getValue();
			try {
				NResult.check(NObjectEquals(handle, hItem, rResult));
				if (rResult.getValue()) {
					return i;
				}
			} finally {
				NObject.unref(hItem);
			}
		}
		return -1;
	}

	/**
	 * A miss gives null; a hit reads the item again through getInternal.
	 */
	public E get(HNObject handle) {
		int index = indexOf(handle);
		return index == -1 ? null : getInternal(index);
	}

}

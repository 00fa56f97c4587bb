/*
 * Exposes a native, modifiable list of objects that belongs to an owner object, and turns the
 * native handles it returns into Java objects of type E. Single reads go through getNative, bulk
 * reads through getAllOutNative when supportsGetAllOut() is true and otherwise through
 * getAllNative into a caller-sized buffer. Each handle fetched from native code is released with
 * unref unless a Java object has taken it over. Lookups by handle scan the list and compare items
 * in native code. The cache flag is passed to every conversion, so changing it only affects items
 * read later.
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

public abstract class NObjectCollection<E extends NObject> extends NAbstractObjectCollection<E> {

	static {
		Native.register(NObjectCollection.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NObjectEquals(HNObject handle, HNObject value, BooleanByReference result);

	protected NObjectCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}

	@Override
	protected final E getInternal(int index) {
		// Ownership of the fetched handle moves to the new object once fromHandle returns; hValue
		// is then cleared so the finally block releases the handle only if the conversion threw.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			E value = NObject.<E>fromHandle(hValue, true, isCache(), cls);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	@Override
	protected final int getAllInternal(E[] a) {
		// This path lets native code allocate an array of the right size, so the length of a plays
		// no part in the call.
		if (supportsGetAllOut()) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				NObjectArray<E> values = new NObjectArray<E>(cls, arhValues, valueCount, true, true, isCache());
				// The NObjectArray now owns the native array, so clearing the pointer and the
				// count turns the outer unrefArray into a no-op; if the constructor throws, the
				// handles are still released there.
				arhValues = null;
				valueCount = 0;
				try {
					// Copies every returned item into a, so a must have room for values.length()
					// elements.
					values.getObjectArray(a, values.length());
					return values.length();
				} finally {
					values.dispose();
				}
			} finally {
				NObject.unrefArray(arhValues, valueCount);
			}
		}

		// The buffer is sized to a.length, and the native call reports through NResult.check how
		// many slots it filled; with an empty a, the count is 0.
		int count = a.length;
		NObjectArray<E> values = new NObjectArray<E>(cls, count, true, isCache());
		try {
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

	@Override
	protected final void setInternal(int index, E item) {
		NResult.check(setNative(NObject.toHandle(owner), index, NObject.toHandle(item)));
	}

	@Override
	protected final int addWithOutIndexInternal(E item) {
		IntByReference rIndex = new IntByReference();
		NResult.check(addWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(item), rIndex));
		return rIndex.getValue();
	}

	@Override
	protected final void addInternal(int index, E item) {
		NResult.check(addNative(NObject.toHandle(owner), index, NObject.toHandle(item)));
	}

	@Override
	protected final int removeWithOutIndexInternal(E item) {
		IntByReference rIndex = new IntByReference();
		NResult.check(removeWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(item), rIndex));
		return rIndex.getValue();
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new NObjectReadOnlyCollection.TheItemsToArray<E>(cls, isCache());
	}

	protected abstract int getAllNative(HNObject hOwner, NObjectArray<E> values, int count);

	/**
	 * A null or non-NObject argument always gives -1; otherwise the search uses the object's
	 * native handle.
	 */
	public final int indexOf(Object obj) {
		if (obj != null && obj instanceof NObject) {
			return indexOf(((NObject) obj).getHandle());
		}
		return -1;
	}

	/**
	 * Linear scan that fetches each item afresh and asks native code whether it equals the given
	 * handle. Every fetched handle is released, including the matching one. Example: with 3 items
	 * and a match at index 1, items 0 and 1 are fetched and released, and the result is 1.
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
	 * Returns null when no item matches; on a match, the item is fetched a second time through
	 * getInternal to build the Java object.
	 */
	public E get(HNObject handle) {
		int index = indexOf(handle);
		return index == -1 ? null : getInternal(index);
	}

	/**
	 * Defaults to true and is passed to fromHandle and NObjectArray as the cache argument.
	 */
	private boolean cache = true;

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

}

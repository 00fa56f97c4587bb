package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.sun.jna.ptr.IntByReference;

import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Defines methods to maniplulate simple generic collections stored in native code.
 *
 * @param <E>
 *            the type of the elements in this list
 */
public abstract class NSimpleCollection<E> extends NAbstractCollection<E> {

	protected final Class<E> cls;

	/**
	 * Element class is required; toArray uses it to build a typed array when only fill-style
	 * retrieval is supported.
	 */
	protected NSimpleCollection(Class<E> cls, NObject owner) {
		super(owner);
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		this.cls = cls;
	}

	/**
	 * Subclasses whose elements cannot be compared by value return false, which makes removeEx,
	 * removeAll and retainAll throw UnsupportedOperationException.
	 */
	protected boolean supportsEquality() {
		return true;
	}

	protected boolean supportsGetAll() {
		return false;
	}

	protected boolean supportsGetAllOut() {
		return false;
	}

	protected boolean supportsAddWithOutIndex() {
		return false;
	}

	protected boolean supportsRemoveByValue() {
		return false;
	}

	protected boolean supportsRemoveRange() {
		return false;
	}

	protected boolean supportsCollectionChanged() {
		return false;
	}

	/**
	 * Fills an array with all the list items.
	 *
	 * @param items
	 *            An array with length of at least {@link #size()} which receives the list of items.
	 * @return the number of items written to the array.
	 */
	protected abstract int getAllInternal(E[] items);

	/**
	 * Gets an array which contains all of the items in this collection.
	 *
	 * @return the array which contains all the of the items in this collection.
	 */
	protected abstract E[] getAllOutInternal();

	/**
	 * Adds an item to the list.
	 *
	 * @param item
	 *            An item to be added to the list.
	 */
	protected abstract void addPlainInternal(E item);

	/**
	 * Adds an item to the list and returns the index at which the added object resides.
	 *
	 * @param item
	 *            An item to be added to the list.
	 * @return the index at which the added object resides.
	 */
	protected abstract int addWithOutIndexInternal(E item);

	/**
	 * Removes the first occurence of an item from the list.
	 *
	 * @param item
	 *            An item to be removed from the list.
	 * @return the index at which the removed object resided.
	 */
	protected abstract int removeWithOutIndexInternal(E item);

	protected abstract NSimpleReadOnlyCollection.ItemsToArray getItemsToList();

	protected abstract NTypes.TargetTransform getObjectToCollection();

	// ===========================================================
	// native functions
	// ===========================================================

	protected abstract int sizeNative(HNObject handle, IntByReference rValue);

	protected abstract int getCapacityNative(HNObject handle, IntByReference rValue);

	protected abstract int setCapacityNative(HNObject handle, int value);

	protected abstract int removeNative(HNObject handle, int index);

	protected abstract int removeRangeNative(HNObject handle, int index, int count);

	protected abstract int clearNative(HNObject handle);

	protected abstract int addCollectionChangedNative(HNObject hObject, HNCallback callback);

	protected abstract int removeCollectionChangedNative(HNObject hObject, HNCallback callback);

	// ===========================================================
	// Implementation
	// ===========================================================

	@Override
	protected final int addInternal(E item) {
		// Without native index reporting, the index is read as the size before adding, so it
		// assumes the add appends at the end.
		final int index;
		if (supportsAddWithOutIndex()) {
			index = addWithOutIndexInternal(item);
		} else {
			index = size();
			addPlainInternal(item);
		}
		return index;
	}

	@Override
	protected void removeInternal(int index) {
		// Removes by position; a failing native result code is turned into an exception by
		// NResult.check.
		NResult.check(removeNative(NObject.toHandle(owner), index));
	}

	@Override
	protected final int removeInternal(E item) {
		// Falls back to the base class search-and-remove when native removal by value is not
		// available.
		if (!supportsRemoveByValue()) {
			return super.removeInternal(item);
		}
		return removeWithOutIndexInternal(item);
	}

	@Override
	protected final void removeRangeInternal(int index, int count) {
		if (supportsRemoveRange()) {
			NResult.check(removeRangeNative(NObject.toHandle(owner), index, count));
		} else {
			// A range covering the whole list is cleared in one native call instead of removing
			// items one by one.
			if ((index == 0) && (count == size())) {
				clearInternal();
			} else if (count == 1) {
				removeInternal(index);
			} else {
				final HNObject handle = NObject.toHandle(owner);
				// Removes from the highest index down so that earlier indexes stay valid; going
				// upward would skip items as later ones shift left. For index 2 and count 3 the
				// order is 4, 3, 2.
				for (int i = count - 1; i >= 0; i--) {
					NResult.check(removeNative(handle, index + i));
				}
			}
		}
	}

	@Override
	protected final void clearInternal() {
		NResult.check(clearNative(NObject.toHandle(owner)));
	}

	@Override
	public final int removeEx(Object o) {
		if (supportsEquality()) {
			return super.removeEx(o);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public final boolean removeAll(Collection<?> c) {
		if (supportsEquality()) {
			return super.removeAll(c);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public final boolean retainAll(Collection<?> c) {
		if (supportsEquality()) {
			return super.retainAll(c);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public final int size() {
		// Size is fetched from native code on every call and is never cached.
		IntByReference rValue = new IntByReference();
		NResult.check(sizeNative(NObject.toHandle(owner), rValue));
		return rValue.getValue();
	}

	/**
	 * Increases the capacity of this list so that it can accommodate
	 * a minimum number of total elements without growing.
	 *
	 * @param minCapacity
	 *            The desired minimum capacity.
	 */
	public final void ensureCapacity(int minCapacity) {
		IntByReference rValue = new IntByReference();
		NResult.check(getCapacityNative(NObject.toHandle(owner), rValue));
		// Capacity only grows here; a smaller request leaves it unchanged.
		if (rValue.getValue() < minCapacity) {
			NResult.check(setCapacityNative(NObject.toHandle(owner), minCapacity));
		}
	}

	/**
	 * Sets the capacity to the actual number of items in the list,
	 * if it is less than the current capacity.
	 */
	public final void trimToSize() {
		IntByReference rValue = new IntByReference();
		NResult.check(getCapacityNative(NObject.toHandle(owner), rValue));
		int size = size();
		// Capacity only shrinks here, and never below the current size.
		if (rValue.getValue() > size) {
			NResult.check(setCapacityNative(NObject.toHandle(owner), size));
		}
	}

	@Override
	public final Object[] toArray() {
		if (supportsGetAllOut()) {
			return getAllOutInternal();
		} else if (supportsGetAll()) {
			// With only fill-style retrieval, a typed array of exactly size() elements is
			// allocated and filled through toArray(T[]).
			return toArray((Object[]) Array.newInstance(cls, size()));
		}
		return super.toArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <T> T[] toArray(T[] a) {
		if (supportsGetAll() || supportsGetAllOut()) {
			int size = size();
			// A too-short array is replaced with a new one of the same component type, as the
			// Collection contract requires.
			if (a.length < size) {
				a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
			}
			// The native fill is skipped for an empty collection, and the count it returns may be
			// less than size() if items changed in between.
			if (size > 0) {
				size = getAllInternal((E[]) a);
			}
			// Every slot past the written items is set to null, not only the first one the
			// Collection contract asks for.
			for (int i = size; i < a.length; i++) {
				a[i] = null;
			}
			return a;
		}
		return super.toArray(a);
	}

	/**
	 * Adds the <code>NCollectionChangeListener</code> as a listener to collection change events.
	 *
	 * @param listener the listener to add.
	 */
	public final void addCollectionChangeListener(NCollectionChangeListener listener) {
		if (!supportsCollectionChanged()) {
			return;
		}
		// The callback handle is freed right after registration; registration and removal each
		// build an equal handle from the same callback, owner and listener.
		HNCallback hCollectionChangedCallback = NTypes.createCallback(NSimpleReadOnlyCollection.collectionChangedCallback, owner, getObjectToCollection(), getItemsToList(), listener);
		try {
			NResult.check(addCollectionChangedNative(NObject.toHandle(owner), hCollectionChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedCallback);
		}
	}

	/**
	 * Removes the <code>NCollectionChangeListener</code> as a listener to collection change events.
	 *
	 * @param listener the listener to remove.
	 */
	public final void removeCollectionChangeListener(NCollectionChangeListener listener) {
		if (!supportsCollectionChanged()) {
			return;
		}
		HNCallback hCollectionChangedCallback = NTypes.createCallback(NSimpleReadOnlyCollection.collectionChangedCallback, owner, getObjectToCollection(), getItemsToList(), listener);
		try {
			NResult.check(removeCollectionChangedNative(NObject.toHandle(owner), hCollectionChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedCallback);
		}
	}

	/**
	 * Adds the <code>PropertyChangeListener</code> as a listener to collection change events.
	 *
	 * @param listener the listener to add.
	 */
	public final void addPropertyChangeListener(PropertyChangeListener listener) {
		if (!supportsCollectionChanged()) {
			return;
		}
		// No item converter is passed because the count-changed callback never reads the item
		// arrays.
		HNCallback hCollectionChangedToCountChangedCallback = NTypes.createCallback(NSimpleReadOnlyCollection.collectionChangedToCountChangedCallback, owner, getObjectToCollection(), null, listener);
		try {
			NResult.check(addCollectionChangedNative(NObject.toHandle(owner), hCollectionChangedToCountChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedToCountChangedCallback);
		}
	}

	/**
	 * Removes the <code>PropertyChangeListener</code> as a listener to collection change events.
	 *
	 * @param listener the listener to remove.
	 */
	public final void removePropertyChangeListener(PropertyChangeListener listener) {
		if (!supportsCollectionChanged()) {
			return;
		}
		// Removal must build the callback the same way registration did so that native code can
		// match the two.
		HNCallback hCollectionChangedToCountChangedCallback = NTypes.createCallback(NSimpleReadOnlyCollection.collectionChangedToCountChangedCallback, owner, getObjectToCollection(), null, listener);
		try {
			NResult.check(removeCollectionChangedNative(NObject.toHandle(owner), hCollectionChangedToCountChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedToCountChangedCallback);
		}
	}

}

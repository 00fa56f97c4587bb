/*
 * Exposes a collection held in native code, read-only, through the handle of its owner. Size is
 * read from the native side on every call. toArray uses a bulk native fetch when a subclass
 * enables one, and otherwise uses the base class. Listener methods wrap a Java listener, together
 * with the owner, a target transform and an item converter, into a callback handle around one of
 * two shared static callbacks. That handle is registered or unregistered natively. The callbacks
 * turn native change notifications into NCollectionChangeEvent or "Count" PropertyChangeEvent
 * calls.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;
import java.util.List;

/**
 * Defines methods to maniplulate simple generic collections stored in native code.
 *
 * @param <E>
 *            the type of the elements in this list
 */
public abstract class NSimpleReadOnlyCollection<E> extends NAbstractReadOnlyCollection<E> {

	/**
	 * Native code passes the action code, the indexes, pointers to the blocks of new and old items
	 * with their counts, and pParam, which resolves to the CallbackParam built at registration.
	 */
	interface NCollectionChangedCallback extends NCallback {
		int invoke(HNObject hObject, int action, int newIndex,
				Pointer arNewItems, int newItemCount, int oldIndex,
				Pointer arOldItems, int oldItemCount, Pointer pParam);
	}

	/**
	 * Converts a native block of count items into Java objects; the instance from getItemsToList
	 * is carried as the callback param.
	 */
	interface ItemsToArray {
		Object[] convert(Pointer items, int count);
	}

	/**
	 * One instance serves every collection and listener; all per-registration state arrives
	 * through pParam.
	 */
	static final NCollectionChangedCallback collectionChangedCallback = new NCollectionChangedCallback() {
		@Override
		public int invoke(HNObject hObject, int action, int newIndex,
				Pointer arNewItems, int newItemCount, int oldIndex,
				Pointer arOldItems, int oldItemCount, Pointer pParam) {
			try {
				NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				List<?> newItems = null;
				// A null pointer or a zero address means there are no new items, so newItems stays
				// null.
				if (arNewItems != null && Pointer.nativeValue(arNewItems) != 0) {
					newItems = new ArrayReadOnlyList<>(((ItemsToArray) p.getParam()).convert(arNewItems, newItemCount));
				}
				List<?> oldItems = null;
				// When both pointers share an address, the already converted list is reused, so
				// oldItems is the same object as newItems and oldItemCount is not read.
				if (arOldItems != null && arNewItems != null && Pointer.nativeValue(arOldItems) == Pointer.nativeValue(arNewItems)) {
					oldItems = newItems;
				} else if (arOldItems != null && Pointer.nativeValue(arOldItems) != 0) {
					oldItems = new ArrayReadOnlyList<>(((ItemsToArray) p.getParam()).convert(arOldItems, oldItemCount));
				}
				((NCollectionChangeListener) p.getListener()).collectionChanged(new NCollectionChangeEvent(p.getTarget(hObject, NObject.class), NCollectionChangedAction.get(action), newIndex, newItems, oldIndex, oldItems));
				return 0;
			} catch (Throwable th) {
				// Throwables are not allowed to escape into native code; the error is recorded and
				// the code returned by setLastError goes back as the callback result.
				return NResult.setLastError(th);
			}
		}
	};

	/**
	 * Reports only that the size may have changed; it never reads the item pointers, which is why
	 * it is registered with a null converter.
	 */
	static final NCollectionChangedCallback collectionChangedToCountChangedCallback = new NCollectionChangedCallback() {
		@Override
		public int invoke(HNObject hObject, int action, int newIndex,
				Pointer arNewItems, int newItemCount, int oldIndex,
				Pointer arOldItems, int oldItemCount, Pointer pParam) {
			try {
				// Replace and move leave the item count unchanged, so listeners are not notified
				// for them.
				if ((action == NCollectionChangedAction.REPLACE.getValue())
						|| (action == NCollectionChangedAction.MOVE.getValue())) {
					return 0;
				}
				NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				((PropertyChangeListener) p.getListener()).propertyChange(new PropertyChangeEvent(p.getTarget(hObject, NObject.class), "Count", null, null));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/**
	 * Element class, used by toArray() to create an array whose runtime type is E[].
	 */
	protected final Class<E> cls;

	protected NSimpleReadOnlyCollection(Class<E> cls, NObject owner) {
		super(owner);
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		this.cls = cls;
	}

	/**
	 * Defaults to false; subclasses override these flags to enable native bulk reads and change
	 * notifications.
	 */
	protected boolean supportsGetAll() {
		return false;
	}

	protected boolean supportsGetAllOut() {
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

	protected abstract ItemsToArray getItemsToList();

	protected abstract NTypes.TargetTransform getObjectToCollection();

	// ===========================================================
	// native functions
	// ===========================================================

	protected abstract int sizeNative(HNObject handle, IntByReference rValue);

	protected abstract int addCollectionChangedNative(HNObject hObject, HNCallback callback);

	protected abstract int removeCollectionChangedNative(HNObject hObject, HNCallback callback);

	// ===========================================================
	// Implementation
	// ===========================================================

	@Override
	public final int size() {
		// Not cached: every call goes to the native side.
		IntByReference rValue = new IntByReference();
		NResult.check(sizeNative(NObject.toHandle(owner), rValue));
		return rValue.getValue();
	}

	@Override
	public final Object[] toArray() {
		// Order of preference: an array produced natively, then a fill into a new array of cls
		// sized by size(), then the generic base implementation.
		if (supportsGetAllOut()) {
			return getAllOutInternal();
		} else if (supportsGetAll()) {
			return toArray((Object[]) Array.newInstance(cls, size()));
		}
		return super.toArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <T> T[] toArray(T[] a) {
		if (supportsGetAll() || supportsGetAllOut()) {
			int size = size();
			// For example, with a.length 2 and size 5, a new array of 5 with a's component type
			// replaces a.
			if (a.length < size) {
				a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
			}
			// An empty collection skips the native fetch; size stays 0 and the loop below clears
			// every slot.
			if (size > 0) {
				// size becomes the count actually written, which can be below the earlier size()
				// if the collection shrank in between.
				size = getAllInternal((E[]) a);
			}
			// Every slot after the last written item is cleared: with a.length 8 and 3 written,
			// slots 3 to 7 become null.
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
		// When notifications are unsupported, the call returns quietly, with no registration and
		// no exception.
		if (!supportsCollectionChanged()) {
			return;
		}
		// The remove method builds its handle from the same arguments; the local handle is freed
		// in finally whether or not the native call succeeds.
		final HNCallback hCollectionChangedCallback = NTypes.createCallback(collectionChangedCallback, owner, getObjectToCollection(), getItemsToList(), listener);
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
		final HNCallback hCollectionChangedCallback = NTypes.createCallback(collectionChangedCallback, owner, getObjectToCollection(), getItemsToList(), listener);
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
		// No converter is passed because the count callback never reads the item arrays.
		final HNCallback hCollectionChangedToCountChangedCallback = NTypes.createCallback(collectionChangedToCountChangedCallback, owner, getObjectToCollection(), null, listener);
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
		final HNCallback hCollectionChangedToCountChangedCallback = NTypes.createCallback(collectionChangedToCountChangedCallback, owner, getObjectToCollection(), null, listener);
		try {
			NResult.check(removeCollectionChangedNative(NObject.toHandle(owner), hCollectionChangedToCountChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedToCountChangedCallback);
		}
	}

}

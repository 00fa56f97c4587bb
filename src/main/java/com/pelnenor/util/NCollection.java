/*
 * Presents a list object that lives in native code as a java.util.List, with each operation
 * calling a JNA-registered native function on the object's handle and reading results from
 * by-reference holders. Java values are wrapped as NValue or NArray before each call and disposed
 * in finally blocks. A Java-side modCount is bumped by touch after successful writes, and the
 * inner EntryListIterator and EntrySubList compare against it to detect changes made around them.
 * Iterators fetch elements one at a time with get instead of copying. Change listeners share one
 * static native callback, and each registration carries its own listener through the callback
 * parameter.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NObjectPart;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Represents an object from the unmanaged world that implements List/ArrayList.
 */
public final class NCollection extends NObjectPart implements List<Object> {

	/**
	 * Counts writes made through this wrapper only. Iterators and sub-lists snapshot it and
	 * compare it before each access. Changes made on the native side without going through these
	 * methods leave it unchanged.
	 */
	private int modCount = 0;

	private static native int NCollectionIsReadOnly(HNObject hCollection, BooleanByReference rValue);

	private static native int NCollectionGetCount(HNObject hCollection, IntByReference rValue);

	private static native int NCollectionGetCapacity(HNObject hCollection, IntByReference rValue);

	private static native int NCollectionSetCapacity(HNObject hCollection, int capacity);

	/**
	 * Yields a handle in rhValue. get() hands it to NValue.fromHandle and unrefs it only if that
	 * wrapping throws.
	 */
	private static native int NCollectionGetN(HNObject hCollection, int index, HNObjectByReference rhValue);

	/**
	 * Writes an array pointer and its element count. toArray() wraps both in an ObjectArray.
	 */
	private static native int NCollectionToArrayN(HNObject hCollection, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NCollectionToItemArray(HNObject hCollection, HNObjectByReference hArray);

	private static native int NCollectionSetN(HNObject hCollection, int index, HNObject hValue);

	/**
	 * rIndex receives the index where the value was stored, or -1, which addEx treats as no
	 * change.
	 */
	private static native int NCollectionAddN(HNObject hCollection, HNObject hValue, IntByReference rIndex);

	private static native int NCollectionAddRangeN(HNObject hCollection, ObjectArray values, int valueCount, IntByReference rIndex);

	private static native int NCollectionAddItemRange(HNObject hCollection, HNObject hValues, IntByReference rIndex);

	private static native int NCollectionInsertN(HNObject hCollection, int index, HNObject hValue);

	private static native int NCollectionInsertRangeN(HNObject hCollection, int index, ObjectArray values, int valueCount);

	private static native int NCollectionInsertItemRange(HNObject hCollection, int index, HNObject hValues);

	/**
	 * rIndex receives the index the value was removed from, or -1 when nothing was removed.
	 */
	private static native int NCollectionRemoveN(HNObject hCollection, HNObject hValue, IntByReference rIndex);

	private static native int NCollectionRemoveAt(HNObject hCollection, int index);

	private static native int NCollectionRemoveRange(HNObject hCollection, int fromIndex, int count);

	private static native int NCollectionClear(HNObject hCollection);

	private static native int NCollectionIndexOfN(HNObject hCollection, HNObject hValue, IntByReference rResult);

	private static native int NCollectionContainsN(HNObject hCollection, HNObject hValue, BooleanByReference rResult);

	private static native int NCollectionAddCollectionChanged(HNObject hCollection, HNCallback hCallback);

	private static native int NCollectionRemoveCollectionChanged(HNObject hCollection, HNCallback hCallback);

	private static native int NCollectionTypeOf(HNObjectByReference rhValue);

	/**
	 * Native shape of the change notification: an action code, the start index and handle array of
	 * added items, the same for removed items, and the parameter pointer supplied at registration.
	 */
	interface NCollectionCollectionChangedCallback extends NCallback {
		int invoke(HNObject hSender, int action, int newIndex, Pointer arhNewItems, int newItemCount, int oldIndex, Pointer arhOldItems, int oldItemCount, Pointer pParam);
	}

	/**
	 * One shared instance serves every collection and listener. The listener and target for each
	 * call are recovered from pParam, so this object holds no per-registration state.
	 */
	private static final NCollectionCollectionChangedCallback collectionChangedCallback = new NCollectionCollectionChangedCallback() {

		@Override
		public int invoke(HNObject hObject, int action, int newIndex, Pointer arhNewItems, int newItemCount, int oldIndex, Pointer arhOldItems, int oldItemCount, Pointer pParam) {
			try {
				// pParam refers to the parameter built by NTypes.createCallback in
				// addCollectionChangeListener, which carries this collection and the listener.
				NTypes.CallbackParam p = (NTypes.CallbackParam)NTypes.getObjectFromPointer(pParam);
				@SuppressWarnings("unchecked")
				ObjectArray ni = new ObjectArray(arhNewItems, newItemCount, false, false);
				try {
					@SuppressWarnings("unchecked")
					ObjectArray oi = new ObjectArray(arhOldItems, oldItemCount, false, false);
					try {
						List<?> newItems = new ArrayReadOnlyList<Object>(ni.getObjectArray());
						List<?> oldItems = new ArrayReadOnlyList<Object>(oi.getObjectArray());
						((NCollectionChangeListener)p.getListener()).collectionChanged(new NCollectionChangeEvent(p.getTarget(hObject, NObject.class), NCollectionChangedAction.get(action), newIndex, newItems, oldIndex, oldItems));
					} finally {
						oi.dispose();
					}
				} finally {
					ni.dispose();
				}
			} catch (Throwable th) {
				// Any throwable, including one from the listener, is recorded through
				// NResult.setLastError and its result is returned to the native caller, so no
				// exception crosses into native code.
				return NResult.setLastError(th);
			}
			return 0;
		}
	};

	static {
		// Binds every native method declared here to the library. It runs first in the
		// initializer, so the bindings exist before the registrations below use them.
		Native.register(NCollection.class, NCore.NATIVE_LIBRARY);

		// Registers the native collection type with a factory that builds wrappers passing false
		// for claimHandle, together with NCollectionChangedAction.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NCollectionTypeOf(rhValue);
			}
		}, NCollection.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NCollection(handle, false);
			}
		}, NCollectionChangedAction.class);

		// Pairs the listener interface with the native callback type and the shared callback
		// instance.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NCollectionCollectionChangedCallbackTypeOf(rhValue);
			}
		}, NCollectionChangeListener.class, collectionChangedCallback);
	}

	public static NType nCollectionCollectionChangedCallbackNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCollectionCollectionChangedCallbackTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Once fromHandle succeeds, hValue is cleared, so the finally's unref releases the
			// handle only when wrapping threw.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private static native int NCollectionCollectionChangedCallbackTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCollectionTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Has an empty body. Calling it forces class initialization, which runs the static block that
	 * performs registration.
	 */
	static void ensureRegistered() {
	}

	private void touch() {
		modCount++;
	}

	/**
	 * Private, so instances come from the factory registered in the static block, which passes
	 * false.
	 */
	private NCollection(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public boolean isReadOnly() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NCollectionIsReadOnly(getHandle(), rValue));
		return rValue.getValue();
	}

	@Override
	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(NCollectionGetCount(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Capacity only ever grows here. With capacity 10, minCapacity 8 makes no native set call,
	 * while 16 sets capacity to 16.
	 */
	public final void ensureCapacity(int minCapacity) {
		IntByReference rValue = new IntByReference();
		NResult.check(NCollectionGetCapacity(getHandle(), rValue));
		if (rValue.getValue() < minCapacity) {
			NResult.check(NCollectionSetCapacity(getHandle(), minCapacity));
		}
	}

	/**
	 * Reads capacity and size in two separate native calls. For example, capacity 16 with size 5
	 * shrinks capacity to 5, and equal values make no call.
	 */
	public final void trimToSize() {
		IntByReference rValue = new IntByReference();
		NResult.check(NCollectionGetCapacity(getHandle(), rValue));
		int size = size();
		if (rValue.getValue() > size) {
			NResult.check(NCollectionSetCapacity(getHandle(), size));
		}
	}

	public boolean contains(Object o) {
		BooleanByReference rResult = new BooleanByReference();
		NValue v = NValue.fromObject(o);
		try {
			NResult.check(NCollectionContainsN(getHandle(), toHandle(v), rResult));
			return rResult.getValue();
		} finally {
			if (v != null) {
				// Disposal is guarded because v may be null.
				v.dispose();
			}
		}
	}

	public Iterator<Object> iterator() {
		return listIterator();
	}

	public Object[] toArray() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NCollectionToArrayN(getHandle(), rarhValues, rValueCount));

		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			ObjectArray values = new ObjectArray(arhValues, valueCount);
			// After ObjectArray takes over the pointer, the locals are cleared so the outer
			// unrefArray receives null and 0. It releases the native array only if the ObjectArray
			// constructor threw.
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

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] toArray(T[] a) {
		Object[] items = toArray();
		if (a.length < items.length) {
			a = (T[])Array.newInstance(a.getClass().getComponentType(), items.length);
		}
		for (int i = 0; i < items.length; i++) {
			a[i] = (T)items[i];
		}
		for (int i = items.length; i < a.length; i++) {
			a[i] = null;
		}
		return a;
	}

	/**
	 * Returns Object because NArray.toArray converts the native array to a Java array whose
	 * component type depends on the contents.
	 */
	public Object toItemArray() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCollectionToItemArray(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NArray v = NArray.fromHandle(hValue, NArray.class);
			hValue = null;
			try {
				return NArray.toArray(v);
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			NObject.unref(hValue);
		}
	}

	public boolean add(Object e) {
		// Returns false only when the native add reports index -1.
		return addEx(e) != -1;
	}

	/**
	 * Returns the native insertion index, and bumps modCount only when that index is not -1.
	 */
	public int addEx(Object e) {
		IntByReference rIndex = new IntByReference();
		NValue v = NValue.fromObject(e);
		try {
			NResult.check(NCollectionAddN(getHandle(), toHandle(v), rIndex));
			int index = rIndex.getValue();
			if (index != -1) {
				touch();
			}
			return index;
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	public boolean remove(Object o) {
		return removeEx(o) != -1;
	}

	public int removeEx(Object o) {
		IntByReference rIndex = new IntByReference();
		NValue v = NValue.fromObject(o);
		try {
			NResult.check(NCollectionRemoveN(getHandle(), toHandle(v), rIndex));
			int index = rIndex.getValue();
			if (index != -1) {
				touch();
			}
			return index;
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	public boolean containsAll(Collection<?> c) {
		for (Object e : c) {
			if (!contains(e)) {
				return false;
			}
		}
		return true;
	}

	public boolean addAll(Collection<? extends Object> c) {
		return addAll(c.toArray()) != -1;
	}

	/**
	 * The whole array is sent in one native range call. The returned index comes from the native
	 * side, and -1 means nothing changed.
	 */
	public int addAll(Object[] values) {
		ObjectArray v = new ObjectArray(values);
		try {
			IntByReference rIndex = new IntByReference();
			NResult.check(NCollectionAddRangeN(getHandle(), v, v.length(), rIndex));
			if (rIndex.getValue() != -1) {
				touch();
			}
			return rIndex.getValue();
		} finally {
			v.dispose();
		}
	}

	/**
	 * Takes an array passed as Object and converts it with NArray.fromArray. An argument
	 * statically typed Object[] binds to the overload above instead.
	 */
	public int addAll(Object values) {
		NArray v = NArray.fromArray(values);
		try {
			IntByReference rIndex = new IntByReference();
			NResult.check(NCollectionAddItemRange(getHandle(), toHandle(v), rIndex));
			if (rIndex.getValue() != -1) {
				touch();
			}
			return rIndex.getValue();
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	public boolean addAll(int index, Collection<? extends Object> c) {
		Object[] values = c.toArray();
		addAll(index, values);
		// Reports true whenever the input was non-empty. The called overload touches modCount even
		// for an empty array.
		return values.length != 0;
	}

	public void addAll(int index, Object[] values) {
		ObjectArray v = new ObjectArray(values);
		try {
			NResult.check(NCollectionInsertRangeN(getHandle(), index, v, v.length()));
			touch();
		} finally {
			v.dispose();
		}
	}

	public void addAll(int index, Object values) {
		NArray v = NArray.fromArray(values);
		try {
			NResult.check(NCollectionInsertItemRange(getHandle(), index, toHandle(v)));
			touch();
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	/**
	 * Removes through the iterator so its cursor, cached size and expected count stay in step.
	 * Calling remove on this list directly inside the loop would make the next iterator call throw
	 * ConcurrentModificationException. This costs one native get per element plus one native
	 * removal per match.
	 */
	public boolean removeAll(Collection<?> c) {
		boolean modified = false;
		Iterator<?> it = iterator();
		while (it.hasNext()) {
			if (c.contains(it.next())) {
				it.remove();
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Mirrors removeAll with the test inverted. Elements not found in c are removed through the
	 * iterator.
	 */
	public boolean retainAll(Collection<?> c) {
		boolean modified = false;
		Iterator<?> it = iterator();
		while (it.hasNext()) {
			if (!c.contains(it.next())) {
				it.remove();
				modified = true;
			}
		}
		return modified;
	}

	public void clear() {
		NResult.check(NCollectionClear(getHandle()));
		touch();
	}

	public Object get(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCollectionGetN(getHandle(), index, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Ownership of the handle moves to the NValue, so hValue is cleared and the outer
			// unref acts only if fromHandle threw. The NValue is disposed after it is converted to
			// a Java object.
			NValue v = NValue.fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			NObject.unref(hValue);
		}
	}

	public Object set(int index, Object element) {
		// The old value is read with a separate native call before writing, so the previous
		// element can be returned. An invalid index therefore fails in get before any write.
		Object oldValue = get(index);
		NValue v = NValue.fromObject(element);
		try {
			NResult.check(NCollectionSetN(getHandle(), index, toHandle(v)));
			touch();
			return oldValue;
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	public void add(int index, Object element) {
		NValue v = NValue.fromObject(element);
		try {
			NResult.check(NCollectionInsertN(getHandle(), index, toHandle(v)));
			touch();
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	public Object remove(int index) {
		// Reads the element first so it can be returned. This costs two native calls.
		Object oldValue = get(index);
		NResult.check(NCollectionRemoveAt(getHandle(), index));
		touch();
		return oldValue;
	}

	/**
	 * Treats toIndex as exclusive. For example, fromIndex 2 and toIndex 5 remove 3 items starting
	 * at index 2. Equal indexes still make the native call with count 0 but leave modCount
	 * unchanged.
	 */
	public void removeRange(int fromIndex, int toIndex) {
		if (fromIndex < 0) {
			throw new IllegalArgumentException("fromIndex is less than zero");
		}
		if (toIndex < 0) {
			throw new IllegalArgumentException("toIndex is less than zero");
		}
		if (toIndex > size()) {
			throw new IllegalArgumentException("toIndex is greater than size()");
		}
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException("fromIndex is greater than toIndex");
		}
		int count = toIndex - fromIndex;
		NResult.check(NCollectionRemoveRange(getHandle(), fromIndex, count));
		if (count != 0) {
			touch();
		}
	}

	public int indexOf(Object o) {
		IntByReference rResult = new IntByReference();
		NValue v = NValue.fromObject(o);
		try {
			NResult.check(NCollectionIndexOfN(getHandle(), toHandle(v), rResult));
			return rResult.getValue();
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	/**
	 * Walks backward from the end using Java equals rather than a native lookup, at one native get
	 * per visited element. After previous() the cursor sits on the matched element, so nextIndex()
	 * is its index. For example, with size 4 and a match at index 2, the walk visits 3 then 2 and
	 * returns 2.
	 */
	public int lastIndexOf(Object o) {
		@SuppressWarnings("unchecked")
		ListIterator<Object> it = listIterator(size());
		if (o == null) {
			while (it.hasPrevious()) {
				if (it.previous() == null) {
					return it.nextIndex();
				}
			}
		} else {
			while (it.hasPrevious()) {
				if (o.equals(it.previous())) {
					return it.nextIndex();
				}
			}
		}
		return -1;
	}

	public ListIterator<Object> listIterator() {
		return new EntryListIterator(0);
	}

	public ListIterator<Object> listIterator(int index) {
		return new EntryListIterator(index);
	}

	/**
	 * A negative toIndex is still rejected, because it is caught by the fromIndex > toIndex check
	 * once fromIndex is known to be non-negative.
	 */
	public List<Object> subList(int fromIndex, int toIndex) {
		if (fromIndex < 0) {
			throw new IllegalArgumentException("fromIndex is less than zero");
		}
		if (toIndex > size()) {
			throw new IllegalArgumentException("toIndex is greater than size");
		}
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException("fromIndex is greater than toIndex");
		}
		return new EntrySubList(fromIndex, toIndex);
	}

	public final void addCollectionChangeListener(NCollectionChangeListener listener) {
		// A callback handle is built from the shared callback, this collection and the listener,
		// and freed once the native registration call returns.
		HNCallback hCollectionChangedCallback = NTypes.createCallback(collectionChangedCallback, this, listener);
		try {
			NResult.check(NCollectionAddCollectionChanged(getHandle(), hCollectionChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedCallback);
		}
	}

	public final void removeCollectionChangeListener(NCollectionChangeListener listener) {
		// Builds a new handle from the same three values used when adding, and frees it after the
		// native call.
		HNCallback hCollectionChangedCallback = NTypes.createCallback(collectionChangedCallback, this, listener);
		try {
			NResult.check(NCollectionRemoveCollectionChanged(getHandle(), hCollectionChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedCallback);
		}
	}

	/**
	 * Caches the size when constructed and adjusts it only on its own add and remove. hasNext and
	 * hasPrevious consult only that cache and the cursor, so outside changes are detected in next,
	 * previous, remove, add and set through modCount.
	 */
	private final class EntryListIterator implements ListIterator<Object> {

		private int size;

		private int position;

		/**
		 * Index of the element last returned by next or previous. It is -1 before any move and
		 * after remove or add, and remove and set reject that state.
		 */
		private int lastRet = -1;

		private int expectedModCount = modCount;

		public EntryListIterator(int index) {
			size = size();
			if (index < 0 || index > size) {
				throw new IndexOutOfBoundsException();
			}
			this.position = index;
		}

		final void checkForComodification() {
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
		}

		@Override
		public boolean hasPrevious() {
			return position != 0;
		}

		@Override
		public boolean hasNext() {
			return position != size;
		}

		public int previousIndex() {
			return position - 1;
		}

		public int nextIndex() {
			return position;
		}

		public Object previous() {
			checkForComodification();
			if (position == 0) {
				throw new NoSuchElementException();
			}
			Object value = get(position - 1);
			// After stepping back, the cursor equals the returned element's index, so lastRet
			// points at it.
			lastRet = --position;
			return value;
		}

		public Object next() {
			checkForComodification();
			if (position == size) {
				throw new NoSuchElementException();
			}
			Object value = get(position);
			lastRet = position++;
			return value;
		}

		public void remove() {
			if (lastRet == -1) {
				throw new IllegalStateException();
			}
			checkForComodification();

			NCollection.this.remove(lastRet);
			// After next, lastRet is position - 1, so removing it shifts the cursor back. After
			// previous, lastRet equals position and the cursor stays. For example, next() from 2
			// leaves position 3 and lastRet 2, and remove then leaves position 2.
			if (lastRet < position) {
				position--;
			}
			lastRet = -1;
			size--;
			// remove(int) bumped modCount, so the iterator adopts the new value to remain usable.
			expectedModCount = modCount;
		}

		@Override
		public void add(Object e) {
			checkForComodification();
			// Appends at the end and inserts otherwise. The cursor moves past the new element, so
			// a following next() returns the element it would have returned before.
			if (position == size) {
				NCollection.this.add(e);
			} else {
				NCollection.this.add(position, e);
			}
			position++;
			lastRet = -1;
			size++;
			expectedModCount = modCount;
		}

		@Override
		public void set(Object e) {
			if (lastRet == -1) {
				throw new IllegalStateException();
			}
			checkForComodification();

			NCollection.this.set(lastRet, e);
			// set() on the collection bumps modCount, so the iterator adopts the new value.
			expectedModCount = modCount;
		}
	}

	/**
	 * View of the outer range [offset, offset + size) that shifts each index by offset and
	 * delegates to the outer list. Writes made through the outer list directly invalidate the
	 * view.
	 */
	private final class EntrySubList extends AbstractList<Object> {

		private final int offset;

		private int size;

		/**
		 * Shadows the outer field, which is reached as NCollection.this.modCount. It is re-synced
		 * after each write made through this view.
		 */
		private int modCount;

		EntrySubList(int fromIndex, int toIndex) {
			this.offset = fromIndex;
			this.size = toIndex - fromIndex;
			this.modCount = NCollection.this.modCount;
		}

		public Object set(int index, Object element) {
			rangeCheck(index);
			checkForComodification();
			Object result = NCollection.this.set(index + offset, element);
			// set() on the collection bumps modCount, so the view adopts the new value to stay
			// valid.
			modCount = NCollection.this.modCount;
			return result;
		}

		public Object get(int index) {
			rangeCheck(index);
			checkForComodification();
			return NCollection.this.get(index + offset);
		}

		@Override
		public int size() {
			checkForComodification();
			return size;
		}

		public void add(int index, Object element) {
			// An index equal to size is allowed here, which appends at the end of the view.
			rangeCheckForAdd(index);
			checkForComodification();
			NCollection.this.add(index + offset, element);
			modCount = NCollection.this.modCount;
			size++;
		}

		public Object remove(int index) {
			rangeCheck(index);
			checkForComodification();
			Object result = NCollection.this.remove(index + offset);
			modCount = NCollection.this.modCount;
			size--;
			return result;
		}

		public boolean addAll(Collection<? extends Object> c) {
			return addAll(size, c);
		}

		public boolean addAll(int index, Collection<? extends Object> c) {
			rangeCheckForAdd(index);
			// The count is taken before insertion and added to size afterwards. An empty
			// collection returns false without calling the outer list.
			int cSize = c.size();
			if (cSize == 0) {
				return false;
			}

			checkForComodification();
			NCollection.this.addAll(offset + index, c);
			modCount = NCollection.this.modCount;
			size += cSize;
			return true;
		}

		public Iterator<Object> iterator() {
			return listIterator();
		}

		/**
		 * Wraps an outer iterator that starts at index + offset and reports indexes relative to
		 * the view. For example, with offset 3 and size 2 the outer cursor 3 gives nextIndex 0,
		 * and after two next() calls nextIndex is 2 and hasNext is false.
		 */
		public ListIterator<Object> listIterator(final int index) {
			checkForComodification();
			rangeCheckForAdd(index);
			return new ListIterator<Object>() {

				private final ListIterator<Object> i = NCollection.this.listIterator(index + offset);

				@Override
				public boolean hasNext() {
					return nextIndex() < size;
				}

				@Override
				public Object next() {
					if (hasNext()) {
						return i.next();
					} else {
						throw new NoSuchElementException();
					}
				}

				@Override
				public boolean hasPrevious() {
					return previousIndex() >= 0;
				}

				@Override
				public Object previous() {
					if (hasPrevious()) {
						return i.previous();
					} else {
						throw new NoSuchElementException();
					}
				}

				@Override
				public int nextIndex() {
					return i.nextIndex() - offset;
				}

				@Override
				public int previousIndex() {
					return i.previousIndex() - offset;
				}

				@Override
				public void remove() {
					// Removing through the outer iterator bumps the outer count, so the view
					// copies it and shrinks its size.
					i.remove();
					EntrySubList.this.modCount = NCollection.this.modCount;
					EntrySubList.this.size--;
				}

				@Override
				public void set(Object e) {
					i.set(e);
					EntrySubList.this.modCount = NCollection.this.modCount;
				}

				@Override
				public void add(Object e) {
					// Inserting through the outer iterator bumps the outer count, so the view
					// copies it and grows its size.
					i.add(e);
					EntrySubList.this.modCount = NCollection.this.modCount;
					EntrySubList.this.size++;
				}
			};
		}

		public List<Object> subList(int fromIndex, int toIndex) {
			if (fromIndex < 0) {
				throw new IllegalArgumentException("fromIndex is less than zero");
			}
			if (toIndex > size) {
				throw new IllegalArgumentException("toIndex is greater than size");
			}
			if (fromIndex > toIndex) {
				throw new IllegalArgumentException("fromIndex is greater than toIndex");
			}
			// Builds the nested view directly on the outer list with combined bounds. For example,
			// offset 2 with subList(1, 3) covers outer indexes 3 to 5. Its checks are made against
			// the outer count, not against this view.
			return new EntrySubList(offset + fromIndex, offset + toIndex);
		}

		/**
		 * Used for reads, writes and removals, where an index equal to size is out of range.
		 */
		private void rangeCheck(int index) {
			if (index < 0 || index >= size) {
				throw new IndexOutOfBoundsException();
			}
		}

		/**
		 * Used for insertion points, where index equal to size is valid.
		 */
		private void rangeCheckForAdd(int index) {
			if (index < 0 || index > size) {
				throw new IndexOutOfBoundsException();
			}
		}

		private void checkForComodification() {
			if (modCount != NCollection.this.modCount) {
				throw new ConcurrentModificationException();
			}
		}
	}
}

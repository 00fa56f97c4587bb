/*
 * Wraps a native collection whose items are NArrays and exposes it as a java.util.List<Object[]>,
 * where each entry is one NArray's elements copied out as an Object[]. The List write methods
 * shown here throw UnsupportedOperationException. A second API takes index pairs, where baseIndex
 * picks the NArray and index picks the element, and reads and edits elements inside one NArray
 * through the static native functions bound in the static initializer. The methods pass each
 * native status to NResult.check; only the type lookup registered with NTypeMap returns it raw.
 * Temporary native wrappers built from Java values are disposed in finally blocks. Each handle
 * returned by native code is either handed to a wrapper or passed to unref. Iterators and sublists
 * read the outer list only through get.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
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
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Represents collection of NArrays.
 */
public final class NArrayCollection extends NObjectPart implements List<Object[]> {

	/**
	 * Fills rhValue with a handle to this collection's native type object; nativeTypeOf and the
	 * NTypeMap registration both call it.
	 */
	private static native int NArrayCollectionTypeOf(HNObjectByReference rhValue);

	private static native int NArrayCollectionIsReadOnly(HNObject handle, BooleanByReference rValue);

	/**
	 * Counts the NArrays held by the collection, which size() returns; NArrayCollectionGetCount
	 * below counts the elements inside one NArray instead.
	 */
	private static native int NArrayCollectionGetBaseCount(HNObject handle, IntByReference rValue);

	private static native int NArrayCollectionGetCount(HNObject handle, int index, IntByReference rValue);

	/**
	 * The first int after the handle selects the NArray and the second selects the element inside
	 * it, which is how getElement, setElement and removeElement pass baseIndex and then index.
	 */
	private static native int NArrayCollectionGetN(HNObject handle, int index, int baseIndex, HNObjectByReference rhValue);

	/**
	 * Returns a native block of element handles plus their count for one NArray; toElementArray
	 * gives both to an ObjectArray, and after that the block is disposed with that ObjectArray
	 * rather than unreffed directly.
	 */
	private static native int NArrayCollectionToArrayN(HNObject handle, int index, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NArrayCollectionToItemArray(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NArrayCollectionSetN(HNObject handle, int index, int baseIndex, HNObject hValue);

	private static native int NArrayCollectionAddN(HNObject handle, int index, HNObject hValue, IntByReference rBaseIndex);

	/**
	 * The range add reports an index through rBaseIndex; addAllElements returns it unchanged, and
	 * the Collection overload treats -1 as nothing added.
	 */
	private static native int NArrayCollectionAddRangeN(HNObject handle, int index, ObjectArray hValue, int count, IntByReference rBaseIndex);

	private static native int NArrayCollectionAddItemRange(HNObject handle, int index, HNObject hValue, IntByReference rBaseIndex);

	private static native int NArrayCollectionInsertN(HNObject handle, int index, int baseIndex, HNObject hValue);

	private static native int NArrayCollectionInsertRangeN(HNObject handle, int index, int baseIndex, ObjectArray hValue, int count);

	private static native int NArrayCollectionInsertItemRange(HNObject handle, int index, int baseIndex, HNObject hValue);

	private static native int NArrayCollectionRemoveN(HNObject handle, int index, HNObject hValue, IntByReference rBaseIndex);

	private static native int NArrayCollectionRemoveAt(HNObject handle, int index, int baseIndex);

	private static native int NArrayCollectionRemoveRange(HNObject handle, int index, int baseIndex, int count);

	private static native int NArrayCollectionClear(HNObject handle, int index);

	private static native int NArrayCollectionIndexOfN(HNObject handle, int index, HNObject hValue, IntByReference rBaseIndex);

	private static native int NArrayCollectionContainsN(HNObject handle, int index, HNObject hValue, BooleanByReference rValue);

	/**
	 * Returns native type of this class.
	 *
	 * @return Native type of this class.
	 */
	public static NType nativeTypeOf() {
		// Once fromHandle succeeds, hValue is set to null, so the finally block passes the raw
		// handle to unref only when wrapping threw; on success the NType wrapper keeps the handle.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	static {
		// JNA direct mapping binds each static native method of this class to the library named by
		// NCore.NATIVE_LIBRARY; being in the static initializer, it runs before any of them is
		// first called.
		Native.register(NArrayCollection.class, NCore.NATIVE_LIBRARY);

		// Registers a pair with NTypeMap: a lookup that recognises this native type, and a factory
		// that wraps a handle of that type as an NArrayCollection, passing false for claimHandle.
		NTypeMap.add(
				new NCore.NativeTypeOf() {

					@Override
					public int typeOf(HNObjectByReference rhValue) {
						return NArrayCollectionTypeOf(rhValue);
					}
				},
				NArrayCollection.class,
				new NObject.FromHandle() {

					@Override
					public NObject fromHandle(HNObject handle) {
						return new NArrayCollection(handle, false);
					}
				});
	}

	// ===========================================================
	// Public property
	// ===========================================================

	/**
	 * Returns true if collection is read only.
	 *
	 * @return {@code true} if collection is read only; {@code false} otherwise.
	 */
	public boolean isReadOnly() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NArrayCollectionIsReadOnly(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Returns number of elements in this collection.
	 *
	 * @return Number of elements in this collection.
	 */
	@Override
	public int size() {
		IntByReference rValue = new IntByReference();
		// Counts NArrays, not their elements; use size(int) for the element count of one NArray.
		// Each call queries native code again, so nothing is cached.
		NResult.check(NArrayCollectionGetBaseCount(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Checks if collection is empty.
	 *
	 * @return boolean value indicating if collection is empty.
	 */
	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Returns number of elements in NArray identified with {@code baseIndex}.
	 *
	 * @return Number of elements in NArray identified with {@code baseIndex}.
	 */
	public int size(int baseIndex) {
		IntByReference rValue = new IntByReference();
		NResult.check(NArrayCollectionGetCount(getHandle(), baseIndex, rValue));
		return rValue.getValue();
	}

	// ===========================================================
	// Public element get operations
	// ===========================================================

	/**
	 * Returns element located at {@code index} in NArray located at {@code baseIndex}.
	 *
	 * @param baseIndex Index of item to get element from.
	 * @param index Index of element to get.
	 * @return Element located at {@code index} in NArray located at {@code baseIndex}.
	 */
	public Object getElement(int baseIndex, int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionGetN(getHandle(), baseIndex, index, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// After the NValue wrapper takes the handle, hValue is nulled so the outer finally
			// does not unref it a second time. The wrapper itself is disposed once NValue.toObject
			// has produced the Java value.
			NValue v = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Checks if NArray located at {@code baseIndex} contains specified object.
	 *
	 * @param baseIndex A valid index.
	 * @param o Object to check.
	 * @return Boolean value indicating if NArray contains object.
	 */
	public boolean containsElement(int baseIndex, Object o) {
		BooleanByReference rResult = new BooleanByReference();
		// The Java value is wrapped in a temporary NValue so native code can compare it; the
		// wrapper is disposed after the call whether or not the call succeeded.
		NValue v = NValue.fromObject(o);
		try {
			NResult.check(NArrayCollectionContainsN(getHandle(), baseIndex, toHandle(v), rResult));
			return rResult.getValue();
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	/**
	 * Returns Object array containing all the objects in NArray located at {@code baseIndex}.
	 *
	 * @param baseIndex Index of NArray.
	 * @return Object array containing all the objects in NArray located at {@code baseIndex}.
	 */
	public Object[] toElementArray(int baseIndex) {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NArrayCollectionToArrayN(getHandle(), baseIndex, rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			// ObjectArray takes the handle block and the count. Zeroing the locals keeps the outer
			// finally from releasing them again, so unrefArray acts on them only if the
			// ObjectArray constructor threw.
			ObjectArray values = new ObjectArray(arhValues, valueCount);
			arhValues = null;
			valueCount = 0;
			try {
				// The Java array is built here, before the ObjectArray is disposed in the finally
				// below.
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			unrefArray(arhValues, valueCount);
		}
	}

	/**
	 * Returns array containing the elements of NArray located at {@code baseIndex}.
	 *
	 * @param baseIndex Index of NArray.
	 * @param a the array into which the elements of the list are to be stored, if it is big enough
	 * otherwise, a new array of same runtime type is allocated for this purpose.
	 * @return Array containing all the objects in NArray located at {@code baseIndex}.
	 */
	@SuppressWarnings("unchecked")
	public <T> T[] toElementArray(int baseIndex, T[] a) {
		Object[] items = toElementArray(baseIndex);
		// Follows the toArray(T[]) rule. With 3 elements and an array of length 5, slots 0 to 2
		// are filled and slots 3 and 4 are set to null in that same array. With an array of length
		// 2, a new array of length 3 with its component type is made.
		if (a.length < items.length) {
			a = (T[]) Array.newInstance(a.getClass().getComponentType(), items.length);
		}
		for (int i = 0; i < items.length; i++) {
			a[i] = (T) items[i];
		}
		for (int i = items.length; i < a.length; i++) {
			a[i] = null;
		}
		return a;
	}

	/**
	 * Unlike toElementArray, this fetches the whole NArray as one native object and converts it
	 * with NArray.toArray, so the result is typed only as Object.
	 */
	public Object toElementItemArray(int baseIndex) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionToItemArray(getHandle(), baseIndex, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Uses the same ownership handoff as getElement, but with an NArray wrapper.
			NArray v = fromHandle(hValue, NArray.class);
			hValue = null;
			try {
				return NArray.toArray(v);
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	// ===========================================================
	// Public writeable get/set operations
	// ===========================================================

	public Object setElement(int baseIndex, int index, Object element) {
		// The old value is read first, with its own native call, so it can be returned the way
		// List.set returns the replaced element.
		Object oldValue = getElement(baseIndex, index);
		NValue v = NValue.fromObject(element);
		try {
			NResult.check(NArrayCollectionSetN(getHandle(), baseIndex, index, toHandle(v)));
			touch();
			return oldValue;
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	/**
	 * Inserts at index within NArray baseIndex through the native insert call rather than
	 * replacing, as List.add(int, E) does.
	 */
	public void addElement(int baseIndex, int index, Object element) {
		NValue v = NValue.fromObject(element);
		try {
			NResult.check(NArrayCollectionInsertN(getHandle(), baseIndex, index, toHandle(v)));
			touch();
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	public Object removeElement(int baseIndex, int index) {
		// The element is read before removal so the removed value can be returned.
		Object oldValue = getElement(baseIndex, index);
		NResult.check(NArrayCollectionRemoveAt(getHandle(), baseIndex, index));
		touch();
		return oldValue;
	}

	public void removeElementRange(int baseIndex, int fromIndex, int toIndex) {
		if (fromIndex < 0) {
			throw new IllegalArgumentException("fromIndex is less than zero");
		}
		if (toIndex < 0) {
			throw new IllegalArgumentException("toIndex is less than zero");
		}
		// Bounds are checked against the current element count of NArray baseIndex, and toIndex is
		// exclusive.
		if (toIndex > size(baseIndex)) {
			throw new IllegalArgumentException("toIndex is greater than size()");
		}
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException("fromIndex is greater than toIndex");
		}
		// For example, fromIndex 2 and toIndex 5 give count 3, which removes the elements at 2, 3
		// and 4. Equal bounds give count 0: native code is still called, but touch is not.
		int count = toIndex - fromIndex;
		NResult.check(NArrayCollectionRemoveRange(getHandle(), baseIndex, fromIndex, count));
		if (count != 0) {
			touch();
		}
	}

	public int addElement(int baseIndex, Object e) {
		IntByReference rIndex = new IntByReference();
		NValue v = NValue.fromObject(e);
		try {
			NResult.check(NArrayCollectionAddN(getHandle(), baseIndex, toHandle(v), rIndex));
			int index = rIndex.getValue();
			// touch is skipped when rIndex holds -1, and the index, -1 included, is returned to
			// the caller.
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

	public boolean addAllElements(int baseIndex, Collection<? extends Object> c) {
		// Returns true unless native code reported -1 for the range add; an empty collection still
		// makes the native call.
		return addAllElements(baseIndex, c.toArray()) != -1;
	}

	public int addAllElements(int baseIndex, Object[] values) {
		// The Java objects are packed into a temporary ObjectArray for the native call, which is
		// disposed afterwards; the returned index comes straight from native code.
		ObjectArray v = new ObjectArray(values);
		try {
			IntByReference rIndex = new IntByReference();
			NResult.check(NArrayCollectionAddRangeN(getHandle(), baseIndex, v, v.length(), rIndex));
			return rIndex.getValue();
		} finally {
			v.dispose();
		}
	}

	public int addAllElements(int baseIndex, Object values) {
		// This overload takes an array object and converts it whole with NArray.fromArray, while
		// the Object[] overload builds an ObjectArray of single values.
		NArray v = NArray.fromArray(values);
		try {
			IntByReference rIndex = new IntByReference();
			NResult.check(NArrayCollectionAddItemRange(getHandle(), baseIndex, toHandle(v), rIndex));
			return rIndex.getValue();
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	public boolean addAllElements(int baseIndex, int index, Collection<? extends Object> c) {
		Object[] values = c.toArray();
		// The result depends only on whether c held any elements, not on anything native code
		// reports.
		addAllElements(baseIndex, index, values);
		return values.length != 0;
	}

	public void addAllElements(int baseIndex, int index, Object[] values) {
		// Inserts the values starting at index inside NArray baseIndex; the temporary ObjectArray
		// is disposed even when the native call fails.
		ObjectArray v = new ObjectArray(values);
		try {
			NResult.check(NArrayCollectionInsertRangeN(getHandle(), baseIndex, index, v, v.length()));
		} finally {
			v.dispose();
		}
	}

	public void addAllElements(int baseIndex, int index, Object values) {
		// Performs the same insert, but fed by an NArray built from an array object, as in the
		// matching add overload.
		NArray v = NArray.fromArray(values);
		try {
			NResult.check(NArrayCollectionInsertItemRange(getHandle(), baseIndex, index, toHandle(v)));
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	public void clearElement(int baseIndex) {
		// Clears only the elements inside NArray baseIndex; the outer List.clear throws instead.
		NResult.check(NArrayCollectionClear(getHandle(), baseIndex));
		touch();
	}

	public int indexOfElement(int baseIndex, Object o) {
		IntByReference rResult = new IntByReference();
		NValue v = NValue.fromObject(o);
		try {
			// The native lookup writes the element's position into rResult, which is returned
			// unchanged.
			NResult.check(NArrayCollectionIndexOfN(getHandle(), baseIndex, toHandle(v), rResult));
			return rResult.getValue();
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	// ===========================================================
	// Private constructor
	// ===========================================================
	private void touch() {
	}

	/**
	 * Within this class the only caller is the NTypeMap factory in the static initializer, which
	 * passes false for claimHandle.
	 */
	private NArrayCollection(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private final class EntryListIterator implements ListIterator<Object[]> {

		/**
		 * Captured once when the iterator is created; hasNext and next compare against this
		 * snapshot rather than the live count.
		 */
		private int size = size();
		/**
		 * A cursor between entries: next returns entry position, and previous returns entry
		 * position - 1.
		 */
		private int position;

		/**
		 * An index equal to size is allowed and places the cursor after the last entry.
		 */
		public EntryListIterator(int index) {
			if (index < 0 || index > size) {
				throw new IndexOutOfBoundsException();
			} else {
				position = index;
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

		@Override
		public int previousIndex() {
			return position - 1;
		}

		@Override
		public int nextIndex() {
			return position;
		}

		@Override
		public Object[] previous() {
			if (position == 0) {
				throw new NoSuchElementException();
			}
			Object[] value = NArrayCollection.this.get(position - 1);
			position--;
			return value;
		}

		@Override
		public Object[] next() {
			if (position == size) {
				throw new NoSuchElementException();
			}
			// Example: with position 0 and size 2, next returns get(0), the first NArray's
			// elements as an Object[], and moves position to 1.
			Object[] value = NArrayCollection.this.get(position);
			position++;
			return value;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void add(Object[] e) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void set(Object[] e) {
			throw new UnsupportedOperationException();
		}

	}

	private final class EntrySubList extends AbstractList<Object[]> {

		/**
		 * Gives the outer-list position of this view's entry 0. Nested sublists add their offsets,
		 * so every view indexes the outer list directly.
		 */
		private final int offset;
		/**
		 * Fixed at creation as toIndex - fromIndex; the view does not follow later changes in the
		 * outer list's count.
		 */
		private int size;

		EntrySubList(int fromIndex, int toIndex) {
			this.offset = fromIndex;
			this.size = toIndex - fromIndex;
		}

		@Override
		public Object[] set(int index, Object[] element) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object[] get(int index) {
			rangeCheck(index);
			// Example: a view from 2 to 5 has offset 2 and size 3, so get(0) reads outer entry 2,
			// and get(3) fails rangeCheck.
			return NArrayCollection.this.get(index + offset);
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public void add(int index, Object[] element) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object[] remove(int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(Collection<? extends Object[]> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(int index, Collection<? extends Object[]> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Iterator<Object[]> iterator() {
			return listIterator();
		}

		@Override
		public ListIterator<Object[]> listIterator(final int index) {
			// Allows index == size, so an iterator can start at the view's end.
			rangeCheckForAdd(index);
			return new ListIterator<Object[]>() {

				// Wraps an outer iterator placed at the matching outer position; nextIndex and
				// previousIndex subtract offset so they report positions within the view.
				private final ListIterator<Object[]> i = NArrayCollection.this.listIterator(index + offset);

				@Override
				public boolean hasNext() {
					// Stops at the view's end even if the outer iterator has more entries;
					// hasPrevious likewise stops at view position 0.
					return nextIndex() < size;
				}

				@Override
				public Object[] next() {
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
				public Object[] previous() {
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
					throw new UnsupportedOperationException();
				}

				@Override
				public void set(Object[] e) {
					throw new UnsupportedOperationException();
				}

				@Override
				public void add(Object[] e) {
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public List<Object[]> subList(int fromIndex, int toIndex) {
			// A negative toIndex is caught by the third check, because fromIndex has already been
			// shown to be non-negative.
			if (fromIndex < 0) {
				throw new IllegalArgumentException("fromIndex is less than zero");
			}
			if (toIndex > size) {
				throw new IllegalArgumentException("toIndex is greater than size");
			}
			if (fromIndex > toIndex) {
				throw new IllegalArgumentException("fromIndex is greater than toIndex");
			}
			// Offsets are added so the new view still indexes the outer list: subList(1, 2) on a
			// view with offset 2 gives bounds 3 and 4, covering outer entry 3 only.
			return new EntrySubList(offset + fromIndex, offset + toIndex);
		}

		private void rangeCheck(int index) {
			if (index < 0 || index >= size) {
				throw new IndexOutOfBoundsException();
			}
		}

		private void rangeCheckForAdd(int index) {
			if (index < 0 || index > size) {
				throw new IndexOutOfBoundsException();
			}
		}
	}

	// ===========================================================
	// Public get operations
	// ===========================================================
	@Override
	public Iterator<Object[]> iterator() {
		// Iteration goes through EntryListIterator from 0, which calls get for each entry, so
		// every step is a native fetch and copy.
		return listIterator();
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<Object[]> listIterator() {
		return new EntryListIterator(0);
	}

	@Override
	public ListIterator<Object[]> listIterator(int index) {
		return new EntryListIterator(index);
	}

	@Override
	public List<Object[]> subList(int fromIndex, int toIndex) {
		// Bounds errors here raise IllegalArgumentException. A negative toIndex is caught by the
		// third check, since fromIndex is already known to be non-negative.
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

	@Override
	public boolean contains(Object o) {
		return false;
	}

	@Override
	public Object[] toArray() {
		// Each slot holds one NArray's elements as its own Object[], fetched through get.
		int size = size();
		Object[] items = new Object[size];
		for (int i = 0; i < size; i++) {
			items[i] = get(i);
		}
		return items;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] toArray(T[] a) {
		int size = size();
		T[] items;
		// A caller array that is long enough is filled in place, and the rest of it is set to
		// null. Otherwise a new array of a's component type with exactly size slots is made, and
		// the null loop does nothing.
		if (a.length >= size) {
			items = a;
		} else {
			items = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
		}
		for (int i = 0; i < size; i++) {
			// Each stored value is an Object[], so the array's component type must accept
			// Object[]; otherwise the store fails with ArrayStoreException.
			items[i] = (T) toElementArray(i);
		}
		for (int i = size; i < a.length; i++) {
			items[i] = null;
		}
		return items;
	}

	// ===========================================================
	// Public write operations
	// ===========================================================
	@Override
	public boolean add(Object[] e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(Collection<? extends Object[]> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(int index, Collection<? extends Object[]> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object[] get(int index) {
		// index selects the NArray, and each call copies that NArray's elements out through the
		// native array call again.
		return toElementArray(index);
	}

	@Override
	public Object[] set(int index, Object[] element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(int index, Object[] element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object[] remove(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int indexOf(Object o) {
		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		return -1;
	}

}

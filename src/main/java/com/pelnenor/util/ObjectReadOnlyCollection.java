/*
 * Exposes a native-owned, read-only collection of arbitrary values as Java objects. Single reads
 * fetch one value handle, wrap it as an NValue and convert it with NValue.toObject. Bulk reads
 * either let the native side allocate an array of handles (the getAllOut path) or fill a
 * caller-sized ObjectArray through getAllNative. In each path the local raw reference is cleared
 * once a wrapper holds it, so the finally blocks release raw handles only when wrapping did not
 * complete.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NValue;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * ObjectReadOnlyCollection is a read-only Object collection.
 *
 */
public abstract class ObjectReadOnlyCollection extends NAbstractObjectReadOnlyCollection<Object> {

	/**
	 * Creates an instance of ObjectReadOnlyCollection.
	 * 
	 * @param owner the owning object.
	 */
	protected ObjectReadOnlyCollection(NObject owner) {
		super(Object.class, owner);
	}

	@Override
	protected final Object getInternal(int index) {
		Object result;
		HNObjectByReference rhValue = new HNObjectByReference();
		// A failing native status throws here, before any handle is read.
		NResult.check(getNative(NObject.toHandle(owner), index, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue value = NObject.fromHandle(hValue, true, false, NValue.class);
			// The NValue now holds the handle; clearing the local means the outer finally unrefs
			// it only if fromHandle threw.
			hValue = null;
			try {
				result = NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(hValue);
		}
		return result;
	}

	/**
	 * Represents a method that invokes native getAll function.
	 * 
	 * @param hOwner handle to owner (collection item).
	 * @param values array to receive the retrieved items.
	 * @param count maximum number of items to get.
	 * @return a number of items copied into the array.
	 */
	protected abstract int getAllNative(HNObject hOwner, ObjectArray values, int count);

	@Override
	protected final int getAllInternal(Object[] array) {
		// The getAllOut path returns however many items native holds, whatever the array's length.
		if (supportsGetAllOut()) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				ObjectArray values = new ObjectArray(arhValues, valueCount, true, true);
				// Ownership passes to the owning wrapper; the outer finally receives the raw array
				// only when the wrapper was never built.
				arhValues = null;
				valueCount = 0;
				try {
					values.getObjectArray(array, values.length());
					return values.length();
				} finally {
					values.dispose();
				}
			} finally {
				NObject.unrefArray(arhValues, valueCount);
			}
		} else {
			// The caller's array length caps the native copy. For example, with length 10 and 4
			// items written, 4 are copied and 4 is returned.
			int count = array.length;
			ObjectArray values = new ObjectArray(count);
			try {
				// NResult.check returns the native item count, which becomes the number copied
				// out.
				count = NResult.check(getAllNative(NObject.toHandle(owner), values, count));
				values.getObjectArray(array, count);
				return count;
			} finally {
				values.dispose();
			}
		}
	}

	@Override
	protected final Object[] getAllOutInternal() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			ObjectArray values = new ObjectArray(arhValues, valueCount, true, true);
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

	static final class TheItemsToArray implements NSimpleReadOnlyCollection.ItemsToArray {

		public TheItemsToArray() {
		}

		@Override
		public Object[] convert(Pointer arItems, int itemCount) {
			// Unlike the getAll paths, which pass true, true, this wraps the given pointer with
			// both flags false and then disposes the wrapper after copying the items out.
			ObjectArray items = new ObjectArray(arItems, itemCount, false, false);
			try {
				return items.getObjectArray();
			} finally {
				items.dispose();
			}
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new TheItemsToArray();
	}
}

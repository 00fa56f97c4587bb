package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * StringReadOnlyCollection is a read-only String collection.
 *
 */
public abstract class StringReadOnlyCollection extends NSimpleReadOnlyCollection<String> {

	/**
	 * Creates an instance of StringReadOnlyCollection.
	 * 
	 * @param owner the owning object.
	 */
	protected StringReadOnlyCollection(NObject owner) {
		super(String.class, owner);
	}

	/**
	 * Represents a method that invokes native get function.
	 * 
	 * @param hOwner handle to owner (collection item).
	 * @param index index of the item in the collection.
	 * @param rhValue reference to handle of the retrieved item.
	 * @return {@link com.pelnenor.lang.NResult NResult}.
	 */
	protected abstract int getNative(HNObject hOwner, int index, HNStringByReference rhValue);

	@Override
	protected final String getInternal(int index) {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, rhValue));
		try {
			// Conversion happens before the handle is freed in finally. The handle is freed even
			// if conversion throws.
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Represents a method that invokes native getAll function.
	 * 
	 * @param hOwner handle to owner (collection item).
	 * @param values array to receive the retrieved items.
	 * @param count maximum number of items to get.
	 * @return a number of items copied into the array.
	 */
	protected abstract int getAllNative(HNObject hOwner, StringArray values, int count);

	@Override
	protected final int getAllInternal(String[] array) {
		if (supportsGetAllOut()) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				// The wrapper takes the returned handles. If this constructor throws, the outer
				// finally frees them.
				StringArray values = new StringArray(arhValues, valueCount, true, true);
				// Clearing both locals leaves nothing for freeStringArray once the wrapper owns
				// the handles, which prevents a double free.
				arhValues = null;
				valueCount = 0;
				try {
					values.getObjectArray(array, values.length());
					return values.length();
				} finally {
					values.dispose();
				}
			} finally {
				NTypes.freeStringArray(arhValues, valueCount);
			}
		} else {
			int count = array.length;
			StringArray values = new StringArray(count);
			try {
				// count changes from the capacity of array to the checked number of items filled.
				// Only that many entries are written.
				count = NResult.check(getAllNative(NObject.toHandle(owner), values, count));
				values.getObjectArray(array, count);
				return count;
			} finally {
				values.dispose();
			}
		}
	}

	/**
	 * Represents a method that invokes native getAllOut function.
	 * 
	 * @param hOwner handle to owner (collection item).
	 * @param rarhValues reference to a pointer to an array of string handles.
	 * @param rValueCount reference to a number of values in the array.
	 * @return {@link com.pelnenor.lang.NResult NResult}.
	 */
	protected abstract int getAllOutNative(HNObject hOwner, PointerByReference rarhValues, IntByReference rValueCount);

	@Override
	protected final String[] getAllOutInternal() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			// Same ownership hand-off as above. The result array is built before the wrapper is
			// disposed.
			StringArray values = new StringArray(arhValues, valueCount, true, true);
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NTypes.freeStringArray(arhValues, valueCount);
		}
	}

	static final class TheItemsToArray implements NSimpleReadOnlyCollection.ItemsToArray {

		public TheItemsToArray() {
		}

		@Override
		public Object[] convert(Pointer arItems, int itemCount) {
			// Both flags are false, in contrast to the true, true used for arrays returned by
			// getAllOut.
			StringArray items = new StringArray(arItems, itemCount, false, false);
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

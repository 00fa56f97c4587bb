package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * StringCollection is a String collection.
 *
 */
public abstract class StringCollection extends NSimpleCollection<String> {

	/**
	 * Creates an instance of StringCollection.
	 * 
	 * @param owner the owning object.
	 */
	protected StringCollection(NObject owner) {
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
			// The string is converted before the finally block frees the native handle, so the
			// returned String outlives the handle.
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
				// The string array wrapper takes the returned handles. If construction throws,
				// freeStringArray in the outer finally frees them instead.
				StringArray values = new StringArray(arhValues, valueCount, true, true);
				// Clearing the pointer and the count makes the outer freeStringArray do nothing
				// once ownership has moved, so nothing is freed twice.
				arhValues = null;
				valueCount = 0;
				try {
					// Copies values.length() items, the count reported by the native call, not
					// array.length.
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
				// The capacity goes in and the checked count of filled items comes out. Only that
				// many entries of array are written.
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
			// Same ownership hand-off as in getAllInternal. The returned String[] is built before
			// the wrapper is disposed.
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

	/**
	 * Represents a method that invokes native set function.
	 * 
	 * @param hOwner handle to owner (collection item).
	 * @param index index of the item in the collection.
	 * @param hValue handle of the new item.
	 * @return {@link com.pelnenor.lang.NResult NResult}.
	 */
	protected abstract int setNative(HNObject hOwner, int index, HNString hValue);

	@Override
	protected final void setInternal(int index, String value) {
		// A temporary native string exists only for the duration of the call. It is disposed
		// whether or not the call succeeds.
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(setNative(NObject.toHandle(owner), index, hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Represents a method that invokes native add function.
	 * 
	 * @param hOwner handle to owner (collection item).
	 * @param hValue handle of the added item.
	 * @return {@link com.pelnenor.lang.NResult NResult}.
	 */
	protected abstract int addNative(HNObject hOwner, HNString hValue);

	@Override
	protected final void addPlainInternal(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(addNative(NObject.toHandle(owner), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Represents a method that invokes native addWithOutIndex function.
	 * 
	 * @param hOwner handle to owner (collection item).
	 * @param hValue handle of the added item.
	 * @param rIndex reference to the index of the item.
	 * @return {@link com.pelnenor.lang.NResult NResult}.
	 */
	protected abstract int addWithOutIndexNative(HNObject hOwner, HNString hValue, IntByReference rIndex);

	@Override
	protected final int addWithOutIndexInternal(String value) {
		IntByReference rIndex = new IntByReference();
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			// rIndex is read only after the result code has passed the check, so a failed add
			// never returns a stale index.
			NResult.check(addWithOutIndexNative(NObject.toHandle(owner), hValue.getHandle(), rIndex));
			return rIndex.getValue();
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Represents a method that invokes native add function.
	 * 
	 * @param hOwner handle to owner (collection item).
	 * @param index index of the item in the collection.
	 * @param hValue handle of the added item.
	 * @return {@link com.pelnenor.lang.NResult NResult}.
	 */
	protected abstract int addNative(HNObject hOwner, int index, HNString hValue);

	@Override
	protected final void addInternal(int index, String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(addNative(NObject.toHandle(owner), index, hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Represents a method that invokes native removeWithOutIndex function.
	 * 
	 * @param hOwner handle to owner (collection item).
	 * @param hValue handle of the item to remove.
	 * @param rIndex reference to the index of the found item.
	 * @return {@link com.pelnenor.lang.NResult NResult}.
	 */
	protected abstract int removeWithOutIndexNative(HNObject hOwner, HNString hValue, IntByReference rIndex);

	@Override
	protected final int removeWithOutIndexInternal(String value) {
		IntByReference rIndex = new IntByReference();
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			// The index reported by the native remove is returned as is.
			NResult.check(removeWithOutIndexNative(NObject.toHandle(owner), hValue.getHandle(), rIndex));
			return rIndex.getValue();
		} finally {
			hValue.dispose();
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		// Reuses the converter from StringReadOnlyCollection because both collections hold string
		// arrays.
		return new StringReadOnlyCollection.TheItemsToArray();
	}
}

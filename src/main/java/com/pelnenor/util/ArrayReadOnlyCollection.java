/*
 * Read-only counterpart of ArrayCollection for arrays held natively as NArray objects of an owner.
 * A single read wraps the returned handle as an NArray and converts it with NArray.toArray. Bulk
 * reads, depending on supportsGetAllOut, either take a native-allocated handle array through
 * getAllOutNative or fill a caller-sized buffer through getAllNative. TheItemsToArray converts raw
 * item buffers for the base class.
 */
package com.pelnenor.util;

import com.pelnenor.jna.ArrayArray;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class ArrayReadOnlyCollection extends NAbstractObjectReadOnlyCollection<Object> {

	protected ArrayReadOnlyCollection(NObject owner) {
		super(Object.class, owner);
	}

	@Override
	protected final Object getInternal(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		int res = getNative(NObject.toHandle(owner), index, rhValue);
		NResult.check(res);
		HNObject hValue = rhValue.getValue();
		try {
			NArray value = NObject.<NArray>fromHandle(hValue, true, false, NArray.class);
			// From here the NArray owns the handle; nulling hValue leaves the outer finally
			// nothing to unref. The inner finally disposes the wrapper after conversion.
			hValue = null;
			try {
				return NArray.toArray(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(hValue);
		}
	}

	@Override
	protected final int getAllInternal(Object[] a) {
		int count;
		// Uses the native-allocated result when available, otherwise a buffer sized to a.
		if (supportsGetAllOut()) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			int res = getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount);
			NResult.check(res);
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				ArrayArray values = new ArrayArray(arhValues, valueCount, true, true);
				arhValues = null;
				valueCount = 0;
				try {
					values.getObjectArray(a, values.length());
					return values.length();
				} finally {
					values.dispose();
				}
			} finally {
				NObject.unrefArray(arhValues, valueCount);
			}
		} else {
			// The buffer is sized to a, so at most a.length items come back; the checked return
			// value is the count actually copied.
			count = a.length;
			ArrayArray values = new ArrayArray(count);
			try {
				count = getAllNative(NObject.toHandle(owner), values, count);
				count = NResult.check(count);
				values.getObjectArray(a, count);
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
		int res = getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount);
		NResult.check(res);
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			ArrayArray values = new ArrayArray(arhValues, valueCount, true, true);
			// Ownership of the handles passes to values; zeroing the locals stops unrefArray from
			// releasing them again unless construction failed.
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
	 * Converts a raw pointer and count into Java arrays for the base collection. Its ArrayArray is
	 * built with both flags false, unlike the true/true wrappers used for getAllOutNative results,
	 * and is disposed after copying.
	 */
	static final class TheItemsToArray implements NSimpleReadOnlyCollection.ItemsToArray {

		public TheItemsToArray() {
		}

		@Override
		public Object[] convert(Pointer arItems, int itemCount) {
			ArrayArray items = new ArrayArray(arItems, itemCount, false, false);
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

	/**
	 * Fills values with at most count items and returns how many were written, or a code that
	 * NResult.check rejects.
	 */
	protected abstract int getAllNative(HNObject hOwner, ArrayArray values, int count);
}

/*
 * Mutable collection of Java arrays that are stored natively as NArray objects belonging to an
 * owner NObject. Reads fetch NArray handles and convert them to Java arrays with NArray.toArray.
 * Writes wrap each Java array with NArray.fromArray, pass its handle to a native call, then
 * dispose the temporary wrapper. Subclasses provide the native calls declared here and in
 * NAbstractObjectCollection.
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

public abstract class ArrayCollection extends NAbstractObjectCollection<Object> {

	protected ArrayCollection(NObject owner) {
		super(Object.class, owner);
	}

	@Override
	protected boolean supportsEquality() {
		return false;
	}

	@Override
	protected final Object getInternal(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		int res = getNative(NObject.toHandle(owner), index, rhValue);
		NResult.check(res);
		HNObject hValue = rhValue.getValue();
		try {
			NArray value = NObject.<NArray>fromHandle(hValue, true, false, NArray.class);
			// Ownership moves to the NArray here; clearing hValue keeps the outer finally from
			// unreferencing it again. The inner finally disposes the wrapper once its contents are
			// copied out.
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
		// When the native side can return its own array, all items are fetched and copied into a.
		// Otherwise a buffer sized to a is filled by getAllNative.
		if (supportsGetAllOut()) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			int res = getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount);
			NResult.check(res);
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				ArrayArray values = new ArrayArray(arhValues, valueCount, true, true);
				// After ArrayArray takes the returned handles, the locals are cleared so the
				// finally's unrefArray releases them only if the constructor threw.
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
			// Example: a has length 8 and the owner holds 3 arrays. getAllNative fills a buffer of
			// 8 and returns 3, NResult.check passes the 3 back, and 3 items are copied into a.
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
	protected final void setInternal(int index, Object value) {
		// The temporary NArray is disposed after the call whether it succeeds or not; the null
		// check covers a null result from fromArray.
		NArray item = NArray.fromArray(value);
		try {
			int res = setNative(NObject.toHandle(owner), index, NObject.toHandle(item));
			NResult.check(res);
		} finally {
			if (item != null) {
				item.dispose();
			}
		}
	}

	@Override
	protected final int addWithOutIndexInternal(Object value) {
		NArray item = NArray.fromArray(value);
		try {
			IntByReference rIndex = new IntByReference();
			int res = addWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(item), rIndex);
			NResult.check(res);
			return rIndex.getValue();
		} finally {
			if (item != null) {
				item.dispose();
			}
		}
	}

	@Override
	protected final void addInternal(int index, Object value) {
		NArray item = NArray.fromArray(value);
		try {
			int res = addNative(NObject.toHandle(owner), index, NObject.toHandle(item));
			NResult.check(res);
		} finally {
			if (item != null) {
				item.dispose();
			}
		}
	}

	@Override
	protected final int removeWithOutIndexInternal(Object value) {
		NArray item = NArray.fromArray(value);
		try {
			IntByReference rIndex = new IntByReference();
			int res = removeWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(item), rIndex);
			NResult.check(res);
			return rIndex.getValue();
		} finally {
			if (item != null) {
				item.dispose();
			}
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new ArrayReadOnlyCollection.TheItemsToArray();
	}

	/**
	 * Fills values with at most count items and returns the number written, or a code that
	 * NResult.check rejects.
	 */
	protected abstract int getAllNative(HNObject hOwner, ArrayArray values, int count);
}

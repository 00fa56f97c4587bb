/*
 * Maps a native list of generic values held by owner to a Java collection of Object. Reads wrap
 * each returned handle as an NValue and unwrap it with NValue.toObject. Writes box the Java value
 * with NValue.fromObject and pass its handle. Bulk reads use either a native-allocated handle
 * array or a buffer sized by the caller, and ownership of the handles passes to an ObjectArray
 * wrapper before conversion.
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

public abstract class ObjectCollection extends NAbstractObjectCollection<Object> {

	protected ObjectCollection(NObject owner) {
		super(Object.class, owner);
	}

	@Override
	protected final Object getInternal(int index) {
		// The native call hands back a handle; fromHandle is given true and false, and hValue is
		// cleared once the NValue holds it, so the outer finally unrefs only on a failed wrap.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, rhValue));

		HNObject hValue = rhValue.getValue();
		try {
			NValue value = NObject.fromHandle(hValue, true, false, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(value);
			} finally {
				// The NValue is disposed after its contents are converted, so the returned Java
				// object is produced before the handle is released.
				if (value != null) value.dispose();
			}
		} finally {
			NObject.unref(hValue);
		}
	}

	@Override
	protected final int getAllInternal(Object[] a) {
		// Takes the native-allocated array when supported; otherwise asks the native side to fill
		// a.length handles.
		if (supportsGetAllOut()) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));

			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				ObjectArray values = new ObjectArray(arhValues, valueCount, true, true);
				// The wrapper now owns the handles; the outer finally receives null and zero and
				// unrefs them only when the wrapper constructor threw.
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
			int count = a.length;
			ObjectArray values = new ObjectArray(count);
			try {
				// The checked result is the number of handles written, and only that many entries
				// of a are filled.
				count = NResult.check(getAllNative(NObject.toHandle(owner), values, count));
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

	@Override
	protected final void setInternal(int index, Object value) {
		// fromObject may yield null, hence the guard before dispose; the temporary value is
		// disposed whether or not the native set succeeds.
		NValue item = NValue.fromObject(value);
		try {
			NResult.check(setNative(NObject.toHandle(owner), index, NObject.toHandle(item)));
		} finally {
			if (item != null) item.dispose();
		}
	}

	@Override
	protected final int addWithOutIndexInternal(Object value) {
		NValue item = NValue.fromObject(value);
		try {
			IntByReference rIndex = new IntByReference();
			// Returns the index the native side reports for the added value.
			NResult.check(addWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(item), rIndex));
			return rIndex.getValue();
		} finally {
			if (item != null) item.dispose();
		}
	}

	@Override
	protected final void addInternal(int index, Object value) {
		NValue item = NValue.fromObject(value);
		try {
			NResult.check(addNative(NObject.toHandle(owner), index, NObject.toHandle(item)));
		} finally {
			if (item != null) item.dispose();
		}
	}

	@Override
	protected final int removeWithOutIndexInternal(Object value) {
		NValue item = NValue.fromObject(value);
		try {
			IntByReference rIndex = new IntByReference();
			// Removes by value and returns the index the native side reports; the temporary NValue
			// is disposed either way.
			NResult.check(removeWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(item), rIndex));
			return rIndex.getValue();
		} finally {
			if (item != null) item.dispose();
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		// Converts raw handle arrays through the read-only collection's converter.
		return new ObjectReadOnlyCollection.TheItemsToArray();
	}

	/**
	 * Fills values with up to count handles and returns a status that also carries the number
	 * written.
	 */
	protected abstract int getAllNative(HNObject object, ObjectArray values, int count);
}

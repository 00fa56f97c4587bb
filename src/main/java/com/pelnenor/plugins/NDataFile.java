/*
 * Read-only wrapper over a native data-file object that exposes its file name and its records.
 * Records are read through a RecordCollection, which forwards size, indexed access and bulk
 * retrieval to native functions that take this object's handle. The static initializer binds the
 * natives and registers the class with the type map before instances are created from handles.
 * Each instance builds its single record collection in the constructor.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class NDataFile extends NObject {

	/**
	 * Read-only list of NDataRecord objects. Bulk reads use the native call that returns an
	 * allocated handle array, because supportsGetAllOut is true. Filling a caller-supplied array
	 * and change notifications are unsupported and throw.
	 */
	public static final class RecordCollection extends NObjectReadOnlyCollection<NDataRecord> {

		/**
		 * Maps a target NDataFile to its record collection; because of the cast, it must only be
		 * applied to NDataFile targets.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {
			public ObjectToCollection() {
			}

			@Override
			public Object transform(NObject target) {
				return ((NDataFile) target).getRecords();
			}

		}

		protected RecordCollection(NDataFile owner) {
			super(NDataRecord.class, owner);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// A new transform instance is returned on every call, and it holds no state.
			return new ObjectToCollection();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NDataFileGetRecordCount(handle, rValue);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NDataFileGetRecord(handle, index, rhValue);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NDataRecord> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NDataFileGetRecords(handle, rarhValues, rValueCount);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

	}

	private static native int NDataFileTypeOf(HNObjectByReference rhValue);

	private static native int NDataFileGetFileName(HNObject handle, HNStringByReference rhValue);

	private static native int NDataFileGetRecordCount(HNObject handle, IntByReference rValue);

	private static native int NDataFileGetRecord(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NDataFileGetRecords(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	static {
		// The natives must be bound here before any of the private native methods can be called.
		Native.register(NDataFile.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDataFileTypeOf(rhValue);
			}
		}, NDataFile.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDataFile(handle, false);
			}
		}, NDataRecord.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataFileTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private RecordCollection records;

	private NDataFile(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		// The collection is tied to this instance and reused by every call to getRecords.
		records = new RecordCollection(this);
	}

	/**
	 * The string handle in rhValue is converted and then freed in the finally block, so it is
	 * released even when the conversion throws.
	 */
	public String getFileName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NDataFileGetFileName(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public RecordCollection getRecords() {
		return records;
	}
	
}

/*
 * Builds a native data file. A builder is created natively, records are appended one at a time,
 * and saveToFile writes the appended records to a path. Each call passes the native status to
 * NResult.check.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class NDataFileBuilder extends NObject {
	
	private static native int NDataFileBuilderTypeOf(HNObjectByReference rhValue);

	private static native int NDataFileBuilderCreate(HNObjectByReference rhValue);

	private static native int NDataFileBuilderAppendRecord(HNObject handle, HNObject hRecord);

	private static native int NDataFileBuilderWriteToFileN(HNObject handle, HNString hValue);

	static {
		Native.register(NDataFileBuilder.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDataFileBuilderTypeOf(rhValue);
			}
		}, NDataFileBuilder.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDataFileBuilder(handle, false);
			}
		}, NDataRecord.class);
	}

	/**
	 * Returns the raw handle of a newly created native builder. The public constructor wraps it
	 * with claimHandle true, whereas the type-map factory passes false.
	 */
	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataFileBuilderCreate(rhValue));
		return rhValue.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataFileBuilderTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private NDataFileBuilder(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NDataFileBuilder() {
		this(create(), true);
	}

	public void appendRecord(NDataRecord record) {
		// A null record is rejected in Java before its handle is read, so the NullPointerException
		// names the argument.
		if (record == null) {
			throw new NullPointerException("record");
		}
		NResult.check(NDataFileBuilderAppendRecord(getHandle(), record.getHandle()));
	}

	public void saveToFile(String value) {
		// The path is wrapped as a native string for the call and disposed in the finally block,
		// even if the write fails.
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NDataFileBuilderWriteToFileN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

}

/*
 * Wraps a native data-record handle through JNA and exposes its id, data size, version and load
 * time as Java values. The static block binds the native functions and registers the type with
 * NTypeMap, so handles of this type can be wrapped as NDataRecord instances. Each getter passes
 * the object's handle and an out-parameter to a native function, checks the returned code with
 * NResult.check, then converts the out value.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NVersion;
import com.sun.jna.Native;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

public final class NDataRecord extends com.pelnenor.lang.NObject {

    static {
	// This binding must run before any native method below is called.
	Native.register(NDataRecord.class, NCore.NATIVE_LIBRARY);
	NTypeMap.add(new com.pelnenor.lang.NCore.NativeTypeOf() {

	    @Override
	    public int typeOf(HNObjectByReference rhValue) {
		return NDataRecordTypeOf(rhValue);
	    }
	}, NDataRecord.class, new com.pelnenor.lang.NObject.FromHandle() {

	    @Override
	    public com.pelnenor.lang.NObject fromHandle(HNObject handle) {
		return new NDataRecord(handle, false);
	    }
	}, NDataFile.class);
    }

    public static NType nativeTypeOf() {
	HNObjectByReference rhValue = new HNObjectByReference();
	NResult.check(NDataRecordTypeOf(rhValue));
	HNObject hValue = rhValue.getValue();
	try {
	    NType value = fromHandle(hValue, true, true, NType.class);
	    // Clearing hValue once fromHandle returns keeps the finally block from releasing the
	    // handle; if fromHandle throws, the handle is released.
	    hValue = null;
	    return value;
	} finally {
	    unref(hValue);
	}
    }

    private static native int NDataRecordTypeOf(HNObjectByReference rhValue);

    private static native int NDataRecordGetId(HNObject hRecord, HNStringByReference rhValue);

    private static native int NDataRecordGetDataSize(HNObject hRecord, NativeSizeByReference rValue);

    private static native int NDataRecordGetVersion(HNObject hRecord, ShortByReference rValue);

    private static native int NDataRecordGetLoadTime(HNObject hRecord, LongByReference rValue);

    private NDataRecord(HNObject handle, boolean claimHandle) {
	super(handle, claimHandle);
    }

    public String getId() {
	HNStringByReference rhValue = new HNStringByReference();
	NResult.check(NDataRecordGetId(getHandle(), rhValue));
	try {
	    return NTypes.toString(rhValue.getValue());
	} finally {
	    // Frees the native string whether or not the conversion succeeds.
	    NTypes.free(rhValue.getValue());
	}
    }

    public final int getDataSize() {
	NativeSizeByReference rValue = new NativeSizeByReference();
	NResult.check(NDataRecordGetDataSize(getHandle(), rValue));
	long value = rValue.getValue().longValue();
	// A size read as negative, or above Integer.MAX_VALUE such as 3,000,000,000, throws
	// ArithmeticException instead of silently wrapping in the int cast.
	if (value < 0 || value > Integer.MAX_VALUE) throw new ArithmeticException();
	return (int) value;
    }

    public NVersion getVersion() {
	ShortByReference rValue = new ShortByReference();
	NResult.check(NDataRecordGetVersion(getHandle(), rValue));
	return new NVersion(rValue.getValue());
    }

    public long getLoadTime() {
	LongByReference rValue = new LongByReference();
	NResult.check(NDataRecordGetLoadTime(getHandle(), rValue));
	return NTypes.toDuration(rValue.getValue());
    }

}

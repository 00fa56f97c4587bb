/*
 * Converts an entry of two strings to and from a native name/string pair: two pointer-sized string
 * handles, with the name at offset 0 and the value at offset POINTER_SIZE. Reading turns each
 * stored handle into a Java string through NTypes.toString. Writing passes temporary string
 * wrappers to the native create call, and disposing the content goes through the native dispose
 * call.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

public final class NNameStringPairData extends NStructure<Map.Entry<String, String>> {

	static {
		Native.register(NNameStringPairData.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NNameStringPairCreateN(HNString hName, HNString hValue,
			NNameStringPairData pData);
	private static native int NNameStringPairDispose(Pointer pValue);

	public NNameStringPairData() {
		super(Native.POINTER_SIZE + Native.POINTER_SIZE);
	}

	public static void dispose(Pointer pValue) {
		NResult.check(NNameStringPairDispose(pValue));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected Map.Entry<String, String> doGetObject() {
		return new AbstractMap.SimpleEntry<String, String>(
				NTypes.toString(new HNString(getPointer(0L))),
				NTypes.toString(new HNString(getPointer(Native.POINTER_SIZE))));
	}

	@Override
	protected void doSetObject(Map.Entry<String, String> value) {
		Object key = value.getKey();
		Object val = value.getValue();
		// A null key or value is wrapped as null, and anything else goes through toString. The
		// wrappers are disposed in reverse order of creation, even when the native call fails.
		NStringWrapper hName = new NStringWrapper(key == null ? null : key.toString());
		try {
			NStringWrapper hValue = new NStringWrapper(val == null ? null : val.toString());
			try {
				NResult.check(NNameStringPairCreateN(hName.getHandle(), hValue.getHandle(), this));
			} finally {
				hValue.dispose();
			}
		} finally {
			hName.dispose();
		}
	}
}

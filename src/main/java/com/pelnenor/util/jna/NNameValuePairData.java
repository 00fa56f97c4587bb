/*
 * Converts an entry from a string name to any object, to and from a native pair: a string handle
 * at offset 0 and an object handle at offset POINTER_SIZE. Reading converts the name with
 * NTypes.toString and the value through a temporary NValue. Writing wraps the name in a string
 * wrapper and the value in an NValue before calling the native create function. The native dispose
 * call releases the pair's content.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

public final class NNameValuePairData extends NStructure<Map.Entry<String, Object>> {

	static {
		Native.register(NNameValuePairData.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NNameValuePairCreateN(HNString hName, HNObject hValue,
			NNameValuePairData pData);
	private static native int NNameValuePairDispose(Pointer pValue);

	public NNameValuePairData() {
		super(Native.POINTER_SIZE + Native.POINTER_SIZE);
	}

	public static void dispose(Pointer pValue) {
		NResult.check(NNameValuePairDispose(pValue));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected Map.Entry<String, Object> doGetObject() {
		// The value wrapper is built with both flags false and is disposed once NValue.toObject
		// has produced the plain object that the entry keeps.
		NValue v = NObject.fromHandle(new HNObject(getPointer(Native.POINTER_SIZE)), false, false, NValue.class);
		try {
			return new AbstractMap.SimpleEntry<String, Object>(
					NTypes.toString(new HNString(getPointer(0L))),
					NValue.toObject(v));
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	@Override
	protected void doSetObject(Map.Entry<String, Object> value) {
		Object key = value.getKey();
		// A null key is wrapped as null. The name wrapper outlives the value wrapper, and both are
		// disposed even when the native call fails.
		NStringWrapper hName = new NStringWrapper(key == null ? null : key.toString());
		try {
			NValue v = NValue.fromObject(value.getValue());
			try {
				NResult.check(NNameValuePairCreateN(hName.getHandle(), NObject.toHandle(v), this));
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			hName.dispose();
		}
	}
}

/*
 * Converts a Java map entry to and from a native key/value pair made of two pointer-sized object
 * handles, with the key first and the value second. Writing passes temporary NValue wrappers to
 * the native create call. Reading wraps each stored handle, converts it to a plain object and then
 * disposes the wrapper. Disposing the content releases the pair through the native dispose call.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

public final class NKeyValuePairData extends NStructure<Map.Entry<Object, Object>> {

	static {
		Native.register(NKeyValuePairData.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NKeyValuePairCreate(HNObject hKey, HNObject hValue,
			NKeyValuePairData pData);
	private static native int NKeyValuePairDispose(Pointer pValue);

	public NKeyValuePairData() {
		super(Native.POINTER_SIZE + Native.POINTER_SIZE);
	}

	public static void dispose(Pointer pValue) {
		NResult.check(NKeyValuePairDispose(pValue));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected Map.Entry<Object, Object> doGetObject() {
		// Both wrappers are built with both flags false and are disposed in finally blocks, value
		// first, after NValue.toObject has run. The returned entry holds only the converted
		// objects.
		NValue k = NObject.fromHandle(new HNObject(getPointer(0L)), false, false, NValue.class);
		try {
			NValue v = NObject.fromHandle(new HNObject(getPointer(Native.POINTER_SIZE)), false, false, NValue.class);
			try {
				return new AbstractMap.SimpleEntry<>(NValue.toObject(k), NValue.toObject(v));
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			if (k != null) {
				k.dispose();
			}
		}
	}

	@Override
	protected void doSetObject(Map.Entry<Object, Object> value) {
		// The value wrapper is disposed before the key wrapper, whether or not NKeyValuePairCreate
		// succeeds. The null checks skip disposal when fromObject gives null.
		NValue k = NValue.fromObject(value.getKey());
		try {
			NValue v = NValue.fromObject(value.getValue());
			try {
				NResult.check(NKeyValuePairCreate(NObject.toHandle(k), NObject.toHandle(v), this));
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			if (k != null) {
				k.dispose();
			}
		}
	}
}

/*
 * Describes a native event member: the type of its events and the operations that attach and
 * detach Java listeners on a given object. Each listener call wraps the EventListener together
 * with the target object in a temporary NValue. It passes both handles to the native add or remove
 * handler function, then disposes the wrapper once the call returns or fails.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;

import java.util.EventListener;

public class NEventDescriptor extends NMemberDescriptor {

	static {
		Native.register(NEventDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NEventDescriptorTypeOf(rhValue);
			}
		}, NEventDescriptor.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NEventDescriptor(handle, false);
			}
		}, NCustomEventDescriptor.class);
	}

	private static native int NEventDescriptorTypeOf(HNObjectByReference rhValue);

	private static native int NEventDescriptorGetEventType(HNObject hDescriptor, HNObjectByReference rhValue);

	private static native int NEventDescriptorAddHandlerN(HNObject hDescriptor, HNObject hObject, HNObject hListener);

	private static native int NEventDescriptorRemoveHandlerN(HNObject hDescriptor, HNObject hObject, HNObject hListener);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NEventDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	protected NEventDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public final NType getEventType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NEventDescriptorGetEventType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Same ownership hand-off as nativeTypeOf: the handle is cleared once wrapped, so the
			// unref in finally runs on it only if wrapping failed.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public final void addListener(NObject object, EventListener listener) {
		// The wrapper exists only for this call; v.dispose() in the finally runs even when
		// NResult.check throws for a bad result code.
		NValue v = NValue.fromListener(listener, object);
		try {
			NResult.check(NEventDescriptorAddHandlerN(getHandle(), toHandle(object), toHandle(v)));
		} finally {
			v.dispose();
		}
	}

	public final void removeListener(NObject object, EventListener listener) {
		// Removal builds its wrapper the same way as addListener, from the listener and the
		// object, and disposes it after the native call.
		NValue v = NValue.fromListener(listener, object);
		try {
			NResult.check(NEventDescriptorRemoveHandlerN(getHandle(), toHandle(object), toHandle(v)));
		} finally {
			v.dispose();
		}
	}
}

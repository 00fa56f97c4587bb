package com.pelnenor.lang.reflect;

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

/**
 * Represents event information for a type.
 */
public final class NEventInfo extends NMemberInfo {

	static {
		// Native bindings must be registered before the type map can call NEventInfoTypeOf.
		Native.register(NEventInfo.class, NCore.NATIVE_LIBRARY);
		// Maps the native event-info type to this class; wrappers built from the map do not claim
		// the handle.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NEventInfoTypeOf(rhValue);
			}
		}, NEventInfo.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NEventInfo(handle, false);
			}
		});
	}

	private static native int NEventInfoTypeOf(HNObjectByReference rhValue);

	private static native int NEventInfoGetEventType(HNObject handle, HNObjectByReference rhValue);

	private static native int NEventInfoGetAddMethod(HNObject handle, HNObjectByReference rhValue);

	private static native int NEventInfoGetAddCallbackMethod(HNObject handle, HNObjectByReference rhValue);

	private static native int NEventInfoGetRemoveMethod(HNObject handle, HNObjectByReference rhValue);

	private static native int NEventInfoGetRemoveCallbackMethod(HNObject handle,
			HNObjectByReference rhValue);

	private static native int NEventInfoAddHandlerN(HNObject handle, HNObject object, HNObject listener);

	private static native int NEventInfoRemoveHandlerN(HNObject handle, HNObject object, HNObject listener);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NEventInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing the local hands ownership to the returned NType; otherwise the finally
			// block would release a handle still in use.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NEventInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Gets the type of the event.
	 *
	 * @return The type of the event.
	 */
	public NType getEventType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NEventInfoGetEventType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Same ownership handoff as nativeTypeOf: the handle belongs to the NType once it is
			// wrapped.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Gets method information for the method used to subscribe to the event.
	 *
	 * @return Method information for the method used to subscribe to the event.
	 */
	public NMethodInfo getAddMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NEventInfoGetAddMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// If wrapping throws, hValue is still set and the finally block releases it, so no
			// native reference leaks.
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Gets method information for the method used to subscribe to the callback of event.
	 *
	 * @return Method information for the method used to subscribe to the callback of event.
	 */
	public NMethodInfo getAddCallbackMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NEventInfoGetAddCallbackMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Gets method information for the method used to unsubscribe from the event.
	 *
	 * @return Method information for the method used to unsubscribe from the event.
	 */
	public NMethodInfo getRemoveMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NEventInfoGetRemoveMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Gets method information for the method used to unsubscribe from the callback of event.
	 *
	 * @return Method information for the method used to unsubscribe from the callback of event.
	 */
	public NMethodInfo getRemoveCallbackMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NEventInfoGetRemoveCallbackMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Adds a event listener.
	 *
	 * @param object Current object.
	 * @param listener Listener to add.
	 */
	public void addListener(NObject object, EventListener listener) {
		// The listener is wrapped together with the target object so the native side can pair
		// them; the wrapper is only needed for the call and is always disposed afterwards.
		NValue v = NValue.fromListener(listener, object);
		try {
			// Any native error is raised by NResult.check after the call; the finally block still
			// disposes the wrapper.
			NResult.check(NEventInfoAddHandlerN(getHandle(), toHandle(object), toHandle(v)));
		} finally {
			v.dispose();
		}
	}

	/**
	 * Removes a event listener.
	 *
	 * @param object Current object.
	 * @param listener Listener to remove.
	 */
	public void removeListener(NObject object, EventListener listener) {
		// A fresh wrapper is built for removal rather than reusing the one from addListener, so
		// matching relies on the native side comparing listener and object, not the wrapper
		// identity.
		NValue v = NValue.fromListener(listener, object);
		try {
			NResult.check(NEventInfoRemoveHandlerN(getHandle(), toHandle(object), toHandle(v)));
		} finally {
			v.dispose();
		}
	}
}

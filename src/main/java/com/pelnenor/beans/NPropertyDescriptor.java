/*
 * Wraps a native property descriptor. It reads the property's type, format, default, minimum,
 * maximum and standard values, and it also reads, writes, resets and watches the property's value
 * on a given component object. Every operation calls one JNA-registered native with this
 * descriptor's handle (and, for value operations, the component's handle) and passes the status to
 * NResult.check. Values are converted between native and Java form through NValue, and each
 * temporary NValue is disposed in a finally block. asPropertyDescriptor hands a component-bound
 * adapter to java.beans code.
 */
package com.pelnenor.beans;

import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NStructureReadOnlyCollection;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Map;

public class NPropertyDescriptor extends NMemberDescriptor {

	private static native int NPropertyDescriptorTypeOf(HNObjectByReference rhValue);
	private static native int NPropertyDescriptorGetPropertyType(HNObject hProperty, HNObjectByReference rhValue);
	private static native int NPropertyDescriptorGetFormat(HNObject hProperty, HNStringByReference rhValue);
	private static native int NPropertyDescriptorGetDefaultValue(HNObject hProperty, HNObjectByReference rhValue);
	private static native int NPropertyDescriptorGetMinValue(HNObject hProperty, HNObjectByReference rhValue);
	private static native int NPropertyDescriptorGetMaxValue(HNObject hProperty, HNObjectByReference rhValue);

	private static native int NPropertyDescriptorGetStdValueCount(HNObject hDescriptor, IntByReference rValue);
	private static native int NPropertyDescriptorGetStdValue(HNObject hDescriptor, int index, NNameValuePairData value);
	private static native int NPropertyDescriptorGetStdValues(HNObject hDescriptor, PointerByReference rarValues, IntByReference rValueCount);

	/**
	 * Value natives take the descriptor handle first and the component handle second, so each
	 * value operation acts on one component instance.
	 */
	private static native int NPropertyDescriptorGetValueN(HNObject hProperty, HNObject hComponent, HNObjectByReference rhValue);
	private static native int NPropertyDescriptorSetValueN(HNObject hProperty, HNObject hComponent, HNObject hValue);
	private static native int NPropertyDescriptorCanResetValue(HNObject hProperty, HNObject hComponent, BooleanByReference rValue);
	private static native int NPropertyDescriptorResetValue(HNObject hProperty, HNObject hComponent);

	private static native int NPropertyDescriptorAddValueChanged(HNObject hProperty, HNObject hComponent, HNCallback hCallback);
	private static native int NPropertyDescriptorRemoveValueChanged(HNObject hProperty, HNObject hComponent, HNCallback hCallback);

	static {
		// Native.register binds the static natives above to NCore.NATIVE_LIBRARY through JNA
		// direct mapping. It runs at class initialization, before any of them can be called.
		Native.register(NPropertyDescriptor.class, NCore.NATIVE_LIBRARY);

		// Registers the native type lookup and a factory that wraps handles as
		// NPropertyDescriptor; NCustomPropertyDescriptor.class is passed as the last argument.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPropertyDescriptorTypeOf(rhValue);
			}
		}, NPropertyDescriptor.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPropertyDescriptor(handle, false);
			}
		}, NCustomPropertyDescriptor.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing hValue hands the handle over to the returned NType. On success the finally
			// passes null, and the raw handle reaches unref only if fromHandle throws.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Each descriptor has one collection with this as its owner; getStdValues returns the same
	 * instance every time. The field can precede the nested class declaration because Java member
	 * order does not matter here.
	 */
	private final StdValueCollection stdValues = new StdValueCollection(this);

	/**
	 * Read-only standard-value list as Map.Entry<String, Object> items, each read from an
	 * NNameValuePairData structure. Size, single-item and whole-list reads go to the
	 * NPropertyDescriptorGetStdValue natives. The caller-array bulk read and change listeners
	 * throw UnsupportedOperationException.
	 */
	public static final class StdValueCollection extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		StdValueCollection(final NPropertyDescriptor owner) {
			// Map.Entry.class is a raw Class, so it must pass through Class<?> before it can be
			// cast to the generic entry type.
			super((Class<Map.Entry<String, Object>>) (Class<?>) Map.Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData value) {
			return NPropertyDescriptorGetStdValue(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			return NPropertyDescriptorGetStdValues(handle, rarValues, rValueCount);
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Reports that the out-array form is available, where the native call returns the
			// array and its count through the two references.
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NPropertyDescriptorGetStdValueCount(handle, rValue);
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
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

	}

	protected NPropertyDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Hands the type handle over to the returned NType; unref receives the raw handle only if
	 * NObject.fromHandle throws.
	 */
	public final NType getPropertyType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetPropertyType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public final String getFormat() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NPropertyDescriptorGetFormat(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			// The native string is converted to a Java String, then freed in the finally whether
			// or not the conversion throws.
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	public final Object getDefaultValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetDefaultValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// The native value is wrapped as an NValue, converted with NValue.toObject and then
			// disposed, so only the Java object escapes. v is disposed only when it is non-null.
			NValue v = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) v.dispose();
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Uses the same wrap-convert-dispose sequence as getDefaultValue, here for the minimum.
	 */
	public final Object getMinValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetMinValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) v.dispose();
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Uses the same sequence for the maximum, through explicit NObject.fromHandle and
	 * NObject.unref calls.
	 */
	public final Object getMaxValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetMaxValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = NObject.fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) v.dispose();
			}
		} finally {
			NObject.unref(hValue);
		}
	}

	public final StdValueCollection getStdValues() {
		return stdValues;
	}

	/**
	 * Reads the property's current value on component as a plain Java object. toHandle(component)
	 * supplies the component's native handle, and the temporary NValue is disposed after
	 * conversion.
	 */
	public final Object getValue(final NObject component) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetValueN(getHandle(), toHandle(component), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) v.dispose();
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Performs the same read as getValue(NObject), but converts with toClass to the caller's class
	 * instead of toObject.
	 */
	public final <E> E getValue(final NObject component, Class<E> cls) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetValueN(getHandle(), toHandle(component), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				// Converts to the requested class. A null value gives null, as getValue(Object) does.
				return v != null ? v.toClass(cls) : null;
			} finally {
				if (v != null) v.dispose();
			}
		} finally {
			unref(hValue);
		}
	}

	public final void setValue(final NObject component, final Object value) {
		// Builds a native NValue from value and passes its handle to the native setter. The NValue
		// is then disposed in the finally whether or not the call succeeds, and only if fromObject
		// returned non-null.
		NValue v = NValue.fromObject(value);
		try {
			NResult.check(NPropertyDescriptorSetValueN(getHandle(), toHandle(component), toHandle(v)));
		} finally {
			if (v != null) v.dispose();
		}
	}

	/**
	 * Works like setValue(NObject, Object), but builds the native value with NValue.fromClass(cls,
	 * value) rather than fromObject.
	 */
	public final <E> void setValue(final NObject component, Class<E> cls, E value) {
		NValue v = NValue.fromClass(cls, value);
		try {
			NResult.check(NPropertyDescriptorSetValueN(getHandle(), toHandle(component), toHandle(v)));
		} finally {
			if (v != null) v.dispose();
		}
	}

	/**
	 * Asks the native side whether component's value can be reset and returns the answer read from
	 * the BooleanByReference.
	 */
	public final boolean canResetValue(final NObject component) {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NPropertyDescriptorCanResetValue(getHandle(), toHandle(component), rValue));
		return rValue.getValue();
	}

	/**
	 * Does not consult canResetValue itself; callers that need that check must make it first.
	 */
	public final void resetValue(final NObject component) {
		NResult.check(NPropertyDescriptorResetValue(getHandle(), toHandle(component)));
	}

	/**
	 * Returns a new adapter on each call, binding this descriptor to obj; the adapter's
	 * constructor may throw IntrospectionException.
	 */
	public final PropertyDescriptor asPropertyDescriptor(final NObject obj) throws IntrospectionException {
		return new NPropertyDescriptorPropertyDescriptor(this, obj);
	}

	public void addValueChangeListener(final NObject component, final ChangeListener listener) {
		// Wraps listener, together with stateChangedCallback and this, into a native callback and
		// registers it for component. The local callback handle is then freed in the finally
		// whether or not registration succeeds.
		HNCallback hValueChangedCallback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NPropertyDescriptorAddValueChanged(getHandle(), toHandle(component), hValueChangedCallback));
		} finally {
			NTypes.free(hValueChangedCallback);
		}
	}

	public void removeValueChangeListener(final NObject component, final ChangeListener listener) {
		// Builds its callback from the same stateChangedCallback, this and listener arguments as
		// addValueChangeListener. No callback is kept from the add call, so removal passes a
		// freshly made handle.
		HNCallback hValueChangedCallback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NPropertyDescriptorRemoveValueChanged(getHandle(), toHandle(component), hValueChangedCallback));
		} finally {
			NTypes.free(hValueChangedCallback);
		}
	}

}

/*
 * Wraps a native property descriptor. Each getter passes this object's handle to a JNA-bound
 * native function, checks the returned status with NResult.check, and converts the out-parameter
 * into a Java value. Results that are objects come back as handles and are wrapped with
 * NObject.fromHandle. Default, minimum, maximum and per-object values pass through a temporary
 * NValue, which is disposed once it has been converted to a plain Java object. The static
 * initializer binds the natives and registers the type before any instance is built from a handle,
 * and each instance builds one standard-value collection when it is constructed.
 */
package com.pelnenor.lang.reflect;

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

import java.util.Map;

public final class NPropertyInfo extends NMemberInfo {

	/**
	 * Read-only view of the property's standard values as name/value entries, each read into an
	 * NNameValuePairData. Bulk reads use the native call that returns an allocated array, because
	 * supportsGetAllOut returns true. Filling a caller-supplied array and change notifications
	 * throw UnsupportedOperationException.
	 */
	public static final class StdValueCollection extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		StdValueCollection(NPropertyInfo owner) {
			// Map.Entry.class is a raw Class, so the double cast through the raw Class type is
			// needed to match the generic Class<Map.Entry<String, Object>> parameter.
			super((Class<Map.Entry<String, Object>>) (Class) Map.Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData value) {
			return NPropertyInfoGetStdValue(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			return NPropertyInfoGetStdValues(handle, rarValues, rValueCount);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NPropertyInfoGetStdValueCount(handle, rValue);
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

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

	}

	/**
	 * Each native returns a status code that callers pass to NResult.check, and results come back
	 * through the by-reference out-parameters.
	 */
	private static native int NPropertyInfoTypeOf(HNObjectByReference rhValue);

	private static native int NPropertyInfoGetPropertyType(HNObject handle, HNObjectByReference rhValue);

	private static native int NPropertyInfoGetFormat(HNObject handle, HNStringByReference rhValue);

	private static native int NPropertyInfoGetDefaultValue(HNObject handle, HNObjectByReference rhValue);

	private static native int NPropertyInfoGetMinValue(HNObject handle, HNObjectByReference rhValue);

	private static native int NPropertyInfoGetMaxValue(HNObject handle, HNObjectByReference rhValue);

	private static native int NPropertyInfoGetStdValueCount(HNObject handle, IntByReference rValue);

	private static native int NPropertyInfoGetStdValue(HNObject handle, int index, NNameValuePairData value);

	private static native int NPropertyInfoGetStdValues(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	private static native int NPropertyInfoGetGetMethod(HNObject handle, HNObjectByReference rhValue);

	private static native int NPropertyInfoGetSetMethod(HNObject handle, HNObjectByReference rhValue);

	private static native int NPropertyInfoGetValueN(HNObject handle, HNObject hObject, HNObjectByReference rhValue);

	private static native int NPropertyInfoSetValueN(HNObject handle, HNObject hObject, HNObject hValue);

	private static native int NPropertyInfoCanResetValue(HNObject handle, BooleanByReference rValue);

	private static native int NPropertyInfoResetValue(HNObject handle, HNObject hObject);

	static {
		// Binds the private static native declarations of this class to the native library; until
		// this runs they have no implementation to call.
		Native.register(NPropertyInfo.class, NCore.NATIVE_LIBRARY);
		// Registers this class in the type map, pairing the native type query with a factory that
		// wraps an existing handle with claimHandle false.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPropertyInfoTypeOf(rhValue);
			}
		}, NPropertyInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPropertyInfo(handle, false);
			}
		});
	}

	/**
	 * Asks the native side for the type descriptor of property-info objects and wraps it as an
	 * NType.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// After a successful wrap, hValue is nulled so the finally block no longer passes the
			// wrapped handle to unref. If fromHandle throws, the raw handle still reaches unref
			// there.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Created once in the constructor and returned unchanged by getStdValues, so every caller
	 * shares the same collection bound to this instance.
	 */
	private final StdValueCollection stdValues;

	private NPropertyInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		stdValues = new StdValueCollection(this);
	}

	public NType getPropertyType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetPropertyType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * The native call hands back a string handle that is converted to a Java String and then freed
	 * in the finally block, even when the conversion throws.
	 */
	public String getFormat() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NPropertyInfoGetFormat(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Wraps the returned handle in a temporary NValue, converts it with NValue.toObject, then
	 * disposes the NValue. The return expression is evaluated before the inner finally runs, so
	 * conversion completes before disposal, and the null check guards a null wrap result.
	 */
	public Object getDefaultValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetDefaultValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = NObject.fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Uses the same sequence as getDefaultValue (handle, then NValue, then Object, then disposal)
	 * but reads the minimum value.
	 */
	public Object getMinValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetMinValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = NObject.fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Uses the same sequence as getDefaultValue but reads the maximum value.
	 */
	public Object getMaxValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetMaxValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = NObject.fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Returns the getter's method descriptor wrapped as NMethodInfo. The wrapper takes over the
	 * handle, which reaches unref only if wrapping throws.
	 */
	public NMethodInfo getGetMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetGetMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Counterpart of getGetMethod for the setter, with the same hand-off of the handle to the
	 * wrapper.
	 */
	public NMethodInfo getSetMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetSetMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public StdValueCollection getStdValues() {
		return stdValues;
	}

	/**
	 * Reads this property from the given object, whose handle comes from NObject.toHandle. The
	 * result is converted to a plain Java object through a temporary NValue that is disposed
	 * before returning.
	 */
	public Object getValue(NObject object) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetValueN(getHandle(), NObject.toHandle(object), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = NObject.fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Like getValue(NObject) but converts to the requested class; a null value gives null.
	 */
	public <E> E getValue(NObject object, Class<E> cls) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetValueN(getHandle(), NObject.toHandle(object), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = NObject.fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				// Conversion runs before the finally block disposes v, and a null v yields null
				// without calling toClass.
				return v != null ? v.toClass(cls) : null;
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Boxes the Java value into a temporary NValue and passes its handle to the native setter. The
	 * NValue is disposed afterwards whether or not NResult.check throws, and the null check covers
	 * a null result from fromObject.
	 */
	public void setValue(NObject object, Object value) {
		NValue v = NValue.fromObject(value);
		try {
			NResult.check(NPropertyInfoSetValueN(getHandle(), NObject.toHandle(object), NObject.toHandle(v)));
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	/**
	 * Typed variant that builds the temporary value with NValue.fromClass using the given class.
	 * It disposes the value the same way as setValue(NObject, Object).
	 */
	public <E> void setValue(NObject object, Class<E> cls, E value) {
		NValue v = NValue.fromClass(cls, value);
		try {
			NResult.check(NPropertyInfoSetValueN(getHandle(), NObject.toHandle(object), NObject.toHandle(v)));
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	/**
	 * The flag is read from the out-parameter only after the status check has passed.
	 */
	public boolean canResetValue() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NPropertyInfoCanResetValue(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Resets the property on the given object; only the native status is checked, and nothing is
	 * built or returned.
	 */
	public void resetValue(NObject object) {
		NResult.check(NPropertyInfoResetValue(getHandle(), NObject.toHandle(object)));
	}

}

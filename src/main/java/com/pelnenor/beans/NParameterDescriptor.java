/*
 * Wraps a native parameter descriptor object. Each getter calls one JNA-registered native function
 * with this object's handle, passes the returned status to NResult.check, and turns the returned
 * handle or string into a Java value, releasing native resources in finally blocks. The static
 * initializer binds the natives and registers this class with NTypeMap, together with a factory
 * that builds instances from raw handles. Standard values are exposed as a read-only
 * StdValueCollection of name/value entries, which reaches the native side through the owning
 * descriptor's handle.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStructureArray;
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

public class NParameterDescriptor extends NDescriptor {

	/**
	 * Read-only view of the parameter's standard values as Map.Entry<String, Object> items, each
	 * read from an NNameValuePairData structure. Size, single-item and whole-list reads each map
	 * to one native call, and every other hook throws UnsupportedOperationException.
	 */
	public static final class StdValueCollection extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		StdValueCollection(NParameterDescriptor owner) {
			// The double cast through Class<?> is needed because Map.Entry.class is a raw Class
			// and cannot be cast directly to the generic Class<Map.Entry<String, Object>>.
			super((Class<Map.Entry<String, Object>>) (Class<?>) Map.Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData value) {
			return NParameterDescriptorGetStdValue(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> values, int valuesLength) {
			// Only the out-array form of a bulk read is provided, so filling a caller-supplied
			// array is unsupported.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			return NParameterDescriptorGetStdValues(handle, rarValues, rValueCount);
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Declares that getAllOutNative is available; that call returns the array through
			// rarValues and its length through rValueCount.
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NParameterDescriptorGetStdValueCount(handle, rValue);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			// No change notification is offered for standard values, so adding or removing a
			// listener throws.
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

	private static native int NParameterDescriptorTypeOf(HNObjectByReference rhValue);

	static {
		// Native.register binds this class's static native methods to NCore.NATIVE_LIBRARY by JNA
		// direct mapping. It runs at class initialization, before any static method or constructor
		// here can be used.
		Native.register(NParameterDescriptor.class, NCore.NATIVE_LIBRARY);

		// Registers the native type lookup together with a factory, so handles of this native type
		// are wrapped as NParameterDescriptor; NCustomParameterDescriptor.class is passed along as
		// the last argument.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NParameterDescriptorTypeOf(rhValue);
			}
		}, NParameterDescriptor.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NParameterDescriptor(handle, false);
			}
		}, NCustomParameterDescriptor.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing hValue hands the handle over to the returned NType. On success the finally
			// sees null, and the raw handle is passed to unref only if fromHandle throws.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private static native int NParameterDescriptorGetParameterType(HNObject handle, HNObjectByReference rhValue);

	private static native int NParameterDescriptorGetFormat(HNObject handle, HNStringByReference rhValue);

	private static native int NParameterDescriptorGetDefaultValue(HNObject handle, HNObjectByReference rhValue);

	private static native int NParameterDescriptorGetMinValue(HNObject handle, HNObjectByReference rhValue);

	private static native int NParameterDescriptorGetMaxValue(HNObject handle, HNObjectByReference rhValue);

	private static native int NParameterDescriptorGetStdValueCount(HNObject handle, IntByReference rValue);

	private static native int NParameterDescriptorGetStdValue(HNObject handle, int index, NNameValuePairData value);

	private static native int NParameterDescriptorGetStdValues(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	/**
	 * Each descriptor has one collection, created with this as its owner; getStdValues returns
	 * this same instance on every call.
	 */
	private final StdValueCollection stdValues = new StdValueCollection(this);

	protected NParameterDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Follows the same handle-ownership pattern as nativeTypeOf, reading the type this parameter
	 * takes.
	 */
	public final NType getParameterType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterDescriptorGetParameterType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public final String getFormat() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NParameterDescriptorGetFormat(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			// NTypes.toString converts the native string, and the finally frees hValue whether the
			// conversion returns or throws.
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	public final Object getDefaultValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterDescriptorGetDefaultValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// The native value is wrapped as an NValue, converted to a plain Java object and then
			// disposed, so the caller gets only the converted object. v is disposed only when it
			// is non-null.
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
	 * Uses the same wrap-convert-dispose sequence as getDefaultValue, here for the minimum value.
	 */
	public final Object getMinValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterDescriptorGetMinValue(getHandle(), rhValue));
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
	 * Uses the same sequence again for the maximum value, this time through explicit
	 * NObject.fromHandle and NObject.unref calls.
	 */
	public final Object getMaxValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterDescriptorGetMaxValue(getHandle(), rhValue));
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

}

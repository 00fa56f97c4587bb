/*
 * Wraps a native parameter descriptor and reads its name, type, attributes, format, default,
 * minimum and maximum values, plus a list of standard name-value pairs, through JNA-bound natives.
 * Each getter calls a native with this object's handle, checks the status with NResult.check,
 * converts the output to a Java value, and releases or disposes the native output in finally
 * blocks. The three value getters go through a temporary NValue converted by NValue.toObject. The
 * standard values are exposed as a read-only collection of Map.Entry built from NNameValuePairData
 * structures.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NAttribute;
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

import java.util.EnumSet;
import java.util.Map;

/**
 * Final, with a private constructor. The only place this class creates instances is the FromHandle
 * factory registered in the static block.
 */
public final class NParameterInfo extends NObject {

	/**
	 * Each element is read into an NNameValuePairData structure and exposed as a Map.Entry of
	 * String to Object. Unlike the declared-member collections, it does not override isCache, and
	 * change subscription throws UnsupportedOperationException.
	 */
	public static final class StdValueCollection extends
			NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		StdValueCollection(NParameterInfo owner) {
			// Map.Entry.class is a raw class literal, so it is cast through Class<?> to the
			// parameterized Class the base constructor expects; the cast is unchecked.
			super((Class<Map.Entry<String, Object>>) (Class<?>) Map.Entry.class,
					NNameValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData value) {
			return NParameterInfoGetStdValue(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle,
				NStructureArray<Map.Entry<String, Object>, NNameValuePairData> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Bulk reads use this out-array form, enabled by supportsGetAllOut below; getAllNative
		 * throws instead.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues,
				IntByReference rValueCount) {
			return NParameterInfoGetStdValues(handle, rarValues, rValueCount);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NParameterInfoGetStdValueCount(handle, rValue);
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

	static {
		// Binds the native declarations to the core library. The NTypeMap callback registered next
		// calls NParameterInfoTypeOf, one of those bound natives.
		Native.register(NParameterInfo.class, NCore.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NParameterInfoTypeOf(rhValue);
			}

		},
				NParameterInfo.class,
				new FromHandle() {

					@Override
					public NObject fromHandle(HNObject handle) {
						return new NParameterInfo(handle, false);
					}

				});
	}

	private static native int NParameterInfoTypeOf(HNObjectByReference rhValue);

	private static native int NParameterInfoGetName(HNObject handle, HNStringByReference rhValue);

	private static native int NParameterInfoGetParameterType(HNObject handle,
			HNObjectByReference rhValue);

	private static native int NParameterInfoGetAttributes(HNObject handle, IntByReference rValue);

	private static native int NParameterInfoGetFormat(HNObject handle, HNStringByReference rhValue);

	private static native int NParameterInfoGetDefaultValue(HNObject handle,
			HNObjectByReference rhValue);

	private static native int NParameterInfoGetMinValue(HNObject handle, HNObjectByReference rhValue);

	private static native int NParameterInfoGetMaxValue(HNObject handle, HNObjectByReference rhValue);

	private static native int NParameterInfoGetStdValueCount(HNObject handle, IntByReference rValue);

	private static native int NParameterInfoGetStdValue(HNObject handle, int index,
			NNameValuePairData value);

	private static native int NParameterInfoGetStdValues(HNObject handle,
			PointerByReference rarValues, IntByReference rValueCount);

	/**
	 * Same hand-off as in the other wrappers: hValue is cleared after fromHandle, so the finally
	 * block's unref receives null instead of the handle the returned NType holds.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			@SuppressWarnings("deprecation")
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NParameterInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public String getName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NParameterInfoGetName(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Uses the four-argument fromHandle with both flags true, the same form nativeTypeOf uses for
	 * NType results.
	 */
	public NType getParameterType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterInfoGetParameterType(getHandle(), rhValue));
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
	 * The native writes a single int, and NAttribute.getSet expands it into an EnumSet.
	 */
	public EnumSet<NAttribute> getAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NParameterInfoGetAttributes(getHandle(), rValue));
		return NAttribute.getSet(rValue.getValue());
	}

	public String getFormat() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NParameterInfoGetFormat(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * The handle passes to an NValue wrapper, and hValue is cleared so the outer finally does not
	 * release it again. The inner finally disposes the wrapper once NValue.toObject has produced
	 * the Java value. v is null-checked before dispose, so a null result from fromHandle is not
	 * dereferenced there.
	 */
	public Object getDefaultValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterInfoGetDefaultValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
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
	 * Same conversion path as getDefaultValue, reading the minimum-value native.
	 */
	public Object getMinValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterInfoGetMinValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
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
	 * Same conversion path as getDefaultValue, reading the maximum-value native.
	 */
	public Object getMaxValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterInfoGetMaxValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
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
	 * Created once per instance with this parameter as owner; getStdValues returns the same
	 * collection on every call.
	 */
	private final StdValueCollection stdValues = new StdValueCollection(this);

	public StdValueCollection getStdValues() {
		return stdValues;
	}
}

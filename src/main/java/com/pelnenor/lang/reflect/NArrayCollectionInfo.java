/*
 * Java view of native array-collection metadata. Each getter calls one registered native function
 * with this object's handle, checks the returned code, then converts the out-value. Object handles
 * for types, method infos, the base collection and min/max values are wrapped and, once wrapped,
 * are no longer released here. Strings are copied and freed, and attribute bits become an EnumSet.
 * The item standard values are exposed through one collection object per instance, whose reads
 * route back to the native count, item and bulk functions.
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

public final class NArrayCollectionInfo extends NObjectPartInfo {

	static {
		// Binds every static native method of this class directly to the core library. Running in
		// the static initializer guarantees this happens before any native call is made.
		Native.register(NArrayCollectionInfo.class, NCore.NATIVE_LIBRARY);

		// Registers the native type lookup and a factory with NTypeMap, so a handle of this native
		// type can be wrapped as NArrayCollectionInfo. The factory passes claimHandle false.
		NTypeMap.add(
			new NCore.NativeTypeOf() {

				@Override
				public int typeOf(HNObjectByReference rhValue) {
					return NArrayCollectionInfoTypeOf(rhValue);
				}

			},
			NArrayCollectionInfo.class,
			new NObject.FromHandle(){

				@Override
				public NObject fromHandle(HNObject handle) {
					return new NArrayCollectionInfo(handle, false);
				}

			});
	}

	private static native int NArrayCollectionInfoTypeOf(HNObjectByReference rhValue);

	/**
	 * Returns the NType that describes this native class, using the same checked-call and wrap
	 * steps as the instance getters.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// If fromHandle throws, hValue is still set and the finally block unrefs it. After a
			// successful wrap it is nulled, so the finally passes null and the handle stays with
			// the returned object. Every object getter below repeats this pattern.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Each native function takes the instance handle plus an out-parameter and returns a result
	 * code. Callers pass that code to NResult.check before reading the out-value.
	 */
	private static native int NArrayCollectionInfoGetBaseCollection(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetItemType(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetItemAttributes(HNObject hInstance, IntByReference rValue);

	private static native int NArrayCollectionInfoGetItemFormat(HNObject hInstance, HNStringByReference rhValue);

	private static native int NArrayCollectionInfoGetItemMinValue(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetItemMaxValue(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetItemStdValueCount(HNObject hInstance, IntByReference rValue);

	/**
	 * The single-item form fills a caller-supplied NNameValuePairData at the given index. The bulk
	 * form returns an array pointer and its count through out-parameters.
	 */
	private static native int NArrayCollectionInfoGetItemStdValue(HNObject hInstance, int index, NNameValuePairData value);

	private static native int NArrayCollectionInfoGetItemStdValues(HNObject hInstance,
			PointerByReference rarValues, IntByReference rValueCount);

	private static native int NArrayCollectionInfoGetGetCountMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetGetMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetToArrayMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetSetMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetAddMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetAddRangeMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetInsertMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetInsertRangeMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetRemoveMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetIndexOfMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetRemoveAtMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetRemoveRangeMethod(HNObject hInstance, HNObjectByReference rhValue);

	private static native int NArrayCollectionInfoGetClearMethod(HNObject hInstance, HNObjectByReference rhValue);

	/**
	 * Built once in the constructor, so getItemStdValues hands back the same object on every call.
	 */
	private final ItemStdValueCollection itemStdValues;

	private NArrayCollectionInfo(HNObject handle, boolean claimHandle) {
		// claimHandle is passed to the base class unchanged; the static factory always uses false.
		super(handle, claimHandle);
		itemStdValues = new ItemStdValueCollection(this);
	}

	public NCollectionInfo getBaseCollection() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetBaseCollection(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Uses the fromHandle overload without the two boolean flags, unlike the NType
			// getters.
			NCollectionInfo value = fromHandle(hValue, NCollectionInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NType getItemType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetItemType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public EnumSet<NAttribute> getItemAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NArrayCollectionInfoGetItemAttributes(getHandle(), rValue));
		// The native value is an int bit set, which NAttribute.getSet turns into an EnumSet.
		return NAttribute.getSet(rValue.getValue());
	}

	public String getItemFormat() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NArrayCollectionInfoGetItemFormat(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			// The native string is converted to a Java String first, then freed in finally whether
			// or not the conversion succeeds.
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	public Object getItemMinValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetItemMinValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Ownership passes in two steps. The handle belongs to v once wrapped, and v is
			// disposed after NValue.toObject has produced the plain Java result, even if that call
			// throws. v can be null, hence the check before dispose.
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
	 * Same steps as getItemMinValue, reading the maximum instead of the minimum.
	 */
	public Object getItemMaxValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetItemMaxValue(getHandle(), rhValue));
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
	 * This and the following method getters through getClearMethod each return the NMethodInfo for
	 * one collection operation. They differ only in the native function they call.
	 */
	public NMethodInfo getGetCountMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetGetCountMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getGetMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetGetMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getToArrayMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetToArrayMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getSetMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetSetMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getAddMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetAddMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getAddRangeMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetAddRangeMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getInsertMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetInsertMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getInsertRangeMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetInsertRangeMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getRemoveMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetRemoveMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getIndexOfMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetIndexOfMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getRemoveAtMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetRemoveAtMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NMethodInfo getRemoveRangeMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetRemoveRangeMethod(getHandle(), rhValue));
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
	 * Last of the method-info getters, using the same checked call and the same release-on-failure
	 * handling.
	 */
	public NMethodInfo getClearMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetClearMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public ItemStdValueCollection getItemStdValues() {
		return itemStdValues;
	}

	/**
	 * Collection of standard item values read from native code as NNameValuePairData and presented
	 * as Map.Entry<String, Object>.
	 */
	public static final class ItemStdValueCollection
			extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		ItemStdValueCollection(NArrayCollectionInfo owner) {
			// Map.Entry.class is a raw Class, so it is cast through raw Class to the parameterised
			// type the base constructor needs. The suppressed warnings come from this cast.
			super((Class<Map.Entry<String, Object>>) (Class) Map.Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject hInstance, int index, NNameValuePairData value) {
			// Reads one entry by index into the supplied structure, using the owner's handle.
			return NArrayCollectionInfoGetItemStdValue(hInstance, index, value);
		}

		@Override
		protected int getAllNative(HNObject hInstance, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> values,
				int valuesLength) {
			// The caller-allocated bulk read is not provided and throws. supportsGetAllOut
			// returning true marks the out-array form below as the bulk read this collection
			// offers.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject hInstance, PointerByReference rarValues, IntByReference rValueCount) {
			// Returns the array pointer and its length through the two out-parameters.
			return NArrayCollectionInfoGetItemStdValues(hInstance, rarValues, rValueCount);
		}

		@Override
		protected int sizeNative(HNObject hInstance, IntByReference rValue) {
			// The native count, reported through rValue, is the collection's size.
			return NArrayCollectionInfoGetItemStdValueCount(hInstance, rValue);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			// No change notifications exist. Adding or removing a listener throws
			// UnsupportedOperationException, and so does getObjectToCollection.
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

}

/*
 * Wraps a native collection-description object and exposes its item metadata (item type, attribute
 * set, format string, minimum and maximum values), a read-only list of named standard item values,
 * and NMethodInfo descriptors for the collection's operations. The static initializer binds the
 * native functions and registers a type-of callback and a handle factory with NTypeMap; the JVM
 * runs it on class initialization, before any accessor can reach a native function. Each accessor
 * follows one shape. It calls a native function with this object's handle and an out-parameter,
 * and passes the int result to NResult.check. It then converts the returned handle, releasing the
 * handle if that conversion throws.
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

public final class NCollectionInfo extends NObjectPartInfo {

	/**
	 * Read-only view of the owner's standard item values, each read as an NNameValuePairData
	 * structure and surfaced as a Map.Entry from name to value. Native calls back only the
	 * single-item read, the size query and the bulk read into a natively allocated array. Bulk
	 * read into a caller array, change notifications and the object-to-collection transform throw
	 * UnsupportedOperationException.
	 */
	public static final class ItemStdValueCollection extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		ItemStdValueCollection(NCollectionInfo owner) {
			// Map.Entry.class has the raw type Class<Map.Entry>, so it is cast through raw Class
			// to obtain the generic element class the base constructor expects.
			super((Class<Map.Entry<String, Object>>) (Class) Map.Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject hCollection, int nIndex, NNameValuePairData rValue) {
			// Fills rValue with the pair at nIndex; the returned int is the native result code,
			// not the value.
			return NCollectionInfoGetItemStdValue(hCollection, nIndex, rValue);
		}

		@Override
		protected int getAllNative(HNObject hCollection, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> arValues, int nValueCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject hCollection, PointerByReference rarValues, IntByReference rValueCount) {
			// The native side writes a pointer to the array of pairs into rarValues and the
			// element count into rValueCount.
			return NCollectionInfoGetItemStdValues(hCollection, rarValues, rValueCount);
		}

		@Override
		protected int sizeNative(HNObject hCollection, IntByReference rSize) {
			return NCollectionInfoGetItemStdValueCount(hCollection, rSize);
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
	 * Each native function returns an int result code and reports its output through the
	 * by-reference argument; every caller in this class passes the code to NResult.check before
	 * reading that output.
	 */
	private static native int NCollectionInfoTypeOf(HNObjectByReference rhValue);
	private static native int NCollectionInfoGetItemType(HNObject handle, HNObjectByReference rhType);
	private static native int NCollectionInfoGetItemAttributes(HNObject handle, IntByReference rAttrs);
	private static native int NCollectionInfoGetItemFormat(HNObject handle, HNStringByReference rhFmt);
	private static native int NCollectionInfoGetItemMinValue(HNObject handle, HNObjectByReference rhValue);
	private static native int NCollectionInfoGetItemMaxValue(HNObject handle, HNObjectByReference rhValue);
	private static native int NCollectionInfoGetItemStdValueCount(HNObject handle, IntByReference rValue);
	private static native int NCollectionInfoGetItemStdValue(HNObject handle, int nIndex, NNameValuePairData rValue);
	private static native int NCollectionInfoGetItemStdValues(HNObject handle, PointerByReference rarValues, IntByReference rCount);
	private static native int NCollectionInfoGetGetCountMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetGetMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetToArrayMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetGetCapacityMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetSetCapacityMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetSetMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetAddMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetAddRangeMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetInsertMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetInsertRangeMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetRemoveMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetIndexOfMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetRemoveAtMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetRemoveRangeMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetClearMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetAddCollectionChangedMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetAddCollectionChangedCallbackMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetRemoveCollectionChangedMethod(HNObject handle, HNObjectByReference rhMethod);
	private static native int NCollectionInfoGetRemoveCollectionChangedCallbackMethod(HNObject handle, HNObjectByReference rhMethod);

	static {
		// Binds every native method declared above to NCore.NATIVE_LIBRARY through JNA direct
		// mapping, so they have an implementation before any other code in this class calls them.
		Native.register(NCollectionInfo.class, NCore.NATIVE_LIBRARY);
		// Registers the type-of callback, this class and a factory so handles of this native type
		// can be wrapped. The factory builds instances with claimHandle false and is the only
		// caller of the private constructor in this file.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NCollectionInfoTypeOf(rhValue);
			}
		}, NCollectionInfo.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NCollectionInfo(handle, false);
			}
		});
	}

	/**
	 * Returns the NType describing this native class. The handle from NCollectionInfoTypeOf is set
	 * to null once fromHandle succeeds and success is set, so the finally block releases it only
	 * when conversion throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCollectionInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		boolean success = false;
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			success = true;
			return value;
		} finally {
			if (!success) {
				unref(hValue);
			}
		}
	}

	/**
	 * Created once per instance in the constructor, so getItemStdValues returns the same
	 * collection on every call.
	 */
	private final ItemStdValueCollection itemStdValues;

	private NCollectionInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		itemStdValues = new ItemStdValueCollection(this);
	}

	/**
	 * Uses the same transfer as nativeTypeOf but without a success flag. Once conversion returns,
	 * value is null, so the unconditional unref in finally passes a live handle only when
	 * fromHandle throws.
	 */
	public NType getItemType() {
		HNObjectByReference rItem = new HNObjectByReference();
		NResult.check(NCollectionInfoGetItemType(getHandle(), rItem));
		HNObject value = rItem.getValue();
		try {
			NType type = NObject.fromHandle(value, true, true, NType.class);
			value = null;
			return type;
		} finally {
			unref(value);
		}
	}

	/**
	 * Decodes the int written by the native call into an EnumSet through NAttribute.getSet.
	 */
	public EnumSet<NAttribute> getItemAttributes() {
		IntByReference rAttrs = new IntByReference();
		NResult.check(NCollectionInfoGetItemAttributes(getHandle(), rAttrs));
		return NAttribute.getSet(rAttrs.getValue());
	}

	/**
	 * The native string handle is freed in finally whether or not conversion to a Java String
	 * succeeds.
	 */
	public String getItemFormat() {
		HNStringByReference rhFormat = new HNStringByReference();
		NResult.check(NCollectionInfoGetItemFormat(getHandle(), rhFormat));
		HNString hFormat = rhFormat.getValue();
		try {
			return NTypes.toString(hFormat);
		} finally {
			NTypes.free(hFormat);
		}
	}

	/**
	 * Converts in two stages. The handle becomes an NValue wrapper, and hValue is set to null so
	 * the outer finally no longer releases it. NValue.toObject then builds the plain Java result,
	 * and the inner finally disposes the wrapper even if that step throws. The null check covers
	 * fromHandle yielding no wrapper.
	 */
	public Object getItemMinValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetItemMinValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue value = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Mirrors getItemMinValue with the native maximum-value call; keep both in step when changing
	 * the conversion or disposal order.
	 */
	public Object getItemMaxValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetItemMaxValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue value = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Each NMethodInfo getter from here on sets hMethod to null after fromHandle succeeds, so
	 * finally releases the native handle only when wrapping throws. These getters use the
	 * inherited two-argument fromHandle rather than the four-argument NObject.fromHandle used for
	 * NType results.
	 */
	public NMethodInfo getGetCountMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetGetCountMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getGetMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetGetMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getToArrayMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetToArrayMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getGetCapacityMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetGetCapacityMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	/**
	 * Pairs with getGetCapacityMethod; the two use separate native lookups but the same handle
	 * handling.
	 */
	public NMethodInfo getSetCapacityMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetSetCapacityMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getSetMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetSetMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getAddMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetAddMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getAddRangeMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetAddRangeMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getInsertMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetInsertMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	/**
	 * The range variants of add, insert and remove each have their own native lookup, distinct
	 * from the single-item ones.
	 */
	public NMethodInfo getInsertRangeMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetInsertRangeMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getRemoveMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetRemoveMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getIndexOfMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetIndexOfMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getRemoveAtMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetRemoveAtMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getRemoveRangeMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetRemoveRangeMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getClearMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetClearMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	/**
	 * The change-notification descriptors come in two forms, plain and callback, each fetched by
	 * its own native function.
	 */
	public NMethodInfo getAddCollectionChangedMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetAddCollectionChangedMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	/**
	 * Callback form of the add-notification lookup; its result is independent of
	 * getAddCollectionChangedMethod.
	 */
	public NMethodInfo getAddCollectionChangedCallbackMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetAddCollectionChangedCallbackMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	public NMethodInfo getRemoveCollectionChangedMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetRemoveCollectionChangedMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	/**
	 * Callback form of the remove-notification lookup, the counterpart of
	 * getAddCollectionChangedCallbackMethod.
	 */
	public NMethodInfo getRemoveCollectionChangedCallbackMethod() {
		HNObjectByReference rhMethod = new HNObjectByReference();
		NResult.check(NCollectionInfoGetRemoveCollectionChangedCallbackMethod(getHandle(), rhMethod));
		HNObject hMethod = rhMethod.getValue();
		try {
			NMethodInfo method = fromHandle(hMethod, NMethodInfo.class);
			hMethod = null;
			return method;
		} finally {
			unref(hMethod);
		}
	}

	/**
	 * Returns the single collection built in the constructor; its reads go through the
	 * ItemStdValueCollection overrides above.
	 */
	public ItemStdValueCollection getItemStdValues() {
		return itemStdValues;
	}

}

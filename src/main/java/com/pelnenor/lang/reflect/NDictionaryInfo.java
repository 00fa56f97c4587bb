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
 * Describes a dictionary type.
 *
 * @see NType
 */
public final class NDictionaryInfo extends NObjectPartInfo {

	private static native int NDictionaryInfoTypeOf(HNObjectByReference rhValue);
	private static native int NDictionaryInfoGetItemType(HNObject handle, HNObjectByReference rhType);
	private static native int NDictionaryInfoGetItemAttributes(HNObject handle, IntByReference rAttributes);
	private static native int NDictionaryInfoGetKeyType(HNObject handle, HNObjectByReference rhType);
	private static native int NDictionaryInfoGetKeyAttributes(HNObject handle, IntByReference rAttributes);
	private static native int NDictionaryInfoGetKeyFormat(HNObject handle, HNStringByReference rhFormat);
	private static native int NDictionaryInfoGetKeyMinValue(HNObject handle, HNObjectByReference rhValue);
	private static native int NDictionaryInfoGetKeyMaxValue(HNObject handle, HNObjectByReference rhValue);
	private static native int NDictionaryInfoGetKeyStdValueCount(HNObject handle, IntByReference rValueCount);
	private static native int NDictionaryInfoGetKeyStdValue(HNObject handle, int index, NNameValuePairData pValue);
	private static native int NDictionaryInfoGetKeyStdValues(HNObject handle, PointerByReference rarValues,
			IntByReference rValueCount);
	private static native int NDictionaryInfoGetValueType(HNObject handle, HNObjectByReference rhType);
	private static native int NDictionaryInfoGetValueAttributes(HNObject handle, IntByReference rAttributes);
	private static native int NDictionaryInfoGetValueFormat(HNObject handle, HNStringByReference rhFormat);
	private static native int NDictionaryInfoGetValueMinValue(HNObject handle, HNObjectByReference rhValue);
	private static native int NDictionaryInfoGetValueMaxValue(HNObject handle, HNObjectByReference rhValue);
	private static native int NDictionaryInfoGetValueStdValueCount(HNObject handle, IntByReference rValueCount);
	private static native int NDictionaryInfoGetValueStdValue(HNObject handle, int index, NNameValuePairData pValue);
	private static native int NDictionaryInfoGetValueStdValues(HNObject handle, PointerByReference rarValues,
			IntByReference rValueCount);
	private static native int NDictionaryInfoGetGetCountMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetGetAtMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetToArrayMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetGetKeyMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetToKeyArrayMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetGetValueMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetToValueArrayMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetAddPairMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetRemoveAtMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetClearMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetContainsMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetGetMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetTryGetMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetAddMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetSetMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetRemoveMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetAddCollectionChangedMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetAddCollectionChangedCallbackMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetRemoveCollectionChangedMethod(HNObject handle, HNObjectByReference rhMethodInfo);
	private static native int NDictionaryInfoGetRemoveCollectionChangedCallbackMethod(HNObject handle, HNObjectByReference rhMethodInfo);

	static {
		// Registration has to run before any native method of this class is called, which is why
		// it sits first in the static block.
		Native.register(NDictionaryInfo.class, NCore.NATIVE_LIBRARY);
		// Maps the native dictionary-info type to this class so that generic handle wrapping can
		// create NDictionaryInfo instances.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDictionaryInfoTypeOf(rhValue);
			}
		}, NDictionaryInfo.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// False here means the new wrapper does not claim the handle; the caller keeps its
				// own reference.
				return new NDictionaryInfo(handle, false);
			}
		});
	}

	/**
	 * Read-only view of the named standard values for the key type, each exposed as a name and
	 * value entry.
	 */
	public static final class KeyStdValueCollection extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {
		KeyStdValueCollection(NDictionaryInfo owner) {
			// The double cast is needed because Map.Entry.class carries no type arguments and
			// cannot be cast straight to Class of Map.Entry of String and Object.
			super((Class<Map.Entry<String, Object>>) (Class<?>) Map.Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData value) {
			return NDictionaryInfoGetKeyStdValue(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle,
				NStructureArray<Map.Entry<String, Object>, NNameValuePairData> values, int valuesLength) {
			// Filling a caller-given array is not offered; reading all entries goes through
			// getAllOutNative, which the native side allocates.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			// The native call returns both the array and its count, so the size does not need to
			// be read first.
			return NDictionaryInfoGetKeyStdValues(handle, rarValues, rValueCount);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NDictionaryInfoGetKeyStdValueCount(handle, rValue);
		}

		/**
		 * The list is fixed metadata with no change events, so subscribing to them throws.
		 */
		@Override
		protected int addCollectionChangedNative(HNObject hObject,
				HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject,
				HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// No conversion from arbitrary objects into entries is offered, which keeps the
			// collection read-only.
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Tells the base class to use the out-array path, since the caller-array path throws.
			return true;
		}
	}

	/**
	 * Same shape as KeyStdValueCollection but bound to the value-side native calls; keep the two
	 * in step when either changes.
	 */
	public static final class ValueStdValueCollection extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {
		ValueStdValueCollection(NDictionaryInfo owner) {
			super((Class<Map.Entry<String, Object>>) (Class<?>) Map.Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData value) {
			return NDictionaryInfoGetValueStdValue(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle,
				NStructureArray<Map.Entry<String, Object>, NNameValuePairData> values, int valuesLength) {
			// As for keys, only the natively allocated out-array path is available.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			return NDictionaryInfoGetValueStdValues(handle, rarValues, rValueCount);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NDictionaryInfoGetValueStdValueCount(handle, rValue);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject,
				HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject,
				HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Must stay true while getAllNative throws, or reading the whole collection would
			// fail.
			return true;
		}
	}

	/**
	 * Gets runtime type of a dictionary.
	 *
	 * @return type of a dictionary exposed by this native type.
	 */
	public static NType nativeTypeOf() {
		// Static counterpart of the instance getters; it asks for the type object itself and not
		// for a part of one instance.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// This uses the inherited fromHandle with the same flags as getItemType, and the same
			// release on failure.
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing the local hands the reference to the returned wrapper; the finally block
			// then releases the handle only when fromHandle threw before taking it.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private final KeyStdValueCollection keyStdValues;
	private final ValueStdValueCollection valueStdValues;

	/**
	 * Both collections are built once per wrapper and hold this object as owner, so the getters
	 * below always hand back the same instance, and each access reads through to the native
	 * handle.
	 */
	private NDictionaryInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		// Built after super() so that the owner passed in already carries its handle.
		keyStdValues = new KeyStdValueCollection(this);
		valueStdValues = new ValueStdValueCollection(this);
	}

	/**
	 * Gets type of an dictionary item.
	 *
	 * @return type of an item of an dictionary.
	 */
	public NType getItemType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetItemType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// The two true flags are passed in every NType getter here, unlike the method-info
			// getters, which use the two-argument form; keep them in step if the ownership rules
			// change.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Set to null only after the wrapper exists, so a failure inside fromHandle still
			// reaches unref with the live handle and does not leak it.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Gets attributes of the dictionary item.
	 *
	 * @return attributes that describe item of an dictionary.
	 */
	public EnumSet<NAttribute> getItemAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NDictionaryInfoGetItemAttributes(getHandle(), rValue));
		// The native side reports the attributes as a bit mask in one int, which NAttribute.getSet
		// expands into an EnumSet.
		return NAttribute.getSet(rValue.getValue());
	}

	/**
	 * Gets type of an dictionary key.
	 *
	 * @return type of an key of an dictionary.
	 */
	public NType getKeyType() {
		// The key type is read fresh from native on each call, so nothing is cached on this
		// wrapper.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetKeyType(getHandle(), rhValue));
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
	 * Gets attributes of the dictionary key.
	 *
	 * @return attributes that describe dictionary key.
	 */
	public EnumSet<NAttribute> getKeyAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NDictionaryInfoGetKeyAttributes(getHandle(), rValue));
		return NAttribute.getSet(rValue.getValue());
	}

	/**
	 * Gets format of a dictionary key type.
	 *
	 * @return format type of a dictionary key.
	 */
	public String getKeyFormat() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NDictionaryInfoGetKeyFormat(getHandle(), rhValue));
		// The native string belongs to this call and is freed in finally whether or not the
		// conversion to a Java String succeeds.
		HNString hValue = rhValue.getValue();
		try {
			// The Java String is built before the free runs, so the returned text does not depend
			// on the native buffer.
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Gets minimum value of a dictionary key type.
	 *
	 * @return minimum value for the key field.
	 */
	public Object getKeyMinValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetKeyMinValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// The NValue wrapper takes the handle here; from this point the wrapper, not the raw
			// handle, is what must be released.
			NValue v = fromHandle(hValue, NValue.class);
			// Nulled before the inner try so that the outer finally never releases a handle the
			// NValue already owns, which would drop the reference twice.
			hValue = null;
			try {
				// The result is converted to a plain Java object before the NValue is disposed, so
				// the caller never sees a wrapper whose native side is gone.
				return NValue.toObject(v);
			} finally {
				// A null handle from the native side yields no wrapper, so the null check keeps
				// disposal from failing on that case.
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Gets maximum value of a dictionary key type.
	 *
	 * @return maximum value for the key field.
	 */
	public Object getKeyMaxValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetKeyMaxValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Same ownership hand-off as in getKeyMinValue: the wrapper takes the handle, the
			// local is cleared, and the value is converted before disposal.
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
			NObject.unref(hValue);
		}
	}

	/**
	 * Gets type of an dictionary value.
	 *
	 * @return type of an value of an dictionary.
	 */
	public NType getValueType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetValueType(getHandle(), rhValue));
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
	 * Gets attributes of the dictionary value.
	 *
	 * @return attributes that describe dictionary value.
	 */
	public EnumSet<NAttribute> getValueAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NDictionaryInfoGetValueAttributes(getHandle(), rValue));
		return NAttribute.getSet(rValue.getValue());
	}

	/**
	 * Gets format of a dictionary value type.
	 *
	 * @return format type of a dictionary value.
	 */
	public String getValueFormat() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NDictionaryInfoGetValueFormat(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Gets minimum value of a dictionary value type.
	 *
	 * @return minimum value for the value field.
	 */
	public Object getValueMinValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetValueMinValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Same two-level release as the key getters: the inner finally disposes the NValue,
			// and the outer one only covers a failure inside fromHandle.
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
			NObject.unref(hValue);
		}
	}

	/**
	 * Gets maximum value of a dictionary value type.
	 *
	 * @return maximum value for the value field.
	 */
	public Object getValueMaxValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetValueMaxValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Same two-level release; keep the nulling of hValue between the two try blocks, or
			// the handle is released both by dispose and by unref.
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
			NObject.unref(hValue);
		}
	}

	/**
	 * Gets count method of a dictionary.
	 *
	 * @return count method of a dictionary.
	 */
	public NMethodInfo getGetCountMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetGetCountMethod(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Method-info wrappers use the plain fromHandle form; ownership follows the same
			// pattern, with the local cleared once the wrapper holds the handle.
			NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Gets index getter method of a dictionary.
	 *
	 * @return index getter method of a dictionary.
	 */
	public NMethodInfo getGetAtMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetGetAtMethod(getHandle(), rhValue));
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
	 * Gets to array method of a dictionary.
	 *
	 * @return to array method of a dictionary.
	 */
	public NMethodInfo getToArrayMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetToArrayMethod(getHandle(), rhValue));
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
	 * Gets key getter of a dictionary.
	 *
	 * @return key getter of a dictionary.
	 */
	public NMethodInfo getGetKeyMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetGetKeyMethod(getHandle(), rhValue));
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
	 * Gets to key array method of a dictionary.
	 *
	 * @return to key array method of a dictionary.
	 */
	public NMethodInfo getToKeyArrayMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetToKeyArrayMethod(getHandle(), rhValue));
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
	 * Gets value getter of a dictionary.
	 *
	 * @return value getter of a dictionary.
	 */
	public NMethodInfo getGetValueMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetGetValueMethod(getHandle(), rhValue));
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
	 * Gets to value array method of a dictionary.
	 *
	 * @return to value array method of a dictionary.
	 */
	public NMethodInfo getToValueArrayMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetToValueArrayMethod(getHandle(), rhValue));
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
	 * Gets add pair method of a dictionary.
	 *
	 * @return add pair method of an dictionary.
	 */
	public NMethodInfo getAddPairMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetAddPairMethod(getHandle(), rhValue));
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
	 * Gets remove at method of a dictionary.
	 *
	 * @return remove at method of an dictionary.
	 */
	public NMethodInfo getRemoveAtMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetRemoveAtMethod(getHandle(), rhValue));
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
	 * Gets clear method of a dictionary.
	 *
	 * @return clear method of an dictionary.
	 */
	public NMethodInfo getClearMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetClearMethod(getHandle(), rhValue));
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
	 * Gets contains method of a dictionary.
	 *
	 * @return contains method of an dictionary.
	 */
	public NMethodInfo getContainsMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetContainsMethod(getHandle(), rhValue));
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
	 * Gets get method of a dictionary.
	 *
	 * @return get method of an dictionary.
	 */
	public NMethodInfo getGetMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetGetMethod(getHandle(), rhValue));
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
	 * Gets try get method of a dictionary.
	 *
	 * @return try get method of an dictionary.
	 */
	public NMethodInfo getTryGetMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetTryGetMethod(getHandle(), rhValue));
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
	 * Gets add method of a dictionary.
	 *
	 * @return add method of an dictionary.
	 */
	public NMethodInfo getAddMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetAddMethod(getHandle(), rhValue));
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
	 * Gets set method of a dictionary.
	 *
	 * @return set method of an dictionary.
	 */
	public NMethodInfo getSetMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetSetMethod(getHandle(), rhValue));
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
	 * Gets remove method of a dictionary.
	 *
	 * @return remove method of an dictionary.
	 */
	public NMethodInfo getRemoveMethod() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetRemoveMethod(getHandle(), rhValue));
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
	 * Gets add interface method used for adding collection changed event.
	 *
	 * @return add interface method used for adding collection changed events.
	 */
	public NMethodInfo getAddCollectionChangedMethod() {
		// The interface method and the callback method are separate native entries; pick the one
		// that matches how the listener is supplied.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetAddCollectionChangedMethod(getHandle(), rhValue));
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
	 * Gets method on dictionary used for adding collection changed event.
	 *
	 * @return method on dictionary used for adding collection changed events.
	 */
	public NMethodInfo getAddCollectionChangedCallbackMethod() {
		// Counterpart taking a native callback, as against getAddCollectionChangedMethod.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetAddCollectionChangedCallbackMethod(getHandle(), rhValue));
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
	 * Gets remove interface method used for removing collection changed
	 *  event.
	 * @return remove interface method used for removing collection changed
	 *  events.
	 */
	public NMethodInfo getRemoveCollectionChangedMethod() {
		// Must be paired with the add method that was used to subscribe.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetRemoveCollectionChangedMethod(getHandle(), rhValue));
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
	 * Gets method on dictionary used for removing collection changed event.
	 *
	 * @return method on dictionary used for removing collection changed events.
	 */
	public NMethodInfo getRemoveCollectionChangedCallbackMethod() {
		// Must be paired with getAddCollectionChangedCallbackMethod.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryInfoGetRemoveCollectionChangedCallbackMethod(getHandle(), rhValue));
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
	 * Returns the shared instance built in the constructor, and never a fresh copy.
	 */
	public KeyStdValueCollection getKeyStdValues() {
		return keyStdValues;
	}

	/**
	 * Returns the shared instance built in the constructor, and never a fresh copy.
	 */
	public ValueStdValueCollection getValueStdValues() {
		return valueStdValues;
	}
}

/*
 * Presents a native parameter bag, built from an array of parameter descriptors, as a
 * java.util.Map from names to values. Each read and write goes to the native object. Values cross
 * the boundary as NValue handles, converted with NValue.toObject and NValue.fromObject. EntrySet,
 * KeySet and ValueCollection are views over the same native bag and report the owner's modCount,
 * which set and apply advance after each change. Entries can be read, listed and overwritten, but
 * clear and remove throw UnsupportedOperationException.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.StringArray;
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
import com.pelnenor.util.NPropertyBag;
import com.pelnenor.util.NStructureCollection;
import com.pelnenor.util.ObjectCollection;
import com.pelnenor.util.StringReadOnlyCollection;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Map;
import java.util.Set;

public final class NParameterBag extends NObject implements Map<String, Object>, Cloneable {

	/**
	 * Entry view backed by native name/value pair structures; every structural mutation hook
	 * throws, so entries are only readable through it.
	 */
	public static final class EntrySet extends NStructureCollection<Map.Entry<String, Object>, NNameValuePairData>
			implements
			Set<Map.Entry<String, Object>> {

		public EntrySet(NParameterBag owner) {
			// A class literal cannot carry type arguments, so Entry.class is cast through Class<?>
			// to the generic entry type.
			super((Class<Entry<String, Object>>) (Class<?>) Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData value) {
			return NParameterBagGetAt(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Entry<String, Object>, NNameValuePairData> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			return NParameterBagToArray(handle, rarValues, rValueCount);
		}

		@Override
		protected int setNative(HNObject handle, int index, NNameValuePairData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, NNameValuePairData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NNameValuePairData value, IntByReference rIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, NNameValuePairData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NParameterBagGetCount(handle, rValue);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference rValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			throw new UnsupportedOperationException();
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

		/**
		 * Forwards to the owner so that the single counter shared by the map and all three views
		 * advances.
		 */
		@Override
		protected void touch() {
			((NParameterBag) owner).touch();
		}

		/**
		 * Reports the owner's counter instead of keeping one, so the map and its views stay in
		 * step.
		 */
		@Override
		protected int getModCount() {
			return ((NParameterBag) owner).modCount;
		}

	}

	/**
	 * Read-only key view; keys are fetched by index, or in bulk through a natively allocated
	 * array.
	 */
	public static final class KeySet extends StringReadOnlyCollection implements Set<String> {

		public KeySet(NParameterBag owner) {
			super(owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNStringByReference rhValue) {
			return NParameterBagGetKey(handle, index, rhValue);
		}

		@Override
		protected int getAllNative(HNObject handle, StringArray values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NParameterBagGetKeys(handle, rarhValues, rValueCount);
		}

		/**
		 * Membership is answered by the owner's native key lookup instead of comparing keys one by
		 * one.
		 */
		@Override
		public boolean contains(Object o) {
			return ((NParameterBag) owner).containsKey(o);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NParameterBagGetCount(handle, rValue);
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
		protected int getModCount() {
			return ((NParameterBag) owner).modCount;
		}

	}

	/**
	 * Value view that allows replacing the value at an index but not adding or removing one; the
	 * other mutation hooks throw.
	 */
	public static final class ValueCollection extends ObjectCollection {

		public ValueCollection(NParameterBag owner) {
			super(owner);
		}

		@Override
		protected int getAllNative(HNObject handle, ObjectArray values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NParameterBagGetValue(handle, index, rhValue);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		/**
		 * Bulk value reads use a natively allocated handle array and count.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NParameterBagGetValues(handle, rarhValues, rValueCount);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NParameterBagGetCount(handle, rValue);
		}

		@Override
		protected int getModCount() {
			return ((NParameterBag) owner).modCount;
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject hValue) {
			return NParameterBagSetValue(handle, index, hValue);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject hValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference rValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			throw new UnsupportedOperationException();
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

	static {
		// Binds the natives and registers the type; handles arriving through this factory are
		// wrapped with claimHandle false, unlike the public constructor, which claims the handle
		// it created.
		Native.register(NParameterBag.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NParameterBagTypeOf(rhValue);
			}
		}, NParameterBag.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NParameterBag(handle, false);
			}
		}, NPropertyBag.class);
	}

	private static native int NParameterBagTypeOf(HNObjectByReference rhValue);

	private static native int NParameterBagCreate(NObjectArray<NParameterDescriptor> parameters, int parameterCount, HNObjectByReference rhValue);

	private static native int NParameterBagGetCount(HNObject handle, IntByReference rValue);

	private static native int NParameterBagGetAt(HNObject handle, int index, NNameValuePairData value);

	private static native int NParameterBagToArray(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	private static native int NParameterBagGetKey(HNObject handle, int index, HNStringByReference rhValue);

	private static native int NParameterBagGetKeys(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NParameterBagGetValue(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NParameterBagGetValues(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NParameterBagSetValue(HNObject handle, int index, HNObject hValue);

	private static native int NParameterBagContainsN(HNObject handle, HNString key, BooleanByReference rResult);

	private static native int NParameterBagGetN(HNObject handle, HNString key, HNObjectByReference rhValue);

	private static native int NParameterBagTryGetN(HNObject handle, HNString key, HNObjectByReference rhValue, BooleanByReference rResult);

	private static native int NParameterBagSetN(HNObject handle, HNString key, HNObject hValue);

	private static native int NParameterBagApplyPropertyBag(HNObject handle, HNObject hPropertyBag, boolean ignoreUnknown);

	private static native int NParameterBagToPropertyBag(HNObject handle, HNObjectByReference rhValue);

	/**
	 * Copies the descriptors into a native array for the create call and disposes that array in
	 * finally; the returned handle is then claimed by the constructor.
	 */
	private static HNObject create(NParameterDescriptor[] parameters) {
		NObjectArray<NParameterDescriptor> _parameters = new NObjectArray<NParameterDescriptor>(NParameterDescriptor.class, parameters);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NParameterBagCreate(_parameters, _parameters.length(), rhValue));
			return rhValue.getValue();
		} finally {
			_parameters.dispose();
		}
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterBagTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * The views are created once and returned by entrySet, keySet and values, so callers always
	 * get the same instances.
	 */
	private final EntrySet entries = new EntrySet(this);
	private final KeySet keys = new KeySet(this);
	private final ValueCollection values = new ValueCollection(this);
	/**
	 * Change counter shared with the views; set, apply and the entry view's touch advance it.
	 */
	private int modCount;

	private NParameterBag(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NParameterBag(NParameterDescriptor[] parameters) {
		this(create(parameters), true);
	}

	private void touch() {
		modCount++;
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsKey(Object key) {
		// A null or non-String key cannot be in the bag, so false is returned without a native
		// call.
		if (key == null || !(key instanceof String)) {
			return false;
		}
		BooleanByReference rResult = new BooleanByReference();
		// The key is wrapped as a native string and disposed in finally, whether or not the lookup
		// succeeds.
		NStringWrapper _key = new NStringWrapper((String) key);
		try {
			NResult.check(NParameterBagContainsN(getHandle(), _key.getHandle(), rResult));
			return rResult.getValue();
		} finally {
			_key.dispose();
		}
	}

	@Override
	public boolean containsValue(Object value) {
		// Linear scan that converts each value to Java and compares with equals; a null argument
		// matches only a null value, by identity.
		for (Object v : values()) {
			if (value == v || (value != null && value.equals(v))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public EntrySet entrySet() {
		return entries;
	}

	@Override
	public Object get(Object key) {
		if (key == null || !(key instanceof String)) {
			return null;
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		BooleanByReference rResult = new BooleanByReference();
		NStringWrapper _key = new NStringWrapper((String) key);
		try {
			// TryGet reports absence through rResult instead of failing, so a missing key returns
			// null, just as a non-String key does.
			NResult.check(NParameterBagTryGetN(getHandle(), _key.getHandle(), rhValue, rResult));
			if (!rResult.getValue()) {
				return null;
			}
			HNObject hValue = rhValue.getValue();
			try {
				NValue value = fromHandle(hValue, NValue.class);
				// Ownership passes to the NValue wrapper here; the Java object is produced and the
				// wrapper disposed before returning.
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
		} finally {
			_key.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	public Map.Entry<String, Object>[] toArray() {
		PointerByReference rarValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NParameterBagToArray(getHandle(), rarValues, rValueCount));
		Pointer arValues = rarValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NStructureArray<Entry<String, Object>, NNameValuePairData> values = new NStructureArray<Map.Entry<String, Object>, NNameValuePairData>((Class<Entry<String, Object>>) (Class<?>) Entry.class, NNameValuePairData.class, arValues, valueCount);
			try {
				// Once the native buffer is wrapped, arValues and valueCount are cleared so the
				// outer finally frees nothing; if wrapping throws, the outer finally frees the
				// buffer with the structure's registered dispose method.
				arValues = null;
				valueCount = 0;
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NTypes.disposeArray(NNameValuePairData.class, arValues, valueCount, NTypeMap.getStructureDisposeMethod(NNameValuePairData.class));
		}
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public KeySet keySet() {
		return keys;
	}

	/**
	 * Converts the value to an NValue (possibly null) and stores it under the key. modCount
	 * advances once the native call has been checked. Both temporaries are disposed whatever
	 * happens.
	 */
	public void set(String key, Object value) {
		NStringWrapper _key = new NStringWrapper(key);
		try {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NParameterBagSetN(getHandle(), _key.getHandle(), toHandle(v)));
				touch();
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			_key.dispose();
		}
	}

	@Override
	public Object put(String key, Object value) {
		// Reads the previous value first, then writes, so put takes two native round trips; the
		// result is null when the key was absent.
		Object lastValue = get(key);
		set(key, value);
		return lastValue;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		// Entries are written one at a time; if one set fails, the entries written before it stay
		// applied.
		for (Map.Entry<? extends String, ? extends Object> e : m.entrySet()) {
			set(e.getKey(), e.getValue());
		}
	}

	@Override
	public Object remove(Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		// The count is fetched from the native bag on each call; isEmpty relies on this.
		IntByReference rValue = new IntByReference();
		NResult.check(NParameterBagGetCount(getHandle(), rValue));
		return rValue.getValue();
	}

	@Override
	public ValueCollection values() {
		return values;
	}

	/**
	 * Indexed read that fills a temporary pair structure and converts it to an entry before the
	 * structure is disposed in finally.
	 */
	public Map.Entry<String, Object> get(int index) {
		NNameValuePairData v = new NNameValuePairData();
		try {
			NResult.check(NParameterBagGetAt(getHandle(), index, v));

			return v.getObject();
		} finally {
			v.dispose();
		}
	}

	public void apply(NPropertyBag value) {
		// Delegates with ignoreUnknown set to false.
		apply(value, false);
	}

	public void apply(NPropertyBag value, boolean ignoreUnknown) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		// ignoreUnknown is passed straight to the native apply; modCount advances only after the
		// call has been checked.
		NResult.check(NParameterBagApplyPropertyBag(getHandle(), value.getHandle(), ignoreUnknown));
		touch();
	}

	/**
	 * Returns an NPropertyBag built from the native result; the raw handle is unreferenced only if
	 * wrapping fails.
	 */
	public NPropertyBag toPropertyBag() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NParameterBagToPropertyBag(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NPropertyBag value = fromHandle(hValue, NPropertyBag.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

}

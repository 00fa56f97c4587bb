/*
 * Exposes a native, string-keyed property bag as a java.util.Map and passes every lookup and
 * change to JNA-bound native functions that take the bag's handle. Each bag creates three views
 * once: entries, keys and values. They read through the same handle and report the bag's modCount,
 * which the add, set, put, remove and clear paths raise through touch(). Keys and values cross the
 * boundary as temporary NStringWrapper and NValue objects that are disposed in finally blocks, and
 * native status codes go through NResult.check before any result is read. The static initializer
 * binds the natives and records the type mapping before any of these calls can run.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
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
import com.pelnenor.util.event.NCollectionChangeListener;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class NPropertyBag extends NObject implements Map<String, Object>, Cloneable {
	
	/**
	 * A live entry view whose reads, bulk reads, appends, removals by index, clear and change
	 * notifications go to the native pair functions. Setting by index, inserting at an index,
	 * adding with an index out, removing a range, and reading or setting the capacity all throw
	 * UnsupportedOperationException.
	 */
	public static final class EntrySet extends NStructureCollection<Map.Entry<String, Object>, NNameValuePairData> implements Set<Map.Entry<String, Object>> {
		/**
		 * Maps the owning bag, passed as the target, to its entry view. getObjectToCollection
		 * supplies it to the base collection.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(NObject target) {
				return ((NPropertyBag)target).entrySet();
			}
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public EntrySet(NPropertyBag owner) {
			// The cast goes through raw Class because Entry.class is a Class<Entry> and cannot be
			// cast straight to Class<Entry<String, Object>>.
			super((Class<Entry<String, Object>>) (Class) Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData value) {
			return NPropertyBagGetAt(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Entry<String, Object>, NNameValuePairData> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Reads the whole bag in one native call that returns its own array and count.
		 * supportsGetAllOut returning true selects this path over getAllNative, which throws.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			return NPropertyBagToArray(handle, rarValues, rValueCount);
		}

		@Override
		protected int setNative(HNObject handle, int index, NNameValuePairData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, NNameValuePairData value) {
			return NPropertyBagAddPair(handle, value);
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
			return NPropertyBagGetCount(handle, rValue);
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
			return NPropertyBagRemoveAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NPropertyBagClear(handle);
		}
		
		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NPropertyBagAddCollectionChanged(hObject, hCallback);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NPropertyBagRemoveCollectionChanged(hObject, hCallback);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		/**
		 * Sends changes made through the view to the bag's counter, so all three views, which read
		 * that same counter, see them.
		 */
		@Override
		protected void touch() {
			((NPropertyBag)owner).touch();
		}
		
		/**
		 * Reports the owner's counter so that changes made through the Map methods also count for
		 * this view.
		 */
		@Override
		protected int getModCount() {
			return ((NPropertyBag)owner).modCount;
		}
		
	}

	/**
	 * A read-only key view that reads by index or in one bulk native call. Change notification and
	 * the object-to-collection transform throw UnsupportedOperationException.
	 */
	public static final class KeySet extends StringReadOnlyCollection implements Set<String> {

		public KeySet(NPropertyBag owner) {
			super(owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNStringByReference rhValue) {
			return NPropertyBagGetKey(handle, index, rhValue);
		}

		@Override
		protected int getAllNative(HNObject handle, StringArray values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NPropertyBagGetKeys(handle, rarhValues, rValueCount);
		}

		/**
		 * Looks up membership by name through the bag's native containsKey instead of scanning the
		 * keys. Null or non-String arguments give false.
		 */
		@Override
		public boolean contains(Object o) {
			return ((NPropertyBag)owner).containsKey(o);
		}
		
		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NPropertyBagGetCount(handle, rValue);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
		
		@Override
		protected int getModCount() {
			return ((NPropertyBag)owner).modCount;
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

	/**
	 * A read-only value view that reads by index or in one bulk native call. It shares the bag's
	 * count and modCount and supports no change notification.
	 */
	public static final class ValueCollection extends ObjectReadOnlyCollection {

		public ValueCollection(NPropertyBag owner) {
			super(owner);
		}

		@Override
		protected int getAllNative(HNObject handle, ObjectArray values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NPropertyBagGetValues(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NPropertyBagGetValue(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NPropertyBagGetCount(handle, rValue);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getModCount() {
			return ((NPropertyBag)owner).modCount;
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

	/**
	 * The native entry points are bound by Native.register in the static block. Each returns a
	 * status code and writes its results into the by-reference arguments.
	 */
	private static native int NPropertyBagTypeOf(HNObjectByReference rhValue);

	private static native int NPropertyBagCreate(HNObjectByReference rhValue);

	private static native int NPropertyBagGetCount(HNObject handle, IntByReference rValue);

	private static native int NPropertyBagGetAt(HNObject handle, int index, NNameValuePairData value);

	private static native int NPropertyBagToArray(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	private static native int NPropertyBagGetKey(HNObject handle, int index, HNStringByReference rhValue);

	private static native int NPropertyBagGetKeys(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NPropertyBagGetValue(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NPropertyBagGetValues(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NPropertyBagAddPair(HNObject handle, NNameValuePairData value);

	private static native int NPropertyBagRemoveAt(HNObject handle, int index);

	private static native int NPropertyBagClear(HNObject handle);

	private static native int NPropertyBagContainsN(HNObject handle, HNString key, BooleanByReference rResult);

	private static native int NPropertyBagGetN(HNObject handle, HNString key, HNObjectByReference rhValue);

	private static native int NPropertyBagTryGetN(HNObject handle, HNString key, HNObjectByReference rhValue, BooleanByReference rResult);

	private static native int NPropertyBagAddN(HNObject handle, HNString key, HNObject hValue);

	private static native int NPropertyBagSetN(HNObject handle, HNString key, HNObject hValue);

	private static native int NPropertyBagRemoveN(HNObject handle, HNString key, BooleanByReference rResult);

	private static native int NPropertyBagCopyTo(HNObject handle, HNObject hOtherPropertyBag);

	private static native int NPropertyBagApplyTo(HNObject handle, HNObject hObject);

	private static native int NPropertyBagTryParseN(HNString value, HNString format, HNObjectByReference rhValue, BooleanByReference rResult);

	private static native int NPropertyBagParseN(HNString value, HNString format, HNObjectByReference rhValue);
	
	private static native int NPropertyBagAddCollectionChanged(HNObject handle, HNCallback hCallback);

	private static native int NPropertyBagRemoveCollectionChanged(HNObject handle, HNCallback hCallback);

	static {
		// Registration has to happen before any native method here is called. The map entry links
		// the native type query to a factory that wraps an existing handle with claimHandle false.
		Native.register(NPropertyBag.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPropertyBagTypeOf(rhValue);
			}
		}, NPropertyBag.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPropertyBag(handle, false);
			}
		}, NExpandableObject.class);
	}

	/**
	 * Creates an empty native bag. A failing status throws from NResult.check before the handle is
	 * read.
	 */
	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyBagCreate(rhValue));
		return rhValue.getValue();
	}

	/**
	 * Wraps the native type handle in an NType. Setting hValue to null after a successful wrap
	 * means the finally block hands unref the raw handle only when fromHandle threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyBagTypeOf(rhValue));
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
	 * Returns null, not an exception, when the native parser reports that value could not be
	 * parsed. An error status still throws through NResult.check. On the null path hValue is never
	 * cleared, so the finally block unrefs whatever handle came back. The nested try blocks
	 * dispose f before v, and v is still disposed if wrapping format throws.
	 */
	public static NPropertyBag tryParse(String value, String format) {
		NStringWrapper v = new NStringWrapper(value);
		try {
			NStringWrapper f = new NStringWrapper(format);
			try {
				BooleanByReference rResult = new BooleanByReference();
				HNObjectByReference rhValue = new HNObjectByReference();
				NResult.check(NPropertyBagTryParseN(v.getHandle(), f.getHandle(), rhValue, rResult));
				HNObject hValue = rhValue.getValue();
				try {
					if (rResult.getValue()) {
						NPropertyBag result = NObject.fromHandle(hValue, NPropertyBag.class);
						hValue = null;
						return result;
					}
					return null;
				} finally {
					unref(hValue);
				}
			} finally {
				f.dispose();
			}
		} finally {
			v.dispose();
		}
	}

	/**
	 * Like tryParse, except that a parse failure comes out as an exception from NResult.check
	 * instead of a null result.
	 */
	public static NPropertyBag parse(String value, String format) {
		NStringWrapper v = new NStringWrapper(value);
		try {
			NStringWrapper f = new NStringWrapper(format);
			try {
				HNObjectByReference rhValue = new HNObjectByReference();
				NResult.check(NPropertyBagParseN(v.getHandle(), f.getHandle(), rhValue));
				HNObject hValue = rhValue.getValue();
				try {
					NPropertyBag result = NObject.fromHandle(hValue, NPropertyBag.class);
					hValue = null;
					return result;
				} finally {
					unref(hValue);
				}
			} finally {
				f.dispose();
			}
		} finally {
			v.dispose();
		}
	}

	/**
	 * Passes a null format through to the two-argument parse.
	 */
	public static NPropertyBag parse(String value) {
		return parse(value, null);
	}
	
	/**
	 * The field initializers run after the superclass constructor, so each view gets an owner
	 * whose handle is already set.
	 */
	private final EntrySet entries = new EntrySet(this);
	private final KeySet keys = new KeySet(this);
	private final ValueCollection values = new ValueCollection(this);
	/**
	 * Counts only the changes made through this Java object. copyTo writes into another bag
	 * without touching either counter.
	 */
	private int modCount;

	/**
	 * The public constructor passes true for a handle it has just created. The registered factory
	 * passes false when it wraps an existing handle.
	 */
	private NPropertyBag(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
	
	public NPropertyBag() {
		this(create(), true);
	}

	
	/**
	 * Appends each entry through add(Entry). A null collection throws NullPointerException from
	 * the loop, and a null element throws it from add.
	 */
	public NPropertyBag(Collection<? extends Entry<String, Object>> c) {
		this();
		addAll(c);
	}

	private void touch() {
		modCount++;
	}

	@Override
	public void clear() {
		NResult.check(NPropertyBagClear(getHandle()));
		touch();
	}

	@Override
	public boolean containsKey(Object key) {
		// Non-String keys return false without a native call. The key wrapper is disposed even if
		// the check throws.
		if (key != null && key instanceof String) {
			BooleanByReference rResult = new BooleanByReference();
			NStringWrapper k = new NStringWrapper((String)key);
			try {
				NResult.check(NPropertyBagContainsN(getHandle(), k.getHandle(), rResult));
				return rResult.getValue();
			} finally {
				k.dispose();
			}
		}

		return false;
	}

	/**
	 * Scans the value view in order. The identity test comes first so that a null argument matches
	 * a null value. For a null argument the loop then continues without calling equals, which
	 * would throw.
	 */
	@Override
	public boolean containsValue(Object value) {
		for (Object v : values()) {
			if (value == v) {
				return true;
			}
			if (value == null) {
				continue;
			}
			if (value.equals(v)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public EntrySet entrySet() {
		return entries;
	}

	/**
	 * Uses the try-get call, so a missing key returns null instead of throwing. The native value
	 * is wrapped, converted to a plain Java object by NValue.toObject, and the wrapper is disposed
	 * afterward.
	 */
	@Override
	public Object get(Object key) {
		if (key != null && key instanceof String) {
			HNObjectByReference rhValue = new HNObjectByReference();
			BooleanByReference rResult = new BooleanByReference();
			NStringWrapper k = new NStringWrapper((String)key);
			try {
				NResult.check(NPropertyBagTryGetN(getHandle(), k.getHandle(), rhValue, rResult));
				if (!rResult.getValue()) {
					return null;
				}
				HNObject hValue = rhValue.getValue();
				try {
					// After a successful wrap, hValue is set to null so that the outer unref does
					// not release a handle that the NValue now holds.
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
			} finally {
				k.dispose();
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public Entry<String, Object>[] toArray() {
		PointerByReference rarValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NPropertyBagToArray(getHandle(), rarValues, rValueCount));
		Pointer arValues = rarValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NStructureArray<Entry<String, Object>, NNameValuePairData> values =
			new NStructureArray<Entry<String, Object>, NNameValuePairData>((Class<Entry<String, Object>>) (Class<?>) Entry.class, NNameValuePairData.class, arValues, valueCount);
			try {
				// The array now owns the native memory
				arValues = null;
				// A zero count along with the null pointer makes the outer disposeArray release
				// nothing after the hand-off.
				valueCount = 0;
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			// This releases the raw native array only when building the NStructureArray threw
			// before ownership passed to it.
			NTypes.disposeArray(NNameValuePairData.class, arValues, valueCount, NTypeMap.getStructureDisposeMethod(NNameValuePairData.class));
		}
	}

	@Override
	public boolean isEmpty() {
		// Every call makes a native count query. No cached size exists.
		return size() == 0;
	}

	@Override
	public KeySet keySet() {
		return keys;
	}

	/**
	 * Calls the native add instead of the native set, so what happens to an existing key is
	 * decided natively. touch runs only after the status check passes, so a failed add leaves
	 * modCount as it was. The null check on v guards disposal when fromObject produces no wrapper.
	 */
	public void add(String key, Object value) {
		NStringWrapper k = new NStringWrapper(key);
		try {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NPropertyBagAddN(getHandle(), k.getHandle(), NObject.toHandle(v)));
				touch();
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			k.dispose();
		}
	}

	/**
	 * Stores through the native set call and raises modCount only when that call succeeds.
	 */
	public void set(String key, Object value) {
		NStringWrapper k = new NStringWrapper(key);
		try {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NPropertyBagSetN(getHandle(), k.getHandle(), NObject.toHandle(v)));
				touch();
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			k.dispose();
		}
	}

	/**
	 * Reads the old value before set overwrites it, to meet the Map contract for the return value.
	 * These are two separate native calls, not one atomic step.
	 */
	@Override
	public Object put(String key, Object value) {
		Object lastValue = get(key);
		set(key, value);
		return lastValue;
	}

	/**
	 * Each entry goes through set, so every pair raises modCount once.
	 */
	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		for (java.util.Map.Entry<? extends String, ? extends Object> e : m.entrySet()) {
			set(e.getKey(), e.getValue());
		}
	}

	/**
	 * Fetches the old value first because the native remove reports only whether the key existed.
	 * For example, removing "x" from a bag without "x" returns null, rResult is false, and
	 * modCount does not change.
	 */
	@Override
	public Object remove(Object key) {
		if (key != null && key instanceof String) {
			Object lastValue = get((String)key);
			NStringWrapper k = new NStringWrapper((String)key);
			try {
				BooleanByReference rResult = new BooleanByReference();
				NResult.check(NPropertyBagRemoveN(getHandle(), k.getHandle(), rResult));
				if (rResult.getValue()) {
					touch();
				}
			} finally {
				k.dispose();
			}
			return lastValue;
		}
		return null;
	}

	@Override
	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(NPropertyBagGetCount(getHandle(), rValue));
		return rValue.getValue();
	}

	@Override
	public ValueCollection values() {
		return values;
	}
	
	/**
	 * Copies the entry into a temporary native pair and appends it. It returns true whenever the
	 * native call succeeds, so addAll reports a change for any non-empty input.
	 */
	public boolean add(Map.Entry<String, Object> e) {
		if (e == null) {
			throw new NullPointerException("e");
		}
		NNameValuePairData d = new NNameValuePairData();
		try {
			d.setObject(e);
			NResult.check(NPropertyBagAddPair(getHandle(), d));
			touch();
		} finally {
			d.dispose();
		}
		return true;
	}
	
	public boolean addAll(Collection<? extends Map.Entry<String, Object>> c) {
		boolean modified = false;
		for (Map.Entry<String, Object> e : c) {
			// add(e) is written first so that short-circuit evaluation never skips the call once
			// modified is already true.
			modified = add(e) || modified;
		}
		return modified;
	}

	/**
	 * Builds the entry from the pair structure before that structure is disposed in the finally
	 * block.
	 */
	public Map.Entry<String, Object> get(int index) {
		NNameValuePairData v = new NNameValuePairData();
		try {
			NResult.check(NPropertyBagGetAt(getHandle(), index, v));
			return v.getObject();
		} finally {
			v.dispose();
		}
	}

	/**
	 * Reads the entry first so it can be returned, then removes the same index. If the read fails,
	 * nothing is removed.
	 */
	public Map.Entry<String, Object> remove(int index) {
		Map.Entry<String, Object> value = get(index);
		NResult.check(NPropertyBagRemoveAt(getHandle(), index));
		touch();
		return value;
	}

	/**
	 * Changes neither bag's modCount.
	 */
	public void copyTo(NPropertyBag otherPropertyBag) {
		if (otherPropertyBag == null) {
			throw new NullPointerException("otherPropertyBag");
		}
		NResult.check(NPropertyBagCopyTo(getHandle(), otherPropertyBag.getHandle()));
	}

	public void applyTo(NObject object) {
		NResult.check(NPropertyBagApplyTo(getHandle(), NObject.toHandle(object)));
	}
	
	/**
	 * Wraps the listener in a native callback with a converter for pair arrays, registers it, and
	 * frees the local callback handle in finally.
	 */
	public final void addCollectionChangeListener(NCollectionChangeListener listener) {
		HNCallback hCollectionChangedCallback = NTypes.createCallback(NSimpleReadOnlyCollection.collectionChangedCallback,
				this, null, new NStructureReadOnlyCollection.TheItemsToArray(Entry.class, NNameValuePairData.class, NTypeMap.getStructureDisposeMethod(NNameValuePairData.class)), listener);
		try {
			NResult.check(NPropertyBagAddCollectionChanged(getHandle(), hCollectionChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedCallback);
		}
	}

	/**
	 * Builds a new callback from the same arguments instead of reusing the one that was
	 * registered.
	 */
	public final void removeCollectionChangeListener(NCollectionChangeListener listener) {
		HNCallback hCollectionChangedCallback = NTypes.createCallback(NSimpleReadOnlyCollection.collectionChangedCallback,
				this, null, new NStructureReadOnlyCollection.TheItemsToArray(Entry.class, NNameValuePairData.class, NTypeMap.getStructureDisposeMethod(NNameValuePairData.class)), listener);
		try {
			NResult.check(NPropertyBagRemoveCollectionChanged(getHandle(), hCollectionChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedCallback);
		}
	}
}

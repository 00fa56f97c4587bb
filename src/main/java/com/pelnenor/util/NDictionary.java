/*
 * Exposes a native dictionary object as a Java Map<Object, Object> by calling native functions
 * registered in the static initializer. Keys and values pass through NValue wrappers, which are
 * disposed after each call, and every native status code goes through NResult.check. The entry,
 * key and value views are created once per dictionary and read the owner's modCount, which the
 * Java-side mutating methods bump through touch() after a native call succeeds. A single static
 * callback receives native collection-changed notifications, turns the raw pair arrays into entry
 * lists and forwards them to the listener bound into each callback handle.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NObjectPart;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.pelnenor.util.jna.NKeyValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NDictionary extends NObjectPart implements Map<Object, Object> {

	/**
	 * Native signature for change notifications: each side gets an index, a raw pointer to
	 * key-value pair structures and a count, plus the parameter block bound when the callback
	 * handle was made; the int return is a status code.
	 */
	interface NDictionaryCollectionChangedCallback extends NCallback {
		int invoke(HNObject hObject, int action, int newIndex, Pointer arNewItems, int newItemCount, int oldIndex, Pointer arOldItems, int oldItemCount, Pointer pParam);
	}

	/**
	 * One instance serves every dictionary and listener; which listener and target a call belongs
	 * to comes only from pParam.
	 */
	private static final NDictionaryCollectionChangedCallback collectionChangedCallback = new NDictionaryCollectionChangedCallback() {

		public int invoke(HNObject hObject, int action, int newIndex, Pointer arNewItems, int newItemCount, int oldIndex, Pointer arOldItems, int oldItemCount, Pointer pParam) {
			try {
				// The parameter block was attached in NTypes.createCallback and carries the
				// listener and the way to resolve hObject back to its Java wrapper.
				NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				// Wraps the incoming native array of new pairs so it can be read as Map.Entry
				// objects; it is disposed in the outer finally even if later steps fail.
				@SuppressWarnings("unchecked")
				NStructureArray<Map.Entry<Object, Object>, NKeyValuePairData> ni = new NStructureArray<Map.Entry<Object, Object>, NKeyValuePairData>((Class<Map.Entry<Object, Object>>) (Class<?>) Map.Entry.class,
						NKeyValuePairData.class, arNewItems, newItemCount, false, false, NTypeMap.getStructureDisposeMethod(NKeyValuePairData.class));
				try {
					// Same wrapping for the removed pairs; nesting the try blocks makes disposal
					// run in reverse order of creation.
					@SuppressWarnings("unchecked")
					NStructureArray<Map.Entry<Object, Object>, NKeyValuePairData> oi = new NStructureArray<Map.Entry<Object, Object>, NKeyValuePairData>((Class<Map.Entry<Object, Object>>) (Class<?>) Map.Entry.class,
							NKeyValuePairData.class, arOldItems, oldItemCount, false, false, NTypeMap.getStructureDisposeMethod(NKeyValuePairData.class));
					try {
						List<?> newItems = new ArrayReadOnlyList<>(ni.getObjectArray());
						List<?> oldItems = new ArrayReadOnlyList<>(oi.getObjectArray());
						NCollectionChangeListener l = (NCollectionChangeListener) p.getListener();
						// The raw action int is mapped to NCollectionChangedAction, and the target
						// is resolved from the native handle as an NObject.
						l.collectionChanged(new NCollectionChangeEvent(p.getTarget(hObject, NObject.class), NCollectionChangedAction.get(action), newIndex, newItems, oldIndex, oldItems));
					} finally {
						oi.dispose();
					}
				} finally {
					ni.dispose();
				}
				// Zero tells the native caller the notification succeeded.
				return 0;
			} catch (Throwable th) {
				// Every Throwable is caught so none escapes into native code; it is recorded as
				// the last error and its code is returned instead.
				return NResult.setLastError(th);
			}
		}

	};

	/**
	 * Read-only key view backed by index-based and bulk native getters; it stores no keys of its
	 * own.
	 */
	public static final class KeySet extends ObjectReadOnlyCollection implements Set<Object> {

		public KeySet(NDictionary owner) {
			super(owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NDictionaryGetKeyN(handle, index, rhValue);
		}

		/**
		 * Only the bulk variant that returns a native-allocated array is wired, matching
		 * supportsGetAllOut returning true.
		 */
		@Override
		protected int getAllNative(HNObject handle, ObjectArray values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NDictionaryGetKeysN(handle, rarhValues, rValueCount);
		}

		/**
		 * Answers through the owner's keyed native lookup instead of scanning the keys by index.
		 */
		public boolean contains(Object o) {
			return ((NDictionary) owner).containsKey(o);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NDictionaryGetCount(handle, rValue);
		}

		/**
		 * Shares the dictionary's counter, so mutations made through the dictionary are visible to
		 * this view.
		 */
		@Override
		protected int getModCount() {
			return ((NDictionary) owner).modCount;
		}

		/**
		 * The key view does not support change listeners of its own; the three collection-changed
		 * hooks all throw.
		 */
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

		/**
		 * The native call returns a handle to an array object; once the NArray wrapper owns it,
		 * hValue is cleared so the outer finally does not unref it again, while a failure inside
		 * fromHandle still leaves it to be released there.
		 */
		public Object toItemArray() {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NDictionaryToKeyArray(owner.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				@SuppressWarnings("resource")
				NArray v = NObject.fromHandle(hValue, NArray.class);
				hValue = null;
				try {
					return NArray.toArray(v);
				} finally {
					if (v != null) {
						v.dispose();
					}
				}
			} finally {
				NObject.unref(hValue);
			}
		}

	}

	/**
	 * Read-only value view with the same native pattern as KeySet, but reading values by index or
	 * in bulk.
	 */
	public static final class ValueCollection extends ObjectReadOnlyCollection {
		public ValueCollection(NDictionary owner) {
			super(owner);
		}

		@Override
		protected int getAllNative(HNObject handle, ObjectArray values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NDictionaryGetValuesN(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NDictionaryGetValueN(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NDictionaryGetCount(handle, rValue);
		}

		@Override
		protected int getModCount() {
			return ((NDictionary) owner).modCount;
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

		/**
		 * Same ownership hand-off as KeySet.toItemArray, using the native value array instead.
		 */
		public Object toItemArray() {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NDictionaryToValueArray(owner.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				@SuppressWarnings("resource")
				NArray v = NObject.fromHandle(hValue, NArray.class);
				hValue = null;
				try {
					return NArray.toArray(v);
				} finally {
					if (v != null) {
						v.dispose();
					}
				}
			} finally {
				NObject.unref(hValue);
			}
		}
	}

	/**
	 * Mutable entry view in which each entry is marshalled through the NKeyValuePairData
	 * structure; adding, removing by index, clearing and change listeners reach the native
	 * dictionary, while setting, inserting at an index and capacity operations throw.
	 */
	public static final class EntrySet extends NStructureCollection<Map.Entry<Object, Object>, NKeyValuePairData> implements Set<Map.Entry<Object, Object>> {

		@SuppressWarnings("unchecked")
		public EntrySet(NDictionary owner) {
			super((Class<Map.Entry<Object, Object>>) (Class<?>) Map.Entry.class, NKeyValuePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NKeyValuePairData value) {
			return NDictionaryGetAtN(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Map.Entry<Object, Object>, NKeyValuePairData> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			return NDictionaryToArrayN(handle, rarValues, rValueCount);
		}

		@Override
		protected int setNative(HNObject handle, int index, NKeyValuePairData value) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Appends a pair without a reported index; addWithOutIndexNative and the indexed add both
		 * throw.
		 */
		@Override
		protected int addNative(HNObject handle, NKeyValuePairData value) {
			return NDictionaryAddPairN(handle, value);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NKeyValuePairData value, IntByReference rIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, NKeyValuePairData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NDictionaryGetCount(handle, rValue);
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
			return NDictionaryRemoveAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NDictionaryClear(handle);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NDictionaryAddCollectionChanged(hObject, hCallback);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NDictionaryRemoveCollectionChanged(hObject, hCallback);
		}

		/**
		 * Maps a dictionary target back to its entry view, letting the base collection resolve
		 * change-event targets to this Set.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {
			public Object transform(NObject target) {
				return ((NDictionary) target).entrySet();
			}
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		/**
		 * Forwards to the owner so mutations through the entry view bump the same counter the key
		 * and value views read.
		 */
		@Override
		protected void touch() {
			((NDictionary) owner).touch();
		}

		@Override
		protected int getModCount() {
			return ((NDictionary) owner).modCount;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

	}

	/**
	 * The three views are final and built in the constructor, so keySet, values and entrySet
	 * always return the same instances.
	 */
	private final EntrySet entries;
	private final KeySet keys;
	private final ValueCollection values;
	/**
	 * Bumped by touch() after each successful Java-side mutation; changes made to the native
	 * object by other code do not change it.
	 */
	private int modCount;

	static {
		// The collection base types are registered before this class binds its own natives and
		// type mappings.
		NCollection.ensureRegistered();
		// Binds every static native method in this class to the shared native library via JNA
		// direct mapping.
		Native.register(NDictionary.class, NCore.NATIVE_LIBRARY);
		// Lets handles whose native type matches the dictionary type be wrapped as NDictionary;
		// handles made this way are not claimed.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDictionaryTypeOf(rhValue);
			}
		}, NDictionary.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDictionary(handle, false);
			}
		});
		// Registers the callback type so a listener of type NCollectionChangeListener is bridged
		// by collectionChangedCallback.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDictionaryCollectionChangedCallbackTypeOf(rhValue);
			}
		}, NCollectionChangeListener.class, collectionChangedCallback);
	}

	private static native int NDictionaryCollectionChangedCallbackTypeOf(HNObjectByReference rhValue);

	private static native int NDictionaryTypeOf(HNObjectByReference rhValue);

	private static native int NDictionaryIsReadOnly(HNObject hDictionary, BooleanByReference rValue);

	private static native int NDictionaryGetCount(HNObject hDictionary, IntByReference rValue);

	private static native int NDictionaryGetAtN(HNObject hDictionary, int index, NKeyValuePairData value);

	private static native int NDictionaryGetItemAt(HNObject hDictionary, int index, HNObjectByReference rhValue);

	private static native int NDictionaryToArrayN(HNObject hDictionary, PointerByReference rarValues, IntByReference rValueCount);

	private static native int NDictionaryToItemArray(HNObject hDictionary, HNObjectByReference rhValue);

	private static native int NDictionaryGetKeyN(HNObject hDictionary, int index, HNObjectByReference rhValue);

	private static native int NDictionaryGetKeysN(HNObject hDictionary, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NDictionaryToKeyArray(HNObject hDictionary, HNObjectByReference rhValue);

	private static native int NDictionaryGetValueN(HNObject hDictionary, int index, HNObjectByReference rhValue);

	private static native int NDictionaryGetValuesN(HNObject hDictionary, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NDictionaryToValueArray(HNObject hDictionary, HNObjectByReference rhValue);

	private static native int NDictionaryAddPairN(HNObject hDictionary, NKeyValuePairData value);

	private static native int NDictionaryAddItemPair(HNObject hDictionary, HNObject hItem);

	private static native int NDictionaryRemoveAt(HNObject hDictionary, int index);

	private static native int NDictionaryClear(HNObject hDictionary);

	private static native int NDictionaryContainsN(HNObject hDictionary, HNObject hKey, BooleanByReference rResult);

	private static native int NDictionaryGetN(HNObject hDictionary, HNObject hKey, HNObjectByReference rhValue);

	private static native int NDictionaryTryGetN(HNObject hDictionary, HNObject hKey, HNObjectByReference rhValue, BooleanByReference rResult);

	private static native int NDictionaryAddN(HNObject hDictionary, HNObject hKey, HNObject hValue);

	private static native int NDictionarySetN(HNObject hDictionary, HNObject hKey, HNObject hValue);

	private static native int NDictionaryRemoveN(HNObject hDictionary, HNObject hKey, BooleanByReference rResult);

	private static native int NDictionaryAddCollectionChanged(HNObject hDictionary, HNCallback hCallback);

	private static native int NDictionaryRemoveCollectionChanged(HNObject hDictionary, HNCallback hCallback);

	/**
	 * Returns the native type descriptor of the change callback; hValue is nulled once the NType
	 * owns the handle so the finally unref only runs when wrapping failed.
	 */
	public static NType nDictionaryCollectionChangedCallbackNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryCollectionChangedCallbackTypeOf(rhValue));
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
	 * Same pattern as above for the dictionary type itself.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private void touch() {
		modCount++;
	}

	/**
	 * Private; instances come from the factory registered in the static initializer or from other
	 * code given the handle.
	 */
	private NDictionary(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		entries = new EntrySet(this);
		keys = new KeySet(this);
		values = new ValueCollection(this);
	}

	public boolean isReadOnly() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NDictionaryIsReadOnly(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Reads the count from native code on every call; nothing is cached.
	 */
	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(NDictionaryGetCount(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * The key is converted to an NValue for the native lookup; k may be null, hence the check
	 * before disposing it in finally.
	 */
	public boolean containsKey(Object key) {
		BooleanByReference rResult = new BooleanByReference();
		NValue k = NValue.fromObject(key);
		try {
			NResult.check(NDictionaryContainsN(getHandle(), toHandle(k), rResult));
			return rResult.getValue();
		} finally {
			if (k != null) {
				k.dispose();
			}
		}
	}

	/**
	 * Linear scan through the value view, comparing with equals; a null argument matches a stored
	 * value only when v is also null, via ==. With n entries this makes up to n native reads.
	 */
	public boolean containsValue(Object value) {
		for (Object v : values()) {
			if (value == v || (value != null && value.equals(v))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the try-get form so a missing key yields null rather than an error; a null result
	 * therefore does not distinguish a missing key from a value that converts to null.
	 */
	public Object get(Object key) {
		HNObjectByReference rhValue = new HNObjectByReference();
		BooleanByReference rResult = new BooleanByReference();
		NValue k = NValue.fromObject(key);
		try {
			NResult.check(NDictionaryTryGetN(getHandle(), toHandle(k), rhValue, rResult));
			if (!rResult.getValue()) {
				return null;
			}
			HNObject hValue = rhValue.getValue();
			try {
				@SuppressWarnings("resource")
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
			if (k != null) {
				k.dispose();
			}
		}
	}

	/**
	 * touch() runs only after NResult.check succeeds, so a failed native add leaves modCount
	 * unchanged.
	 */
	public void add(Object key, Object value) {
		NValue k = NValue.fromObject(key);
		try {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NDictionaryAddN(getHandle(), k.getHandle(), NObject.toHandle(v)));
				touch();
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			if (k != null) {
				k.dispose();
			}
		}
	}

	/**
	 * Same conversion and disposal as add, but through the native set call; modCount advances only
	 * on success.
	 */
	public void set(Object key, Object value) {
		NValue k = NValue.fromObject(key);
		try {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NDictionarySetN(getHandle(), k.getHandle(), NObject.toHandle(v)));
				touch();
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			if (k != null) {
				k.dispose();
			}
		}
	}

	/**
	 * Two separate native calls: the previous value is read first, then the new one is stored, so
	 * the pair is not atomic; for a missing key the result is null.
	 */
	public Object put(Object key, Object value) {
		Object lastValue = get(key);
		set(key, value);
		return lastValue;
	}

	/**
	 * The native remove reports only whether something was removed, so the old value is fetched
	 * beforehand; touch() runs only when rResult is true, so removing an absent key leaves
	 * modCount unchanged.
	 */
	public Object remove(Object key) {
		Object lastValue = get(key);
		NValue k = NValue.fromObject(key);
		try {
			BooleanByReference rResult = new BooleanByReference();
			NResult.check(NDictionaryRemoveN(getHandle(), k.getHandle(), rResult));
			if (rResult.getValue()) {
				touch();
			}
		} finally {
			if (k != null) {
				k.dispose();
			}
		}
		return lastValue;
	}

	/**
	 * Each entry is stored with a separate set call, so every entry bumps modCount once; an
	 * exception partway leaves the earlier entries stored.
	 */
	public void putAll(Map<? extends Object, ? extends Object> m) {
		for (Map.Entry<? extends Object, ? extends Object> e : m.entrySet()) {
			set(e.getKey(), e.getValue());
		}
	}

	public void clear() {
		NResult.check(NDictionaryClear(getHandle()));
		touch();
	}

	/**
	 * The native call hands back a pointer and count; for example three pairs give valueCount 3.
	 * Once NStructureArray owns them, arValues and valueCount are reset so the finally
	 * disposeArray frees the raw array only if the wrapper was never built.
	 */
	@SuppressWarnings("unchecked")
	public Map.Entry<Object, Object>[] toArray() {
		PointerByReference rarValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NDictionaryToArrayN(getHandle(), rarValues, rValueCount));
		Pointer arValues = rarValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NStructureArray<Map.Entry<Object, Object>, NKeyValuePairData> values = new NStructureArray<Map.Entry<Object, Object>, NKeyValuePairData>(
					(Class<Map.Entry<Object, Object>>) (Class<?>) Map.Entry.class, NKeyValuePairData.class, arValues, valueCount);
			try {
				arValues = null;
				valueCount = 0;
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NTypes.disposeArray(NKeyValuePairData.class, arValues, valueCount, NTypeMap.getStructureDisposeMethod(NKeyValuePairData.class));
		}
	}

	/**
	 * Returns the stored item at an index converted to a Java object, using the same handle
	 * hand-off as get.
	 */
	public Object getItemAt(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryGetItemAt(getHandle(), index, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			@SuppressWarnings("resource")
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
	 * Same NArray hand-off as the key and value views, over the dictionary's native item array.
	 */
	public Object toItemArray() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDictionaryToItemArray(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			@SuppressWarnings("resource")
			NArray v = fromHandle(hValue, NArray.class);
			hValue = null;
			try {
				return NArray.toArray(v);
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
	 * A null entry is rejected before any native work; the entry is copied into a temporary
	 * structure that is disposed in finally. The result is always true, because a native failure
	 * throws rather than returning false.
	 */
	public boolean add(Map.Entry<Object, Object> e) {
		if (e == null) throw new NullPointerException("e");
		NKeyValuePairData d = new NKeyValuePairData();
		try {
			d.setObject(e);
			NResult.check(NDictionaryAddPairN(getHandle(), d));
			touch();
		} finally {
			d.dispose();
		}
		return true;
	}

	/**
	 * Passes one converted value to the native item-pair add; v may be null, hence the check
	 * before dispose.
	 */
	public void add(Object e) {
		NValue v = NValue.fromObject(e);
		try {
			NResult.check(NDictionaryAddItemPair(getHandle(), toHandle(v)));
			touch();
		} finally {
			if (v != null) {
				v.dispose();
			}
		}
	}

	/**
	 * add(e) is placed first so it runs for every element; with modified first, the || would skip
	 * all adds after the first one that returned true.
	 */
	public boolean addAll(Collection<? extends Map.Entry<Object, Object>> c) {
		boolean modified = false;
		for (Map.Entry<Object, Object> e : c) {
			modified = add(e) || modified;
		}
		return modified;
	}

	/**
	 * Copies the pair at the index out of a temporary structure, which is disposed whether or not
	 * the native read succeeds.
	 */
	public Map.Entry<Object, Object> get(int index) {
		NKeyValuePairData v = new NKeyValuePairData();
		try {
			NResult.check(NDictionaryGetAtN(getHandle(), index, v));
			return v.getObject();
		} finally {
			v.dispose();
		}
	}

	/**
	 * The entry is read before removal because the native remove returns only a status; modCount
	 * advances only after both calls succeed.
	 */
	public Map.Entry<Object, Object> remove(int index) {
		Map.Entry<Object, Object> value = get(index);
		NResult.check(NDictionaryRemoveAt(getHandle(), index));
		touch();
		return value;
	}

	@Override
	public Set<Object> keySet() {
		return keys;
	}

	@Override
	public Collection<Object> values() {
		return values;
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return entries;
	}


	/**
	 * Binds the shared static callback, this dictionary and the listener into one callback handle;
	 * the local handle is freed in finally whether or not registration succeeds.
	 */
	public final void addCollectionChangeListener(NCollectionChangeListener listener) {
		HNCallback hCollectionChangedCallback = NTypes.createCallback(collectionChangedCallback, this, listener);
		try {
			NResult.check(NDictionaryAddCollectionChanged(getHandle(), hCollectionChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedCallback);
		}
	}

	/**
	 * Builds a callback handle from the same three values used when adding, so the native remove
	 * is given the same callback, dictionary and listener.
	 */
	public final void removeCollectionChangeListener(NCollectionChangeListener listener) {
		HNCallback hCollectionChangedCallback = NTypes.createCallback(collectionChangedCallback, this, listener);
		try {
			NResult.check(NDictionaryRemoveCollectionChanged(getHandle(), hCollectionChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedCallback);
		}
	}

}

/*
 * Reflection wrapper over a native object-part descriptor. Each query calls a JNA-bound native
 * function with this object's handle, passes the returned status to NResult.check, then turns the
 * output (a handle, a native string or a handle array) into Java values. Name lookups wrap the
 * Java name in an NStringWrapper and dispose it in a finally block. Result handles are released in
 * finally blocks unless a returned wrapper has taken them over. Four read-only collections expose
 * declared constants, methods, properties and events by count, index and bulk fetch; each is
 * created once per instance with this object as owner.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NObjectPart;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Extends NMemberInfo. Within this class, new instances come from the FromHandle factory
 * registered in the static block, which passes false for claimHandle.
 */
public class NObjectPartInfo extends NMemberInfo {

	static {
		// Binds every private static native method declared in this class to the core native
		// library through JNA direct mapping. Running it in the static initializer ensures the
		// binding is done before any instance or static method can call a native.
		Native.register(NObjectPartInfo.class, NCore.NATIVE_LIBRARY);

		// Registers this class with NTypeMap, passing the native type lookup, the Java class, a
		// factory that wraps an existing handle, and three further classes listed after the
		// factory.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				// Delegates to the bound native, so the status code it returns goes back to
				// NTypeMap unchecked.
				return NObjectPartInfoTypeOf(rhValue);
			}

		},
				NObjectPartInfo.class,
				new FromHandle() {

					@Override
					public NObject fromHandle(HNObject handle) {
						// Wraps the handle supplied by NTypeMap, passing false for claimHandle.
						return new NObjectPartInfo(handle, false);
					}

				},
				NCollectionInfo.class,
				NDictionaryInfo.class,
				NArrayCollectionInfo.class);
	}

	/**
	 * Read-only view of declared constants. It maps count, indexed read and bulk read to the
	 * matching natives on the owner's handle, and isCache returns false. Change subscription,
	 * getObjectToCollection and the caller-buffer bulk form all throw
	 * UnsupportedOperationException.
	 */
	public static final class DeclaredConstantCollection extends
			NObjectReadOnlyCollection<NConstantInfo> {

		DeclaredConstantCollection(NObjectPartInfo owner) {
			super(NConstantInfo.class, owner);
		}

		/**
		 * Advertises the out-array bulk form served by getAllOutNative; the caller-buffer form
		 * getAllNative throws instead.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NConstantInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The native writes a pointer to an array of handles into rarhValues and its length into
		 * rValueCount, the same output shape that getDeclaredMethods(String) reads.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues,
				IntByReference rValueCount) {
			return NObjectPartInfoGetDeclaredConstants(handle, rarhValues, rValueCount);
		}

		/**
		 * Fetches one element by position. The index is passed through unchanged, so any range
		 * checking happens in the base collection or in native code.
		 */
		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NObjectPartInfoGetDeclaredConstant(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NObjectPartInfoGetDeclaredConstantCount(handle, rValue);
		}

		/**
		 * Subscribing to change notifications is not offered for declared members: this hook, its
		 * remove counterpart and getObjectToCollection all throw.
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
		protected boolean isCache() {
			return false;
		}

	}

	/**
	 * Same structure as DeclaredConstantCollection, bound to the declared-method natives and
	 * producing NMethodInfo elements.
	 */
	public static final class DeclaredMethodCollection extends
			NObjectReadOnlyCollection<NMethodInfo> {

		DeclaredMethodCollection(NObjectPartInfo owner) {
			super(NMethodInfo.class, owner);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NMethodInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues,
				IntByReference rValueCount) {
			return NObjectPartInfoGetDeclaredMethods(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NObjectPartInfoGetDeclaredMethod(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NObjectPartInfoGetDeclaredMethodCount(handle, rValue);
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
		protected boolean isCache() {
			return false;
		}

	}

	/**
	 * Same structure as DeclaredConstantCollection, bound to the declared-property natives and
	 * producing NPropertyInfo elements.
	 */
	public static final class DeclaredPropertyCollection extends
			NObjectReadOnlyCollection<NPropertyInfo> {

		DeclaredPropertyCollection(NObjectPartInfo owner) {
			super(NPropertyInfo.class, owner);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NPropertyInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues,
				IntByReference rValueCount) {
			return NObjectPartInfoGetDeclaredProperties(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NObjectPartInfoGetDeclaredProperty(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NObjectPartInfoGetDeclaredPropertyCount(handle, rValue);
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
		protected boolean isCache() {
			return false;
		}

	}

	/**
	 * Same structure as DeclaredConstantCollection, bound to the declared-event natives and
	 * producing NEventInfo elements.
	 */
	public static final class DeclaredEventCollection extends NObjectReadOnlyCollection<NEventInfo> {

		DeclaredEventCollection(NObjectPartInfo owner) {
			super(NEventInfo.class, owner);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NEventInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues,
				IntByReference rValueCount) {
			return NObjectPartInfoGetDeclaredEvents(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NObjectPartInfoGetDeclaredEvent(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NObjectPartInfoGetDeclaredEventCount(handle, rValue);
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
		protected boolean isCache() {
			return false;
		}

	}

	/**
	 * Each native returns an int status. Methods of this class pass it to NResult.check, while the
	 * nested collections return it to their base class. The WithNameN variants take the name as an
	 * HNString handle.
	 */
	private static native int NObjectPartInfoTypeOf(HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetPropertyName(HNObject handle,
			HNStringByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredConstantCount(HNObject handle,
			IntByReference rValue);

	private static native int NObjectPartInfoGetDeclaredConstant(HNObject handle, int index,
			HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredConstants(HNObject handle,
			PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NObjectPartInfoGetDeclaredConstantWithNameN(HNObject handle,
			HNString hName, HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredMethodCount(HNObject handle,
			IntByReference rValue);

	private static native int NObjectPartInfoGetDeclaredMethod(HNObject handle, int index,
			HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredMethods(HNObject handle,
			PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NObjectPartInfoGetDeclaredMethodWithNameN(HNObject handle,
			HNString hName, HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredMethodsWithNameN(HNObject handle,
			HNString hName, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NObjectPartInfoGetDeclaredPropertyCount(HNObject handle,
			IntByReference rValue);

	private static native int NObjectPartInfoGetDeclaredProperty(HNObject handle, int index,
			HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredProperties(HNObject handle,
			PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NObjectPartInfoGetDeclaredPropertyWithNameN(HNObject handle,
			HNString hName, HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredEventCount(HNObject handle,
			IntByReference rValue);

	private static native int NObjectPartInfoGetDeclaredEvent(HNObject handle, int index,
			HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredEvents(HNObject handle,
			PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NObjectPartInfoGetDeclaredEventWithNameN(HNObject handle,
			HNString hName, HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetObjectPart(HNObject handle, HNObject hObject,
			HNObjectByReference rhValue);

	/**
	 * Fetches the native type object for this class. After fromHandle succeeds, hValue is set to
	 * null, so the finally block passes null to unref rather than the handle the returned NType
	 * now holds. If fromHandle throws, the finally block releases the handle.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectPartInfoTypeOf(rhValue));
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

	/**
	 * Protected so subclasses can wrap their own handles; claimHandle is forwarded unchanged to
	 * NMemberInfo.
	 */
	protected NObjectPartInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Converts the returned native string to a Java String and frees the native string in finally,
	 * whether or not the conversion succeeded.
	 */
	public final String getPropertyName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NObjectPartInfoGetPropertyName(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Looks up one declared constant by name. The name's native string lives only for the call and
	 * is disposed in the outer finally. The result handle follows the same hand-off as in
	 * nativeTypeOf: cleared after fromHandle, otherwise released.
	 */
	public final NConstantInfo getDeclaredConstant(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredConstantWithNameN(getHandle(),
					hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NConstantInfo value = fromHandle(hValue, NConstantInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * Same pattern as getDeclaredConstant, using the single-method-by-name native and returning
	 * NMethodInfo.
	 */
	public final NMethodInfo getDeclaredMethod(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredMethodWithNameN(getHandle(), hName.getHandle(),
					rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * Returns every declared method matching the name as an array, whereas
	 * getDeclaredMethod(String) yields one NMethodInfo. It overloads the no-argument
	 * getDeclaredMethods, which returns the whole collection.
	 */
	public final NMethodInfo[] getDeclaredMethods(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(NObjectPartInfoGetDeclaredMethodsWithNameN(getHandle(), hName.getHandle(),
					rarhValues, rValueCount));
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				// The NObjectArray takes over the handle array, so arhValues is nulled and
				// valueCount zeroed, and the finally block then calls unrefArray with null and 0
				// instead of releasing the handles again. If this constructor throws, the
				// variables still hold the pointer and a count such as 3, and unrefArray releases
				// those 3 handles.
				NObjectArray<NMethodInfo> values = new NObjectArray<NMethodInfo>(NMethodInfo.class,
						arhValues, valueCount);
				arhValues = null;
				valueCount = 0;
				try {
					// Builds the Java array from the wrapped handles, then disposes the
					// NObjectArray in finally even if building the array fails.
					return values.getObjectArray();
				} finally {
					values.dispose();
				}
			} finally {
				unrefArray(arhValues, valueCount);
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * Same pattern as getDeclaredConstant, using the property-by-name native and returning
	 * NPropertyInfo.
	 */
	public final NPropertyInfo getDeclaredProperty(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredPropertyWithNameN(getHandle(), hName.getHandle(),
					rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NPropertyInfo value = fromHandle(hValue, NPropertyInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * Same pattern as getDeclaredConstant, using the event-by-name native and returning
	 * NEventInfo.
	 */
	public final NEventInfo getDeclaredEvent(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredEventWithNameN(getHandle(), hName.getHandle(),
					rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NEventInfo value = fromHandle(hValue, NEventInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * Asks the native side for the part of the given object that this info describes, passing both
	 * handles.
	 */
	public final NObjectPart getObjectPart(NObject object) {
		// A null object is rejected with a NullPointerException naming the argument before any
		// native call, instead of failing inside object.getHandle().
		if (object == null) {
			throw new NullPointerException("object"); //$NON-NLS-1$
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectPartInfoGetObjectPart(getHandle(), object.getHandle(), rhValue));
		// The returned handle follows the usual hand-off: it is cleared once NObjectPart wraps it
		// and released by unref if fromHandle throws.
		HNObject hObjectPart = rhValue.getValue();
		try {
			NObjectPart value = fromHandle(hObjectPart, NObjectPart.class);
			hObjectPart = null;
			return value;
		} finally {
			unref(hObjectPart);
		}
	}

	/**
	 * Field initializers run after the NMemberInfo constructor returns, so none of the four
	 * collections is set while the superclass constructor is running. Each getter returns the same
	 * instance on every call.
	 */
	private final DeclaredConstantCollection declaredConstants = new DeclaredConstantCollection(this);

	public DeclaredConstantCollection getDeclaredConstants() {
		return declaredConstants;
	}

	private final DeclaredMethodCollection declaredMethods = new DeclaredMethodCollection(this);

	public DeclaredMethodCollection getDeclaredMethods() {
		return declaredMethods;
	}

	private final DeclaredPropertyCollection declaredProperties = new DeclaredPropertyCollection(
			this);

	public DeclaredPropertyCollection getDeclaredProperties() {
		return declaredProperties;
	}

	/**
	 * Last of the four per-instance collections; like the others, it is built with this object as
	 * its owner.
	 */
	private final DeclaredEventCollection declaredEvents = new DeclaredEventCollection(this);

	public DeclaredEventCollection getDeclaredEvents() {
		return declaredEvents;
	}

}

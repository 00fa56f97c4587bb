/*
 * Wraps a native type handle and gives Java code reflection-style access to it: type codes and
 * flags, related types, instance creation, property get/set/reset, method calls by name, event
 * handlers, and lookups of declared members. Nearly every method does the same steps: build
 * by-reference out slots, call a private native function bound at class load, pass its int result
 * to NResult.check, then turn the out value into a Java object. Handles that come back are
 * wrapped, and the local is set to null only after wrapping succeeds, so the finally block's unref
 * releases the reference only when wrapping failed. Static helpers convert between Java classes
 * and native types in both directions, using NTypeMap as the registry. Eight nested read-only
 * collections expose declared members by count, by index and in bulk; each NType creates one of
 * each and keeps them.
 */
package com.pelnenor.lang;

import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.reflect.NConstantInfo;
import com.pelnenor.lang.reflect.NEnumConstantInfo;
import com.pelnenor.lang.reflect.NEventInfo;
import com.pelnenor.lang.reflect.NMethodInfo;
import com.pelnenor.lang.reflect.NObjectPartInfo;
import com.pelnenor.lang.reflect.NPropertyInfo;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.pelnenor.util.concurrent.NAsyncOperation;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.UUID;

/**
 * Final and built only through the package-private constructor. The native type registration below
 * creates instances from handles, so code outside the package does not construct NType directly.
 */
public final class NType extends NObject {

	static {
		// Binds every private static native method in this class to the library named by
		// NCore.NATIVE_LIBRARY. It is in the static initializer, so it runs before any native call
		// in the class can happen.
		Native.register(NType.class, NCore.NATIVE_LIBRARY);

		// Registers NType with NTypeMap using three things: a callback that returns the native
		// type object for NType, the Java class itself, and a factory that wraps raw handles as
		// NType. The trailing list of classes goes to NTypeMap in the same call.
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference rhValue) {
				// Passes the out slot straight through to NTypeTypeOf. The int it returns is the
				// native result code, and the registry is left to check it.
				return NTypeTypeOf(rhValue);
			}
		}, NType.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				// The factory always passes false as claimHandle. What that flag does with the
				// handle is decided in NObject's constructor.
				return new NType(handle, false);
			}
		}, NTypes.class,
				NTypeCode.class, NModule.class, NBuffer.class, NStream.class, NValue.class, NObjectPart.class, NAsyncOperation.class);
	}

	/**
	 * Read-only view of the enum constants the owning type declares. Only four operations reach
	 * native code: the bulk out-array read, the indexed read, the count and the flags.
	 * Buffer-filling reads, change notification and the object-to-collection transform all throw
	 * UnsupportedOperationException. Returning true from supportsGetAllOut points the base class
	 * at getAllOutNative for bulk reads.
	 */
	public static final class DeclaredEnumConstantCollection extends NObjectReadOnlyCollection<NEnumConstantInfo> {

		/**
		 * Package-private, so only NType creates these. The HNObject handle that the *Native
		 * overrides receive is supplied by the base class and the owner given here.
		 */
		DeclaredEnumConstantCollection(NType owner) {
			super(NEnumConstantInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			// Returns false, so the base class is told not to cache. Each read can go back to
			// native code rather than reuse earlier results.
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NEnumConstantInfo> values, int valuesLength) {
			// Bulk reads into a buffer the caller provides are not supported. Callers must go
			// through the out-array path instead.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			// On success the native call writes a pointer to an array of handles into rarhValues
			// and the element count into rValueCount. The int return is the result code for the
			// caller to check.
			return NTypeGetDeclaredEnumConstants(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			// Fetches one constant by position into rhValue. What happens when the index is out of
			// range is decided on the native side and reported through the result code.
			return NTypeGetDeclaredEnumConstant(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			// Writes the number of declared enum constants into rValue. This count is what the
			// base collection uses as its size.
			return NTypeGetDeclaredEnumConstantCount(handle, rValue);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			// Members declared by a type are fixed, so no listener can be attached. Both adding
			// and removing change handlers throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// No object-to-collection transform exists for this view. Any base-class code that
			// asks for one gets an exception.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Same structure as DeclaredEnumConstantCollection, backed by the NTypeGetDeclaredField
	 * natives. Its elements are NPropertyInfo, the same class DeclaredPropertyCollection uses, but
	 * fields come from a separate native list.
	 */
	public static final class DeclaredFieldCollection extends NObjectReadOnlyCollection<NPropertyInfo> {

		DeclaredFieldCollection(NType owner) {
			super(NPropertyInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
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
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			// Fills an array of field handles and writes its length. Releasing those handles is up
			// to the base collection.
			return NTypeGetDeclaredFields(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredField(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredFieldCount(handle, rValue);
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
	 * Read-only view of the type's declared constants, built from the NTypeGetDeclaredConstant
	 * natives. It has the same supported and unsupported operations as the other declared-member
	 * collections.
	 */
	public static final class DeclaredConstantCollection extends NObjectReadOnlyCollection<NConstantInfo> {

		DeclaredConstantCollection(NType owner) {
			super(NConstantInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NConstantInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NTypeGetDeclaredConstants(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredConstant(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredConstantCount(handle, rValue);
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
	 * Read-only view of constructors as NMethodInfo. Constructors come from their own natives, so
	 * they do not appear in DeclaredMethodCollection even though both hold NMethodInfo.
	 */
	public static final class DeclaredConstructorCollection extends NObjectReadOnlyCollection<NMethodInfo> {

		DeclaredConstructorCollection(NType owner) {
			super(NMethodInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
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
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NTypeGetDeclaredConstructors(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredConstructor(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredConstructorCount(handle, rValue);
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
	 * Read-only view of declared methods. Unlike getDeclaredMethods(String), it lists every method
	 * rather than only those with one name.
	 */
	public static final class DeclaredMethodCollection extends NObjectReadOnlyCollection<NMethodInfo> {

		DeclaredMethodCollection(NType owner) {
			super(NMethodInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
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
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NTypeGetDeclaredMethods(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredMethod(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredMethodCount(handle, rValue);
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
	 * Read-only view of declared properties, backed by the NTypeGetDeclaredProperty natives. Those
	 * natives are separate from the ones for fields.
	 */
	public static final class DeclaredPropertyCollection extends NObjectReadOnlyCollection<NPropertyInfo> {

		DeclaredPropertyCollection(NType owner) {
			super(NPropertyInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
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
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NTypeGetDeclaredProperties(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredProperty(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredPropertyCount(handle, rValue);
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
	 * Read-only view of the events the type declares. Its NEventInfo elements describe events;
	 * listeners are attached separately through addEventListener on NType.
	 */
	public static final class DeclaredEventCollection extends NObjectReadOnlyCollection<NEventInfo> {

		DeclaredEventCollection(NType owner) {
			super(NEventInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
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
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NTypeGetDeclaredEvents(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredEvent(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredEventCount(handle, rValue);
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
	 * Read-only view of declared object parts as NObjectPartInfo, backed by the
	 * NTypeGetDeclaredPart natives.
	 */
	public static final class DeclaredPartCollection extends NObjectReadOnlyCollection<NObjectPartInfo> {

		DeclaredPartCollection(NType owner) {
			super(NObjectPartInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NObjectPartInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NTypeGetDeclaredParts(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredPart(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredPartCount(handle, rValue);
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
	 * Writes the native type that describes NType itself. Both the registry callback and
	 * nativeTypeOf use it.
	 */
	private static native int NTypeTypeOf(HNObjectByReference rhValue);

	/**
	 * Resolves a type by its name, passed as a native string handle. mustExist is forwarded
	 * unchanged, and any failure shows up in the returned result code.
	 */
	private static native int NTypeGetTypeWithNameN(HNString hName, boolean mustExist, HNObjectByReference rhValue);

	/**
	 * Creates an instance of the named type. The attribute flags are an int bit set made by
	 * NTypes.getValue, and the new object comes back as a value handle in rhValue.
	 */
	private static native int NTypeCreateInstanceWithNameN(HNString hName, int attributes, HNObjectByReference rhValue);

	private static native int NTypeCreateInstance(HNObject handle, int attributes, HNObjectByReference rhValue);

	/**
	 * These three relation checks each take a second handle and write a boolean. The first handle
	 * is always this type.
	 */
	private static native int NTypeIsSubclassOf(HNObject handle, HNObject hType, BooleanByReference rValue);

	private static native int NTypeIsAssignableFrom(HNObject handle, HNObject hType, BooleanByReference rValue);

	private static native int NTypeIsInstanceOfType(HNObject handle, HNObject hObject, BooleanByReference rValue);

	/**
	 * Resets the given object through this type. Only the result code comes back.
	 */
	private static native int NTypeReset(HNObject handle, HNObject hObject);

	private static native int NTypeGetModule(HNObject handle, HNObjectByReference rhValue);

	private static native int NTypeGetNameN(HNObject handle, HNStringByReference rhValue);

	private static native int NTypeGetBaseType(HNObject handle, HNObjectByReference rhValue);

	private static native int NTypeGetTypeCode(HNObject handle, IntByReference rValue);

	private static native int NTypeGetRootType(HNObject handle, HNObjectByReference rhValue);

	private static native int NTypeGetRootTypeCode(HNObject handle, IntByReference rValue);

	private static native int NTypeGetValueSize(HNObject handle, NativeSizeByReference rValue);

	private static native int NTypeIsBasic(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsPrimitive(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsEnum(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsStruct(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsCallback(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsHandle(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsObject(HNObject handle, BooleanByReference rValue);

	private static native int NTypeGetAttributes(HNObject handle, IntByReference rValue);

	private static native int NTypeIsDisposable(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsPublic(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsStatic(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsSealed(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsAbstract(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsDeprecated(HNObject handle, BooleanByReference rValue);

	private static native int NTypeGetUseInsteadType(HNObject handle, HNObjectByReference rhValue);

	private static native int NTypeIsEquatable(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsComparable(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsParsable(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsSignNeutral(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsFlagsEnum(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsCloneable(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsSerializable(HNObject handle, BooleanByReference rValue);

	private static native int NTypeIsMemorySerializable(HNObject handle, BooleanByReference rValue);

	private static native int NTypeGetOwnerType(HNObject	handle, HNObjectByReference rhValue);

	private static native int NTypeHasOwnerType(HNObject	handle, BooleanByReference rValue);

	/**
	 * Reads the named property of hObject as a value handle. The setter and reset natives below
	 * take the same object and name.
	 */
	private static native int NTypeGetPropertyValueN(HNObject handle, HNObject hObject, HNString hName,
			HNObjectByReference rhValue);

	private static native int NTypeSetPropertyValueN(HNObject handle, HNObject hObject, HNString hName, HNObject hValue);

	private static native int NTypeResetPropertyValueN(HNObject handle, HNObject hObject, HNString hName);

	private static native int NTypeCopyPropertyValues(HNObject handle, HNObject hDstObject, HNObject hSrcObject);

	private static native int NTypeCapturePropertyValues(HNObject handle, HNObject hObject, HNObject hProperties);

	/**
	 * Calls a method by name with a native array of boxed parameters and its count. The two
	 * variants that follow pass the parameters as a property bag or as a single string instead.
	 */
	private static native int NTypeInvokeMethodN(HNObject handle, HNObject hObject, HNString hName,
			ObjectArray parameters, int parameterCount, HNObjectByReference rhResult);

	private static native int NTypeInvokeMethodWithPropertyBagN(HNObject handle, HNObject hObject, HNString hName,
			HNObject hParameters, HNObjectByReference rhResult);

	private static native int NTypeInvokeMethodWithStringN(HNObject handle, HNObject hObject, HNString hName,
			HNString hParameters, HNObjectByReference rhResult);

	private static native int NTypeAddEventHandlerN(HNObject handle, HNObject hObject, HNString hName, HNObject hHandler);

	private static native int NTypeRemoveEventHandlerN(HNObject handle, HNObject hObject, HNString hName,
			HNObject hHandler);

	/**
	 * Each kind of declared member has the same group of natives: a count, a fetch by index, a
	 * bulk array fetch and, for most kinds, a fetch by name. The nested collections and the
	 * by-name getters call these groups.
	 */
	private static native int NTypeGetDeclaredEnumConstantCount(HNObject handle, IntByReference rValue);

	private static native int NTypeGetDeclaredEnumConstant(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredEnumConstants(HNObject handle, PointerByReference rarhValues,
			IntByReference rResultCount);

	private static native int NTypeGetDeclaredEnumConstantWithNameN(HNObject handle, HNString hName,
			HNObjectByReference rhValue);

	private static native int NTypeGetEnumAlternative(HNObject	handle, HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredFieldCount(HNObject handle, IntByReference rValue);

	private static native int NTypeGetDeclaredField(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredFields(HNObject handle, PointerByReference rarhValues,
			IntByReference rValueCount);

	private static native int NTypeGetDeclaredFieldWithNameN(HNObject handle, HNString hName,
			HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredConstantCount(HNObject handle, IntByReference rValue);

	private static native int NTypeGetDeclaredConstant(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredConstants(HNObject handle, PointerByReference rarhValues,
			IntByReference rValueCount);

	private static native int NTypeGetDeclaredConstantWithNameN(HNObject handle, HNString hName,
			HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredConstructorCount(HNObject handle, IntByReference rValue);

	private static native int NTypeGetDeclaredConstructor(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredConstructors(HNObject handle, PointerByReference rarhValues,
			IntByReference rValueCount);

	private static native int NTypeGetDeclaredMethodCount(HNObject handle, IntByReference rValue);

	private static native int NTypeGetDeclaredMethod(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredMethods(HNObject handle, PointerByReference rarhValues,
			IntByReference rValueCount);

	private static native int NTypeGetDeclaredMethodWithNameN(HNObject handle, HNString hName,
			HNObjectByReference rhValue);

	/**
	 * Unlike the single-method lookup, this returns every declared method with the given name. The
	 * result is an array of handles plus a count.
	 */
	private static native int NTypeGetDeclaredMethodsWithNameN(HNObject handle, HNString hName,
			PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NTypeGetDeclaredPropertyCount(HNObject handle, IntByReference rValue);

	private static native int NTypeGetDeclaredProperty(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredProperties(HNObject handle, PointerByReference rarhValues,
			IntByReference rValueCount);

	private static native int NTypeGetDeclaredPropertyWithNameN(HNObject handle, HNString hName,
			HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredEventCount(HNObject handle, IntByReference rValue);

	private static native int NTypeGetDeclaredEvent(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredEvents(HNObject handle, PointerByReference rarhValues,
			IntByReference rValueCount);

	private static native int NTypeGetDeclaredEventWithNameN(HNObject handle, HNString hName,
			HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredPartCount(HNObject handle, IntByReference rValue);

	private static native int NTypeGetDeclaredPart(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NTypeGetDeclaredParts(HNObject handle, PointerByReference rarhValues,
			IntByReference rValueCount);

	private static native int NTypeGetDeclaredPartWithNameN(HNObject handle, HNString hName,
			HNObjectByReference rhValue);

	/**
	 * Formats an identifier according to a format string. The result comes back as a native string
	 * handle that the caller must free.
	 */
	private static native int NTypeIdentifierToStringN(HNString hValue, HNString hFormat, HNStringByReference rhResult);

	/**
	 * Same as getType(name, false), so mustExist is false.
	 */
	public static NType getType(String name) {
		return getType(name, false);
	}

	/**
	 * The name wrapper is disposed in the outer finally on every path. The returned handle is
	 * wrapped first and only then is hValue set to null. If fromHandle throws, the inner finally
	 * still releases the reference with unref; on success it receives null.
	 */
	public static NType getType(String name, boolean mustExist) {
		NStringWrapper n = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetTypeWithNameN(n.getHandle(), mustExist, rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NType value = NType.fromHandle(hValue, true, true, NType.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			n.dispose();
		}
	}

	/**
	 * Creates the instance with an empty attribute set. The result then goes through the same
	 * conversion as the two-argument overload.
	 */
	public static Object createInstance(String name) {
		return createInstance(name, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * The null check on attributes is inside the try, so the name wrapper is disposed even when it
	 * throws. The created value is wrapped as an NValue and converted with NValue.toObject. That
	 * NValue is disposed before returning, so the caller gets only the converted Java object.
	 */
	public static Object createInstance(String name, EnumSet<NAttribute> attributes) {
		NStringWrapper n = new NStringWrapper(name);
		try {
			if (attributes == null) {
				throw new NullPointerException("attributes");
			}
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeCreateInstanceWithNameN(n.getHandle(), NTypes.getValue(attributes), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue v = NObject.fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					return NValue.toObject(v);
				} finally {
					v.dispose();
				}
			} finally {
				unref(hValue);
			}
		} finally {
			n.dispose();
		}
	}

	/**
	 * Returns the native type object that describes NType, using the same wrap-then-null ownership
	 * handoff as getType.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NType.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Maps a Java class to a native type in three steps: deepMap special cases, the fixed table
	 * for simple types, then the NTypeMap registry. The attributes parameter does not change the
	 * result here. A null class gives null.
	 */
	public static NType toNativeType(Class<?> value, EnumSet<NAttribute> attributes, boolean deepMap) {
		if (value == null) {
			return null;
		}
		// Under deepMap, Object.class and array classes are answered before the simple-type table
		// is consulted.
		if (deepMap && (value == Object.class || value.isArray())) {
			return value.isArray() ? NArray.nativeTypeOf() : NValue.nativeTypeOf();
		}
		// A primitive and its wrapper map to the same native type. For example, both int.class and
		// Integer.class give the Int32 native type. A class that NTypeMap calls simple but that is
		// not listed here falls through to the registry lookup below.
		if (NTypeMap.isSimple(value)) {
			if (value == Byte.TYPE || value == Byte.class) {
				return NTypes.nInt8NativeTypeOf();
			} else if (value == Short.TYPE || value == Short.class) {
				return NTypes.nInt16NativeTypeOf();
			} else if (value == Integer.TYPE || value == Integer.class) {
				return NTypes.nInt32NativeTypeOf();
			} else if (value == Long.TYPE || value == Long.class) {
				return NTypes.nInt64NativeTypeOf();
			} else if (value == Float.TYPE || value == Float.class) {
				return NTypes.nSingleNativeTypeOf();
			} else if (value == Double.TYPE || value == Double.class) {
				return NTypes.nDoubleNativeTypeOf();
			} else if (value == Boolean.TYPE || value == Boolean.class) {
				return NTypes.nBooleanNativeTypeOf();
			} else if (value == Character.TYPE || value == Character.class) {
				return NTypes.nCharNativeTypeOf();
			} else if (value == String.class) {
				return NTypes.nStringNativeTypeOf();
			} else if (value == NativeSize.class) {
				return NTypes.nSSizeTypeNativeTypeOf();
			} else if (value == Pointer.class) {
				return NTypes.nPointerNativeTypeOf();
			} else if (value == Date.class) {
				return NTypes.nDateTimeNativeTypeOf();
			} else if (value == UUID.class) {
				return NTypes.nGuidNativeTypeOf();
			} else if (value == NRational.class) {
				return NRational.nativeTypeOf();
			} else if (value == NComplex.class) {
				return NComplex.nativeTypeOf();
			}
		}
		// Registered classes are turned back into an NType from the handle stored in the registry,
		// with false as the first flag. An unregistered class gives NValue's native type under
		// deepMap and null otherwise.
		NTypeReg typeReg = NTypeMap.get(value);
		return typeReg != null ? NObject.fromHandle(typeReg.getTypeHandle(), false, true, NType.class)
				: deepMap ? NValue.nativeTypeOf() : null;
	}

	/**
	 * The reverse of toNativeType. It checks deepMap first, then the simple type codes, then the
	 * registry by handle pointer, and finally wraps the result as an array class if ARRAY is
	 * requested. A null NType gives null, even when ARRAY is in the attributes.
	 */
	public static Class<?> toClass(NType value, EnumSet<NAttribute> attributes, boolean deepMap) {
		Class<?> cls = null;
		if (value != null) {
			if (deepMap) {
				// Under deepMap, OBJECT and ARRAY type codes both become Object.class. This reads
				// the type code through a native call, and the simple-type branch below reads it
				// again.
				switch (value.getTypeCode()) {
				case OBJECT:
				case ARRAY:
					cls = Object.class;
					break;
				default:
					break;
				}
			}
			if (cls == null && NTypeMap.isSimple(value)) {
				// A null attribute set counts as neither SIGN_NEUTRAL nor NULLABLE, so unsigned
				// codes get widened and the results are primitive classes.
				boolean isSignNeutral = attributes != null && attributes.contains(NAttribute.SIGN_NEUTRAL);
				boolean isNullable = attributes != null && attributes.contains(NAttribute.NULLABLE);
				switch (value.getTypeCode()) {
				// Without SIGN_NEUTRAL, unsigned codes move up one Java width so every value fits.
				// BYTE becomes short and UINT_32 becomes long. With SIGN_NEUTRAL they keep the
				// same-size signed type: BYTE becomes byte. NULLABLE picks the boxed class; for
				// example, UINT_32 with only NULLABLE gives Long.class.
				case BYTE:
					cls = isSignNeutral ? (isNullable ? Byte.class : byte.class)
							: (isNullable ? Short.class : short.class);
					break;
				case SBYTE:
					cls = isNullable ? Byte.class : byte.class;
					break;
				case UINT_16:
					cls = isSignNeutral ? (isNullable ? Short.class : short.class)
							: (isNullable ? Integer.class : int.class);
					break;
				case INT_16:
					cls = isNullable ? Short.class : short.class;
					break;
				case UINT_32:
					cls = isSignNeutral ? (isNullable ? Integer.class : int.class)
							: (isNullable ? Long.class : long.class);
					break;
				case INT_32:
					cls = isNullable ? Integer.class : int.class;
					break;
				// UINT_64 has no wider Java primitive, so it always maps to long or Long, whether
				// or not SIGN_NEUTRAL is set.
				case UINT_64:
					cls = isNullable ? Long.class : long.class;
					break;
				case INT_64:
					cls = isNullable ? Long.class : long.class;
					break;
				case SINGLE:
					cls = isNullable ? Float.class : float.class;
					break;
				case DOUBLE:
					cls = isNullable ? Double.class : double.class;
					break;
				case BOOLEAN:
					cls = isNullable ? Boolean.class : boolean.class;
					break;
				case SIZE_TYPE:
					cls = NativeSize.class;
					break;
				case SSIZE_TYPE:
					cls = NativeSize.class;
					break;
				case POINTER:
					cls = Pointer.class;
					break;
				case RESULT:
					cls = isNullable ? Integer.class : int.class;
					break;
				case ACHAR:
				case WCHAR:
					cls = isNullable ? Character.class : char.class;
					break;
				case STRING:
					cls = String.class;
					break;
				// TIME_SPAN is carried as a long. DATE_TIME, GUID, the two rational codes and
				// COMPLEX map to fixed classes whatever the attributes are.
				case TIME_SPAN:
					cls = isNullable ? Long.class : long.class;
					break;
				case DATE_TIME:
					cls = Date.class;
					break;
				case GUID:
					cls = UUID.class;
					break;
				case URATIONAL:
				case RATIONAL:
					cls = NRational.class;
					break;
				case COMPLEX:
					cls = NComplex.class;
					break;
				default:
					break;
				}
			}
			if (cls == null) {
				// The registry is looked up by the raw pointer of this type's handle. When nothing
				// is found, the result is Object.class under deepMap and null otherwise.
				NTypeReg typeReg = NTypeMap.get(value.getHandle().getPointer(), null);
				cls = typeReg != null ? typeReg.getCls() : (deepMap ? Object.class : null);
			}
		}
		// ARRAY turns the element class into its one-dimensional array class by creating an empty
		// array. For example, int.class becomes int[].class. This also applies when the element
		// class came from the deepMap or registry steps.
		if (cls != null && attributes != null && attributes.contains(NAttribute.ARRAY)) {
			cls = Array.newInstance(cls, 0).getClass();
		}
		return cls;
	}

	/**
	 * The two input wrappers are disposed in reverse order of creation. The result string handle
	 * is converted to a Java String and then freed in a finally, so it is released even when the
	 * conversion throws.
	 */
	public static String identifierToString(String value, String format) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NStringWrapper hFormat = new NStringWrapper(format);
			try {
				HNStringByReference rhResult = new HNStringByReference();
				NResult.check(NTypeIdentifierToStringN(hValue.getHandle(), hFormat.getHandle(), rhResult));
				HNString hResult = rhResult.getValue();
				try {
					return NTypes.toString(hResult);
				} finally {
					NTypes.free(hResult);
				}
			} finally {
				hFormat.dispose();
			}
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Field initializers run after the NObject constructor returns, so every collection gets an
	 * owner whose handle is already set. Each NType makes each collection once, and the getters
	 * below return those same objects.
	 */
	private final DeclaredEnumConstantCollection declaredEnumConstants = new DeclaredEnumConstantCollection(this);
	private final DeclaredFieldCollection declaredFields = new DeclaredFieldCollection(this);
	private final DeclaredConstantCollection declaredConstants = new DeclaredConstantCollection(this);
	private final DeclaredConstructorCollection declaredConstructors = new DeclaredConstructorCollection(this);
	private final DeclaredMethodCollection declaredMethods = new DeclaredMethodCollection(this);
	private final DeclaredPropertyCollection declaredProperties = new DeclaredPropertyCollection(this);
	private final DeclaredEventCollection declaredEvents = new DeclaredEventCollection(this);
	private final DeclaredPartCollection declaredParts = new DeclaredPartCollection(this);

	/**
	 * The handle and claimHandle are passed straight to NObject, which decides ownership. The
	 * registered factory always passes false.
	 */
	NType(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is inherited unchanged from NObject. equals and hashCode are overridden as a
		// pair so that the two stay consistent.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public Object createInstance() {
		return createInstance(EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Rejects a null attribute set before any native call. The new object is converted with
	 * NValue.toObject, and its temporary NValue is disposed in a finally.
	 */
	public Object createInstance(EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeCreateInstance(getHandle(), NTypes.getValue(attributes), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = NObject.fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				v.dispose();
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * type must not be null, because calling type.getHandle() on null throws NullPointerException
	 * before the native call.
	 */
	public boolean isSubclassOf(NType type) {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsSubclassOf(getHandle(), type.getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isAssignableFrom(NType type) {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsAssignableFrom(getHandle(), type.getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Rejects both a null HNObject and one whose pointer is null. Only a live handle reaches the
	 * native call.
	 */
	public boolean isInstanceOfType(HNObject hObject) {
		if (hObject == null || hObject.getPointer() == null) {
			throw new NullPointerException("hObject");
		}
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsInstanceOfType(getHandle(), hObject, rValue));
		return rValue.getValue();
	}

	/**
	 * A null NObject is reported as IllegalArgumentException, unlike the NullPointerException
	 * thrown by the handle overload it delegates to.
	 */
	public boolean isInstanceOfType(NObject obj) {
		if (obj == null) {
			throw new IllegalArgumentException("object is null");
		}
		return isInstanceOfType(obj.getHandle());
	}

	/**
	 * Uses the same wrap-then-null ownership handoff as getType, but wraps the handle as an
	 * NModule.
	 */
	public NModule getModule() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetModule(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NModule value = NObject.fromHandle(hValue, true, true, NModule.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * The native string is converted to a Java String and then freed with NTypes.free in a
	 * finally, so the native copy is never kept.
	 */
	public String getName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NTypeGetNameN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Uses the same ownership pattern as getRootType below; only the native call differs.
	 */
	public NType getBaseType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetBaseType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * The native int code is mapped to the NTypeCode enum through NTypeCode.get. toClass relies on
	 * this method to choose its branch.
	 */
	public NTypeCode getTypeCode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NTypeGetTypeCode(getHandle(), rValue));
		return NTypeCode.get(rValue.getValue());
	}

	public NType getRootType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetRootType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NTypeCode getRootTypeCode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NTypeGetRootTypeCode(getHandle(), rValue));
		return NTypeCode.get(rValue.getValue());
	}

	/**
	 * The native size comes back as a NativeSize and is returned as an int through intValue().
	 */
	public int getValueSize() {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NTypeGetValueSize(getHandle(), rValue));
		return rValue.getValue().intValue();
	}

	/**
	 * This method and the boolean queries after it each make one native call that writes a
	 * BooleanByReference. The result is returned after NResult.check; nothing is cached.
	 */
	public boolean isBasic() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsBasic(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isPrimitive() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsPrimitive(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isEnum() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsEnum(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isStruct() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsStruct(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isHandle() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsHandle(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isCallback() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsCallback(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isObject() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsObject(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Decodes the native attribute bit set into an EnumSet with NAttribute.getSet, the reverse of
	 * the NTypes.getValue encoding used when creating instances.
	 */
	public EnumSet<NAttribute> getAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NTypeGetAttributes(getHandle(), rValue));
		return NAttribute.getSet(rValue.getValue());
	}

	public boolean isDisposable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsDisposable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isPublic() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsPublic(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isStatic() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsStatic(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isSealed() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsSealed(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isAbstract() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsAbstract(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Reads the native deprecated flag through NTypeIsDeprecated, which is the only call it makes.
	 */
	public boolean isDeprecared() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsDeprecated(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Wraps the type handle returned by NTypeGetUseInsteadType as an NType, using the same
	 * ownership handoff as the other type getters.
	 */
	public NType getUseInsteadType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetUseInsteadType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public boolean isEquatable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsEquatable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isComparable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsComparable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isParsable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsParsable(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Reports the native type's own sign-neutral flag. This is separate from the SIGN_NEUTRAL
	 * attribute that toClass reads from its argument.
	 */
	public boolean isSignNeutral() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsSignNeutral(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isFlagsEnum() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsFlagsEnum(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isCloneable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsCloneable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isSerializable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsSerializable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isMemorySerializable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsMemorySerializable(getHandle(), rValue));
		return rValue.getValue();
	}

	public NType getOwnerType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetOwnerType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Calls NTypeHasOwnerType, so it reports whether this type has an owner type, the one that
	 * getOwnerType returns.
	 */
	public boolean isOwnerType() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeHasOwnerType(getHandle(), rValue));
		return rValue.getValue();
	}

	public NType getEnumAlternative() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetEnumAlternative(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * The object goes through NObject.toHandle, and the name through a wrapper disposed in the
	 * outer finally. The property value comes back as an NValue, is converted to a plain object,
	 * and is disposed. Disposal checks for a null NValue first.
	 */
	public Object getPropertyValue(NObject obj, String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetPropertyValueN(getHandle(), NObject.toHandle(obj), hName.getHandle(), rhValue));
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
		} finally {
			hName.dispose();
		}
	}

	/**
	 * Converts the value with NValue.toClass to the requested class instead of the default
	 * mapping. A null NValue gives null without calling toClass.
	 */
	public <E> E getPropertyValue(NObject obj, String name, Class<E> cls) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetPropertyValueN(getHandle(), NObject.toHandle(obj), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue v = NObject.fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					return v != null ? v.toClass(cls) : null;
				} finally {
					if (v != null) {
						v.dispose();
					}
				}
			} finally {
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * The Java value is converted to a temporary NValue that is disposed only after the native
	 * setter returns, so the handle passed stays valid for the whole call.
	 */
	public void setPropertyValue(NObject obj, String name, Object value) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NTypeSetPropertyValueN(getHandle(), NObject.toHandle(obj), hName.getHandle(), NValue.toHandle(v)));
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * Builds the NValue from the declared class cls rather than from the value's runtime class, so
	 * the requested class decides the native representation.
	 */
	public <E> void setPropertyValue(NObject obj, String name, Class<E> cls, E value) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NValue v = NValue.fromClass(cls, value);
			try {
				NResult.check(NTypeSetPropertyValueN(getHandle(), NObject.toHandle(obj), hName.getHandle(), NValue.toHandle(v)));
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * Resets only the named property of obj, unlike reset below, which resets the object as a
	 * whole.
	 */
	public void resetPropertyValue(NObject obj, String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NResult.check(NTypeResetPropertyValueN(getHandle(), NObject.toHandle(obj), hName.getHandle()));
		} finally {
			hName.dispose();
		}
	}

	/**
	 * obj must not be null. Its handle goes directly to the native call, not through
	 * NObject.toHandle.
	 */
	public void reset(NObject obj) {
		if (obj == null) {
			throw new NullPointerException("obj");
		}
		NResult.check(NTypeReset(getHandle(), obj.getHandle()));
	}

	/**
	 * Both objects are checked before any native work. Values are copied from srcObject into
	 * dstObject, so the order of the arguments matters.
	 */
	public void copyPropertyValues(NObject dstObject, NObject srcObject) {
		if (dstObject == null) {
			throw new NullPointerException("dstObject");
		}
		if (srcObject == null) {
			throw new NullPointerException("srcObject");
		}
		NResult.check(NTypeCopyPropertyValues(getHandle(), dstObject.getHandle(), srcObject.getHandle()));
	}

	/**
	 * Only properties is required here. object goes through NObject.toHandle without a null check
	 * in this method.
	 */
	public void capturePropertyValues(NObject object, NPropertyBag properties) {
		if (properties == null) {
			throw new NullPointerException("properties");
		}
		NResult.check(NTypeCapturePropertyValues(getHandle(), NObject.toHandle(object), properties.getHandle()));
	}

	/**
	 * The parameters are packed into a native ObjectArray, and its own length is passed as the
	 * count. The result handle is wrapped as an NValue, hResult is set to null, and the value is
	 * converted. The finally blocks run in order: dispose the result, unref any handle left,
	 * dispose the array, dispose the name.
	 */
	public Object invokeMethod(NObject object, String name, Object[] parameters) {
		NStringWrapper n = new NStringWrapper(name);
		try {
			ObjectArray p = new ObjectArray(parameters);
			try {
				HNObjectByReference rhResult = new HNObjectByReference();
				NResult.check(NTypeInvokeMethodN(getHandle(), NObject.toHandle(object), n.getHandle(), p, p.length(), rhResult));
				HNObject hResult = rhResult.getValue();
				try {
					NValue result = NObject.fromHandle(hResult, NValue.class);
					try {
						hResult = null;
						return NValue.toObject(result);
					} finally {
						if (result != null) {
							result.dispose();
						}
					}
				} finally {
					unref(hResult);
				}
			} finally {
				p.dispose();
			}
		} finally {
			n.dispose();
		}
	}

	/**
	 * The parameter bag is checked before the name wrapper is created, so a null bag throws
	 * without allocating anything that would need disposing.
	 */
	public Object invokeMethod(NObject object, String name, NPropertyBag parameters) {
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		NStringWrapper n = new NStringWrapper(name);
		try {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NTypeInvokeMethodWithPropertyBagN(getHandle(), NObject.toHandle(object), n.getHandle(), parameters.getHandle(), rhResult));
			HNObject hResult = rhResult.getValue();
			try {
				NValue result = NObject.fromHandle(hResult, NValue.class);
				try {
					hResult = null;
					return NValue.toObject(result);
				} finally {
					if (result != null) {
						result.dispose();
					}
				}
			} finally {
				unref(hResult);
			}
		} finally {
			n.dispose();
		}
	}

	/**
	 * The parameters are passed as one string, wrapped and disposed like the name. How that string
	 * is read is up to the native side.
	 */
	public Object invokeMethod(NObject object, String name, String parameters) {
		NStringWrapper n = new NStringWrapper(name);
		try {
			NStringWrapper p = new NStringWrapper(parameters);
			try {
				HNObjectByReference rhResult = new HNObjectByReference();
				NResult.check(NTypeInvokeMethodWithStringN(getHandle(), NObject.toHandle(object), n.getHandle(), p.getHandle(), rhResult));
				HNObject hResult = rhResult.getValue();
				try {
					NValue result = NObject.fromHandle(hResult, NValue.class);
					try {
						hResult = null;
						return NValue.toObject(result);
					} finally {
						if (result != null) {
							result.dispose();
						}
					}
				} finally {
					unref(hResult);
				}
			} finally {
				p.dispose();
			}
		} finally {
			n.dispose();
		}
	}

	/**
	 * The listener and its source object are wrapped in an NValue that is disposed right after the
	 * native call. NValue.fromListener is called unconditionally, and its result is disposed
	 * without a null check.
	 */
	public void addEventListener(NObject object, String name, EventListener listener) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NValue v = NValue.fromListener(listener, object);
			try {
				NResult.check(NTypeAddEventHandlerN(getHandle(), NObject.toHandle(object), hName.getHandle(), NValue.toHandle(v)));
			} finally {
				v.dispose();
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * Builds a new NValue from the same listener and object instead of reusing one stored from
	 * addEventListener. Whether it matches the registered handler depends on NValue.fromListener
	 * and the native side.
	 */
	public void removeEventListener(NObject object, String name, EventListener listener) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NValue v = NValue.fromListener(listener, object);
			try {
				NResult.check(NTypeRemoveEventHandlerN(getHandle(), NObject.toHandle(object), hName.getHandle(), NValue.toHandle(v)));
			} finally {
				v.dispose();
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * A lookup by name that uses the two-argument fromHandle and the usual rule of setting the
	 * handle to null after wrapping. The other single-member lookups below work the same way.
	 */
	public NEnumConstantInfo getDeclaredEnumConstant(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredEnumConstantWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NEnumConstantInfo value = NObject.fromHandle(hValue, NEnumConstantInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	public NPropertyInfo getDeclaredField(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredFieldWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NPropertyInfo value = NObject.fromHandle(hValue, NPropertyInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	public NConstantInfo getDeclaredConstant(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredConstantWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NConstantInfo value = NObject.fromHandle(hValue, NConstantInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	public NMethodInfo getDeclaredMethod(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredMethodWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NMethodInfo value = NObject.fromHandle(hValue, NMethodInfo.class);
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
	 * The native call returns a pointer to an array of handles and a count. NObjectArray takes
	 * over both, after which the locals are set to null and 0, so unrefArray in the finally
	 * releases the handles only if NObjectArray construction failed. The Java array is taken out
	 * before values is disposed.
	 */
	public NMethodInfo[] getDeclaredMethods(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(NTypeGetDeclaredMethodsWithNameN(getHandle(), hName.getHandle(), rarhValues, rValueCount));
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				NObjectArray<NMethodInfo> values = new NObjectArray<NMethodInfo>(NMethodInfo.class, arhValues, valueCount);
				arhValues = null;
				valueCount = 0;
				try {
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

	public NPropertyInfo getDeclaredProperty(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredPropertyWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NPropertyInfo value = NObject.fromHandle(hValue, NPropertyInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	public NEventInfo getDeclaredEvent(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredEventWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NEventInfo value = NObject.fromHandle(hValue, NEventInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	public NObjectPartInfo getDeclaredPart(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredPartWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NObjectPartInfo value = NObject.fromHandle(hValue, NObjectPartInfo.class);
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
	 * Returns the collection created when this NType was constructed, so repeated calls give the
	 * same object.
	 */
	public DeclaredEnumConstantCollection getDeclaredEnumConstants() {
		return declaredEnumConstants;
	}

	public DeclaredFieldCollection getDeclaredFields() {
		return declaredFields;
	}

	public DeclaredConstantCollection getDeclaredConstants() {
		return declaredConstants;
	}

	public DeclaredConstructorCollection getDeclaredConstructors() {
		return declaredConstructors;
	}

	public DeclaredMethodCollection getDeclaredMethods() {
		return declaredMethods;
	}

	public DeclaredPropertyCollection getDeclaredProperties() {
		return declaredProperties;
	}

	public DeclaredEventCollection getDeclaredEvents() {
		return declaredEvents;
	}

	public DeclaredPartCollection getDeclaredParts() {
		return declaredParts;
	}

	/**
	 * Same as toClass(false).
	 */
	public Class<?> toClass() {
		return toClass(false);
	}

	/**
	 * Passes null attributes to the static toClass, so unsigned type codes are widened and
	 * primitives stay unboxed. For example, a UINT_16 type gives int.class.
	 */
	public Class<?> toClass(boolean deepMap) {
		return NType.toClass(this, null, deepMap);
	}

}

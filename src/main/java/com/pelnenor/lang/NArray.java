/*
 * Wraps a native array object held by handle and converts between Java arrays and native arrays of
 * many element types. Creation goes through the fromArray overloads: primitive arrays map straight
 * to typed native create calls, while the reflective fromArray(Class, Object, ...) dispatches on
 * the component type to dates, rationals, complex numbers, UUIDs, registered enums, structures and
 * integer-like types, NObject arrays, or opaque object pointers. Reading back mirrors this:
 * toArrayInternal and getValueInternal choose a conversion from the requested class or the array's
 * value type, and fall back to generic NValue elements. Every native result code passes through
 * NResult.check, and temporary native buffers and string wrappers are disposed in finally blocks.
 */
package com.pelnenor.lang;

import com.pelnenor.io.NIOTypes;
import com.pelnenor.jna.ByteOrderArray;
import com.pelnenor.jna.DateArray;
import com.pelnenor.jna.DurationArray;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NByteTypeArray;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.NEnumSetArray;
import com.pelnenor.jna.NIntTypeArray;
import com.pelnenor.jna.NLongTypeArray;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NRationalArray;
import com.pelnenor.jna.NShortTypeArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.NativeArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.NativeSizeArray;
import com.pelnenor.jna.PointerArray;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.CharByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.jna.NComplexData;
import com.pelnenor.lang.jna.NRationalData;
import com.pelnenor.util.jna.NGUIDData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Extends NValue with indexed, typed access to a native array. The constructor is private, so
 * instances come from the registered factory and fromHandle. As an Iterable it yields each element
 * as the Object that getValue picks for it.
 */
public final class NArray extends NValue implements Iterable<Object> {

	static {
		// Binds the native methods declared below to the core library through JNA direct mapping.
		// It then registers this class with NTypeMap: a callback that asks the library for the
		// array type, and a factory that wraps an existing handle in an NArray. Class
		// initialisation runs both before any native method here can be called.
		Native.register(NArray.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NArrayTypeOf(rhValue);
			}
		}, NArray.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NArray(handle, false);
			}
		});
	}

	/**
	 * The native entry points share one convention: each returns an int result code that callers
	 * pass to NResult.check, and outputs come back through by-reference parameters. Overloads of
	 * NArrayCreate, NArrayCopyTo and NArrayGetValueAs share a native name and differ only in the
	 * JNA type of their buffer argument, so the Java overload chosen at the call site decides how
	 * the memory is marshalled.
	 */
	private static native int NArrayTypeOf(HNObjectByReference rhValue);

	/**
	 * Generic create. hType names the native element type the buffer holds, elementSize is given
	 * the buffer's size() and length its element count.
	 */
	private static native int NArrayCreate(HNObject hType, DateArray values, NativeSize elementSize, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreate(HNObject hType, DurationArray values, NativeSize elementSize, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreate(HNObject hType, NRationalArray values, NativeSize elementSize, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreate(HNObject hType, NativeArray<?> values, NativeSize elementSize, int length, int attributes, HNObjectByReference rhArray);

	/**
	 * Takes a block of length object pointers plus free, hash and equality callbacks. The
	 * reflective fromArray uses it for element classes that have no native value type.
	 */
	private static native int NArrayCreateCustomN(Pointer values, int length, HNCallback hFree, HNCallback hGetHashCode,
		HNCallback hEquals, int attributes, HNObjectByReference rhArray);

	/**
	 * Typed create calls take a Java array and its length directly, and JNA copies primitive
	 * arrays across the call.
	 */
	private static native int NArrayCreateFromSByteArray(byte[] data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromInt16Array(short[] data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromInt32Array(int[] data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromInt64Array(long[] data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromSingleArray(float[] data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromDoubleArray(double[] data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromBooleanArray(boolean[] data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromSSizeTypeArray(NativeSizeArray data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromPointerArray(PointerArray data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromResultArray(int[] data, int length, int attributes, HNObjectByReference rhArray);

	/**
	 * The A and W variants take narrow bytes and wide chars respectively. The Java side picks one
	 * from NTypes.WCHAR_API.
	 */
	private static native int NArrayCreateFromCharArrayA(byte[] data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromCharArrayW(char[] data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromStringArrayN(StringArray data, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromObjectArray(HNObject hType, NObjectArray<?> data, int length, int attributes,
		HNObjectByReference rhArray);

	private static native int NArrayGetLength(HNObject hArray, IntByReference rLength);

	/**
	 * Copy-out calls fill a caller-allocated buffer of length elements, converting each element to
	 * the buffer's type under the given attributes and optional format string handle.
	 */
	private static native int NArrayCopyTo(HNObject hArray, HNObject hType, int attributes, HNString hFormat, DateArray values,
		NativeSize elementSize, int length);

	private static native int NArrayCopyTo(HNObject hArray, HNObject hType, int attributes, HNString hFormat, DurationArray values,
		NativeSize elementSize, int length);

	private static native int NArrayCopyTo(HNObject hArray, HNObject hType, int attributes, HNString hFormat, NRationalArray values,
		NativeSize elementSize, int length);

	private static native int NArrayCopyTo(HNObject hArray, HNObject hType, int attributes, HNString hFormat, NativeArray<?> values,
		NativeSize elementSize, int length);

	private static native int NArrayCopyToSByteArray(HNObject hArray, int attributes, HNString hFormat, byte[] data, int length);

	private static native int NArrayCopyToInt16Array(HNObject hArray, int attributes, HNString hFormat, short[] data, int length);

	private static native int NArrayCopyToInt32Array(HNObject hArray, int attributes, HNString hFormat, int[] data, int length);

	private static native int NArrayCopyToInt64Array(HNObject hArray, int attributes, HNString hFormat, long[] data, int length);

	private static native int NArrayCopyToSingleArray(HNObject hArray, int attributes, HNString hFormat, float[] data, int length);

	private static native int NArrayCopyToDoubleArray(HNObject hArray, int attributes, HNString hFormat, double[] data, int length);

	private static native int NArrayCopyToBooleanArray(HNObject hArray, int attributes, HNString hFormat, boolean[] data, int length);

	private static native int NArrayCopyToSSizeTypeArray(HNObject hArray, int attributes, HNString hFormat, NativeSizeArray data, int length);

	private static native int NArrayCopyToPointerArray(HNObject hArray, int attributes, HNString hFormat, PointerArray data, int length);

	private static native int NArrayCopyToResultArray(HNObject hArray, int attributes, HNString hFormat, int[] data, int length);

	private static native int NArrayCopyToCharArrayA(HNObject hArray, int attributes, HNString hFormat, byte[] data, int length);

	private static native int NArrayCopyToCharArrayW(HNObject hArray, int attributes, HNString hFormat, char[] data, int length);

	private static native int NArrayCopyToStringArray(HNObject hArray, int attributes, HNString hFormat, StringArray data, int length);

	private static native int NArrayCopyToObjectArray(HNObject hArray, HNObject hType, int attributes, HNString hFormat,
		NObjectArray<?> data, int length);

	/**
	 * Returns the element as a native object handle. Callers either pass it to fromHandle or
	 * release it with unref.
	 */
	private static native int NArrayGetValue(HNObject hArray, int index, HNObjectByReference rhElement);

	/**
	 * Reads one element, converted to hType, into a raw buffer of valueSize bytes. Callers pass 1,
	 * 2, 4, 8 or 16, or a structure's own size, to match the by-reference or structure argument
	 * they supply.
	 */
	private static native int NArrayGetValueAs(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat,
		ByteByReference rValue, NativeSize valueSize);

	private static native int NArrayGetValueAs(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat,
		ShortByReference rValue, NativeSize valueSize);

	private static native int NArrayGetValueAs(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat,
		IntByReference rValue, NativeSize valueSize);

	private static native int NArrayGetValueAs(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat,
		LongByReference rValue, NativeSize valueSize);

	private static native <E> int NArrayGetValueAs(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat,
		NStructure<E> rValue, NativeSize valueSize);

	/**
	 * Fixed-type getters convert one element to the named primitive and take no type handle.
	 */
	private static native int NArrayGetValueAsSByte(HNObject hArray, int index, int attributes, HNString hFormat, ByteByReference rValue);

	private static native int NArrayGetValueAsInt16(HNObject hArray, int index, int attributes, HNString hFormat, ShortByReference rValue);

	private static native int NArrayGetValueAsInt32(HNObject hArray, int index, int attributes, HNString hFormat, IntByReference rValue);

	private static native int NArrayGetValueAsInt64(HNObject hArray, int index, int attributes, HNString hFormat, LongByReference rValue);

	private static native int NArrayGetValueAsSingle(HNObject hArray, int index, int attributes, HNString hFormat, FloatByReference rValue);

	private static native int NArrayGetValueAsDouble(HNObject hArray, int index, int attributes, HNString hFormat, DoubleByReference rValue);

	private static native int NArrayGetValueAsBoolean(HNObject hArray, int index, int attributes, HNString hFormat, BooleanByReference rValue);

	private static native int NArrayGetValueAsSSizeType(HNObject hArray, int index, int attributes, HNString hFormat, NativeSizeByReference rValue);

	private static native int NArrayGetValueAsPointer(HNObject hArray, int index, int attributes, HNString hFormat, PointerByReference rValue);

	private static native int NArrayGetValueAsResult(HNObject hArray, int index, int attributes, HNString hFormat, IntByReference rValue);

	private static native int NArrayGetValueAsCharA(HNObject hArray, int index, int attributes, HNString hFormat, ByteByReference rValue);

	private static native int NArrayGetValueAsCharW(HNObject hArray, int index, int attributes, HNString hFormat, CharByReference rValue);

	private static native int NArrayGetValueAsString(HNObject hArray, int index, int attributes, HNString hFormat, HNStringByReference rhValue);

	private static native int NArrayGetValueAsObject(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat,
		HNObjectByReference rhValue);

	/**
	 * Reflective entry point behind the Object-typed overloads. cls is the array class and
	 * defaults to value's runtime class; its component type drives the dispatch. EnumSet arrays
	 * are narrowed to their enum class. Simple types go to a typed overload or a dedicated buffer,
	 * NObject subclasses to the object-array path, unregistered or handle types to opaque
	 * pointers, and registered enums, structures and integer-like types to a NativeArray.
	 * autoAttributes lets the method add attributes it infers.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static NArray fromArray(Class<?> cls, Object value, EnumSet<NAttribute> attributes, boolean autoAttributes) {
		// A null array yields null, not an empty native array.
		if (value == null) {
			return null;
		}
		if (cls == null) {
			cls = value.getClass();
		}
		// A non-array class such as String.class is rejected before any native work is done.
		if (!cls.isArray()) {
			throw new IllegalArgumentException("values is not an array");
		}
		// From here on cls is the element class; for example int[].class becomes int.class.
		cls = cls.getComponentType();
		boolean isEnumSet = false;
		// EnumSet arrays are scanned for one shared enum class, taken from each set's first
		// element. A null set is skipped, and an empty set takes its class from its complement, so
		// an empty set of a non-empty enum still counts. Sets of two different classes reset c to
		// null and stop the scan. An array holding only null sets also leaves c null, and in both
		// cases cls stays EnumSet.
		if (EnumSet.class.isAssignableFrom(cls)) {
			Class<?> c = null;
			for (EnumSet<?> es : (EnumSet[]) value) {
				if (es != null) {
					Class<?> cc = (es.isEmpty() ? EnumSet.complementOf(es) : es).iterator().next().getClass();
					if (c == null) {
						c = cc;
					} else if (cc != c) {
						c = null;
						break;
					}
				}
			}
			// Only an NEnum subclass switches the dispatch to enum-set handling. Any other element
			// class leaves cls and isEnumSet unchanged.
			if (c != null && NEnum.class.isAssignableFrom(c)) {
				cls = c;
				isEnumSet = true;
			}
		}
		// Primitive and a few library classes reuse the public typed overloads, which take no
		// autoAttributes. Dates, rationals, complex numbers and UUIDs are built inline here. A
		// simple class that matches none of these branches falls through to the registry lookup
		// below.
		if (NTypeMap.isSimple(cls)) {
			if (cls == byte.class) {
				return fromArray((byte[]) value, attributes);
			} else if (cls == short.class) {
				return fromArray((short[]) value, attributes);
			} else if (cls == int.class) {
				return fromArray((int[]) value, attributes);
			} else if (cls == long.class) {
				return fromArray((long[]) value, attributes);
			} else if (cls == float.class) {
				return fromArray((float[]) value, attributes);
			} else if (cls == double.class) {
				return fromArray((double[]) value, attributes);
			} else if (cls == boolean.class) {
				return fromArray((boolean[]) value, attributes);
			} else if (cls == NativeSize.class) {
				return fromArray((NativeSize[]) value, attributes);
			} else if (cls == Pointer.class) {
				return fromArray((Pointer[]) value, attributes);
			} else if (cls == char.class) {
				return fromArray((char[]) value, attributes);
			} else if (cls == String.class) {
				return fromArray((String[]) value, attributes);
			} else if (cls == Date.class) {
				Date[] date = (Date[]) value;
				boolean isUTC;
				if (autoAttributes) {
					if (!attributes.contains(NAttribute.GLOBAL)) {
						attributes = attributes.clone();
						attributes.add(NAttribute.GLOBAL);
					}
					isUTC = true;
				} else {
					isUTC = !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL);
				}
				DateArray v = new DateArray(date, isUTC);
				try {
					// Create sequence used by every buffered branch. release is called on the
					// buffer only once the native create has passed NResult.check, while dispose
					// runs in the outer finally whether or not creation worked. Setting hArray to
					// null after fromHandle hands the handle to the new NArray, so the inner
					// finally releases it only when wrapping threw.
					HNObjectByReference rhArray = new HNObjectByReference();
					// PROMOTE_VALUE is always ORed into the attributes on this path, whereas the
					// primitive overloads clear it.
					NResult.check(NArrayCreate(NTypes.nDateTimeNativeTypeOf().getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes)
						| NAttribute.PROMOTE_VALUE.getValue(), rhArray));
					HNObject hArray = rhArray.getValue();
					try {
						v.release();
						NArray array = fromHandle(hArray, NArray.class);
						hArray = null;
						return array;
					} finally {
						unref(hArray);
					}
				} finally {
					v.dispose();
				}
			} else if (cls == NRational.class) {
				// Rationals use NRationalArray with its flag set to false and the rational native
				// type, and follow the same create sequence as the Date branch.
				NRational[] rational = (NRational[]) value;
				NRationalArray v = new NRationalArray(rational, false);
				try {
					HNObjectByReference rhArray = new HNObjectByReference();
					NResult.check(NArrayCreate(NRational.nativeTypeOf().getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes)
						| NAttribute.PROMOTE_VALUE.getValue(), rhArray));
					HNObject hArray = rhArray.getValue();
					try {
						v.release();
						NArray array = fromHandle(hArray, NArray.class);
						hArray = null;
						return array;
					} finally {
						unref(hArray);
					}
				} finally {
					v.dispose();
				}
			} else if (cls == NComplex.class) {
				// Complex values are laid out as one NComplexData structure per element.
				NComplex[] complex = (NComplex[]) value;
				NStructureArray<NComplex, NComplexData> v = new NStructureArray<NComplex, NComplexData>(NComplex.class, NComplexData.class, complex);
				try {
					HNObjectByReference rhArray = new HNObjectByReference();
					NResult.check(NArrayCreate(NComplex.nativeTypeOf().getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes)
						| NAttribute.PROMOTE_VALUE.getValue(), rhArray));
					HNObject hArray = rhArray.getValue();
					try {
						v.release();
						NArray array = fromHandle(hArray, NArray.class);
						hArray = null;
						return array;
					} finally {
						unref(hArray);
					}
				} finally {
					v.dispose();
				}
			} else if (cls == UUID.class) {
				// UUIDs are laid out as NGUIDData structures and created with the GUID native
				// type.
				UUID[] complex = (UUID[]) value;
				NStructureArray<UUID, NGUIDData> v = new NStructureArray<UUID, NGUIDData>(UUID.class, NGUIDData.class, complex);
				try {
					HNObjectByReference rhArray = new HNObjectByReference();
					NResult.check(NArrayCreate(NTypes.nGuidNativeTypeOf().getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes)
						| NAttribute.PROMOTE_VALUE.getValue(), rhArray));
					HNObject hArray = rhArray.getValue();
					try {
						v.release();
						NArray array = fromHandle(hArray, NArray.class);
						hArray = null;
						return array;
					} finally {
						unref(hArray);
					}
				} finally {
					v.dispose();
				}
			}
		}
		// Registry lookup for all remaining classes. nativeType is resolved only when a
		// registration exists, so it is null for unregistered classes, and each later branch must
		// test typeReg before using it.
		NTypeReg typeReg = NTypeMap.get(cls);
		NType nativeType = typeReg == null ? null : fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
		// NObject subclasses go to the object-array overload with the registered type and keep
		// autoAttributes. An unregistered NObject subclass arrives there with a null type and
		// fails that overload's null check.
		if (NObject.class.isAssignableFrom(cls)) {
			return fromArray(nativeType, (NObject[])value, attributes, autoAttributes);
		} else if (typeReg == null || nativeType.isHandle()) {
			int length = Array.getLength(value);
			Pointer v = NCore.calloc(length * Native.POINTER_SIZE);
			try {
				for (int i = 0, offset = 0; i < length; i++, offset += Native.POINTER_SIZE) {
					v.setPointer(offset, NTypes.getPointerForObject(Array.get(value, i)));
				}
				// The free, hash and equality callbacks are given to the native array for the
				// stored pointers. They are created fresh here and freed in the finally below
				// whether or not creation succeeded.
				HNCallback hFree = null;
				HNCallback hGetHashCode = null;
				HNCallback hEquals = null;
				try {
					hFree = NTypes.createCallback(NTypes.getPointerFreeProc(), (Object) null);
					hGetHashCode = NTypes.createCallback(NTypes.getPointerGetHashCodeProc(), (Object) null);
					hEquals = NTypes.createCallback(NTypes.getPointerEqualsProc(), (Object) null);
					HNObjectByReference rhArray = new HNObjectByReference();
					NResult.check(NArrayCreateCustomN(v, length, hFree, hGetHashCode, hEquals, NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
					// Setting v to null after a successful create hands the pointer block to the
					// native array, so the outer finally frees nothing.
					v = null;
					HNObject hArray = rhArray.getValue();
					try {
						NArray array = fromHandle(hArray, NArray.class);
						hArray = null;
						return array;
					} finally {
						unref(hArray);
					}
				} finally {
					NTypes.free(hFree);
					NTypes.free(hGetHashCode);
					NTypes.free(hEquals);
				}
			} finally {
				// Reached with v still set when creation failed or a pointer conversion threw.
				// Every slot, including any still zero from calloc, goes through freeObjectPointer
				// before the block itself is freed.
				if (v != null) {
					for (int i = 0, offset = 0; i < length; i++, offset += Native.POINTER_SIZE) {
						NTypes.freeObjectPointer(v.getPointer(offset));
					}
					NCore.free(v);
				}
			}
		}
		// Registered non-handle types are copied into a NativeArray subclass chosen by kind, then
		// created with the registered type handle.
		NativeArray<?> v = null;
		if (nativeType.isEnum()) {
			// ByteOrder has its own array type. Enum-set arrays use the registration's set getter,
			// and other enums use its single-value getter.
			v = cls == ByteOrder.class ? new ByteOrderArray((ByteOrder[]) value) :
				(isEnumSet ?
					new NEnumSetArray(cls, (EnumSet[]) value, ((NEnumReg) typeReg).getGetSetMethod())
					: new NEnumArray(cls, (Enum[]) value, ((NEnumReg) typeReg).getGetMethod()));
			// SINGLE_VALUE is kept in step with the element shape. It is removed for enum-set
			// arrays and added for plain values of a flags enum, each time on a clone so the
			// caller's set is unchanged. getValueInternal and toArrayInternal read the same flag
			// when converting back, to choose between the set getter and the single-value getter.
			if (isEnumSet) {
				if (attributes.contains(NAttribute.SINGLE_VALUE)) {
					attributes = attributes.clone();
					attributes.remove(NAttribute.SINGLE_VALUE);
				}
			} else if (nativeType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
				attributes = attributes.clone();
				attributes.add(NAttribute.SINGLE_VALUE);
			}
		} else if (nativeType.isStruct()) {
			// Structures pass the registered Java class, data class and dispose method on to
			// NStructureArray.
			NStructureReg structureTypeReg = (NStructureReg) typeReg;
			v = new NStructureArray(structureTypeReg.getCls(), structureTypeReg.getDataClass(), (Object[]) value, structureTypeReg.getDisposeMethod());
		} else {
			// Integer-like registered types are chosen by root type code, and unsigned roots are
			// accepted only when the type is sign-neutral. For example, INT_16 or a sign-neutral
			// UINT_16 maps to NShortTypeArray, while a UINT_16-rooted type that is not
			// sign-neutral reaches the UnsupportedOperationException.
			NTypeCode rootTypeCode = nativeType.getRootTypeCode();
			boolean isSignNeutral = nativeType.isSignNeutral();
			if (rootTypeCode == NTypeCode.SBYTE || (isSignNeutral && rootTypeCode == NTypeCode.BYTE)) {
				v = new NByteTypeArray(typeReg.getCls(), (NByteType[]) value);
			} else if (rootTypeCode == NTypeCode.INT_16 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_16)) {
				v = new NShortTypeArray(typeReg.getCls(), (NShortType[]) value);
			} else if (rootTypeCode == NTypeCode.INT_32 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_32)) {
				v = new NIntTypeArray(typeReg.getCls(), (NIntType[]) value);
			} else if (rootTypeCode == NTypeCode.INT_64 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_64)) {
				v = new NLongTypeArray(typeReg.getCls(), (NLongType[]) value);
			} else {
				throw new UnsupportedOperationException("Unexpected native type class");
			}
		}
		// Same create sequence as the simple branches: release only after a successful create,
		// dispose always.
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			NResult.check(NArrayCreate(nativeType.getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				v.release();
				NArray array = fromHandle(hArray, NArray.class);
				hArray = null;
				return array;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	/**
	 * Creates an object array whose element type is given by type. Both type and attributes must
	 * be non-null, while a null value is passed on with NObject.class as its element class. With
	 * autoAttributes set, CACHE may be inferred from the elements' registration state.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static NArray fromArray(NType type, NObject[] value, EnumSet<NAttribute> attributes, boolean autoAttributes) {
		if (type == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// Null and empty arrays never gain CACHE.
		if (autoAttributes) {
			if (value != null) {
				int l = value.length;
				if (l != 0) {
					// CACHE is added only when every element agrees on isRegistered() and that
					// shared value is true. For example, [registered, registered, unregistered]
					// gets no CACHE. So does any array whose first element is unregistered.
					// A null element is not registered.
					boolean isRegistered = value[0] != null && value[0].isRegistered();
					for (int i = 1; i < l; i++) {
						if (value[i] != null && value[i].isRegistered() ? !isRegistered : isRegistered) {
							isRegistered = false;
							break;
						}
					}
					if (isRegistered && !attributes.contains(NAttribute.CACHE)) {
						attributes = attributes.clone();
						attributes.add(NAttribute.CACHE);
					}
				}
			}
		}
		// NObjectArray receives the Java array's own component class, which can be a subclass, not
		// the registered type's class.
		NObjectArray v = new NObjectArray(value == null ? NObject.class : value.getClass().getComponentType(), value);
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			// PROMOTE_VALUE is ORed in here, as on the reflective path.
			NResult.check(NArrayCreateFromObjectArray(type.getHandle(), v, v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				v.release();
				NArray array = fromHandle(hArray, NArray.class);
				hArray = null;
				return array;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	/**
	 * Asks the library for the array NType on every call and wraps the returned handle. The handle
	 * is released with unref only if wrapping throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayTypeOf(rhValue));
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
	 * Caller-supplied attributes are used as given, with autoAttributes false, so GLOBAL and CACHE
	 * are never inferred. SINGLE_VALUE is still adjusted for enums, because that step does not
	 * depend on autoAttributes.
	 */
	public static NArray fromArray(Object value, EnumSet<NAttribute> attributes) {
		return fromArray(null, value, attributes, false);
	}

	/**
	 * Starts from an empty set with autoAttributes on, so GLOBAL can be added for dates and CACHE
	 * for NObject arrays whose elements are all registered.
	 */
	public static NArray fromArray(Object value) {
		return fromArray(null, value, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * cls names the array class, for example Foo[].class, and replaces value's runtime class for
	 * dispatch.
	 */
	public static <E> NArray fromArray(Class<E> cls, E value, EnumSet<NAttribute> attributes) {
		return fromArray(cls, value, attributes, false);
	}

	public static <E> NArray fromArray(Class<E> cls, E value) {
		return fromArray(cls, value, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * The primitive overloads return null for a null array and throw for null attributes, then
	 * hand the Java array straight to the typed native create. PROMOTE_VALUE is masked off the
	 * attributes here, so a caller set holding it loses that bit. The reflective, String and
	 * duration paths set it instead.
	 */
	public static NArray fromArray(byte[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromSByteArray(value, value.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray array = fromHandle(hArray, NArray.class);
			hArray = null;
			return array;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(byte[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * 16-bit variant of the same direct create.
	 */
	public static NArray fromArray(short[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromInt16Array(value, value.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray array = fromHandle(hArray, NArray.class);
			hArray = null;
			return array;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(short[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * 32-bit variant, storing the values as plain integers rather than result codes.
	 */
	public static NArray fromArray(int[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromInt32Array(value, value.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray array = fromHandle(hArray, NArray.class);
			hArray = null;
			return array;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(int[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(long[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromInt64Array(value, value.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray array = fromHandle(hArray, NArray.class);
			hArray = null;
			return array;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(long[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(float[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromSingleArray(value, value.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray array = fromHandle(hArray, NArray.class);
			hArray = null;
			return array;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(float[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(double[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromDoubleArray(value, value.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray array = fromHandle(hArray, NArray.class);
			hArray = null;
			return array;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(double[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(boolean[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromBooleanArray(value, value.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray array = fromHandle(hArray, NArray.class);
			hArray = null;
			return array;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(boolean[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * NativeSize values need a native buffer, so they are staged in a NativeSizeArray that is
	 * disposed in finally. Unlike the object paths, release is not called here and PROMOTE_VALUE
	 * is cleared.
	 */
	public static NArray fromArray(NativeSize[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NativeSizeArray v = new NativeSizeArray(value, false);
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			NResult.check(NArrayCreateFromSSizeTypeArray(v, v.length(), NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				NArray array = fromHandle(hArray, NArray.class);
				hArray = null;
				return array;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	public static NArray fromArray(NativeSize[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Pointers are staged the same way, in a PointerArray.
	 */
	public static NArray fromArray(Pointer[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		PointerArray v = new PointerArray(value);
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			NResult.check(NArrayCreateFromPointerArray(v, v.length(), NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				NArray array = fromHandle(hArray, NArray.class);
				hArray = null;
				return array;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	public static NArray fromArray(Pointer[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Stores the ints as result codes rather than 32-bit integers. It differs from
	 * fromArray(int[]) only in the native create call, and it needs its own name because the
	 * parameter types match.
	 */
	public static NArray fromResultArray(int[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromResultArray(value, value.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray array = fromHandle(hArray, NArray.class);
			hArray = null;
			return array;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromResultArray(int[] value) {
		return fromResultArray(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * With NTypes.WCHAR_API the chars are passed as wide characters. Otherwise they are encoded
	 * with the default encoding and the byte count becomes the length, which can differ from
	 * value.length when a character encodes to several bytes.
	 */
	public static NArray fromArray(char[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		if (NTypes.WCHAR_API) {
			NResult.check(NArrayCreateFromCharArrayW(value, value.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		} else {
			byte[] v = NTypes.toDefaultEncoding(value);
			NResult.check(NArrayCreateFromCharArrayA(v, v.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		}
		HNObject hArray = rhArray.getValue();
		try {
			NArray array = fromHandle(hArray, NArray.class);
			hArray = null;
			return array;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(char[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Strings are staged in a StringArray. Unlike the other typed overloads, this one sets
	 * PROMOTE_VALUE and calls release after a successful create.
	 */
	public static NArray fromArray(String[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		StringArray v = new StringArray(value);
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			NResult.check(NArrayCreateFromStringArrayN(v, v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				v.release();
				NArray array = fromHandle(hArray, NArray.class);
				hArray = null;
				return array;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	public static NArray fromArray(String[] value) {
		return fromArray(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Treats the longs as durations and stores them with the time-span native type through
	 * DurationArray. It shares the create sequence and PROMOTE_VALUE handling of the reflective
	 * path.
	 */
	public static NArray fromDurationArray(long[] value, EnumSet<NAttribute> attributes) {
		if (value == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		DurationArray v = new DurationArray(value);
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			NResult.check(NArrayCreate(NTypes.nTimeSpanNativeTypeOf().getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes)
				| NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				v.release();
				NArray array = fromHandle(hArray, NArray.class);
				hArray = null;
				return array;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	public static NArray fromDurationArray(long[] value) {
		return fromDurationArray(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Uses the explicit attributes with no CACHE inference.
	 */
	public static NArray fromArray(NType type, NObject[] value, EnumSet<NAttribute> attributes) {
		return fromArray(type, value, attributes, false);
	}

	/**
	 * Starts from empty attributes with inference on, so CACHE is added when every element is
	 * registered.
	 */
	public static NArray fromArray(NType type, NObject[] value) {
		return fromArray(type, value, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Returns null for a null array instead of throwing.
	 */
	public static Object toArray(NArray value) {
		if (value == null) {
			return null;
		}
		return value.toArray();
	}

	/**
	 * claimHandle is passed unchanged to NValue; the registered factory passes false.
	 */
	private NArray(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Reads one element as a Java object. When cls is given it picks the native type to convert
	 * to; otherwise the array's value type is used. Wrapper arrays first map the stored pointer
	 * back to its Java object. Simple types then dispatch on type code, object types go through
	 * getValueAsObject, and registered enums, structures and integer-like types are built from raw
	 * reads. Anything left is returned as a generic NValue.
	 */
	private Object getValueInternal(int index, Class<?> cls, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		Object value = null;
		// A null from the wrapper lookup, including a stored null, is not final and falls through
		// to the typed reads below. With cls set, cls.cast throws ClassCastException for a
		// mismatched object.
		if (isWrapper()) {
			value = NTypes.getObjectFromPointer(getValueAsPointer(index));
			if (cls != null) {
				value = cls.cast(value);
			}
		}
		if (value == null) {
			NType nativeType;
			if (cls != null) {
				// An unknown cls is rejected with ClassCastException instead of falling back to
				// the generic read.
				nativeType = NType.toNativeType(cls, attributes, false);
				if (nativeType == null) {
					throw new ClassCastException("No native type corresponding to the specified cls exists");
				}
			} else {
				nativeType = getValueType();
			}
			// Set when a branch handles the type, so a null element it reads is returned as null.
			boolean handled = false;
			if (NTypeMap.isSimple(nativeType)) {
				handled = true;
				// exactType decides how unsigned elements are boxed. Without a cls, and without
				// SIGN_NEUTRAL on the array itself, BYTE is read through getValueAsShort, UINT_16
				// through getValueAsInteger and UINT_32 through getValueAsLong. Otherwise the
				// element is read at its own width and cast up, which sign-extends, so a BYTE read
				// as -56 becomes the Short -56.
				boolean exactType = cls != null || getAttributes().contains(NAttribute.SIGN_NEUTRAL);
				switch (nativeType.getTypeCode()) {
					case BOOLEAN:
						value = getValueAsBoolean(index, attributes, format);
						break;
					case BYTE:
						value = exactType ? (short)getValueAsByte(index, attributes, format) : getValueAsShort(index, attributes, format);
						break;
					case SBYTE:
						value = getValueAsByte(index, attributes, format);
						break;
					case INT_16:
						value = getValueAsShort(index, attributes, format);
						break;
					case UINT_16:
						value = exactType ? (int)getValueAsShort(index, attributes, format) : getValueAsInteger(index, attributes, format);
						break;
					case INT_32:
						value = getValueAsInteger(index, attributes, format);
						break;
					case UINT_32:
						value = exactType ? (long)getValueAsInteger(index, attributes, format) : getValueAsLong(index, attributes, format);
						break;
					case INT_64:
						value = getValueAsLong(index, attributes, format);
						break;
					// UINT_64 has no wider Java type, so it is always read as a signed long.
					case UINT_64:
						value = getValueAsLong(index, attributes, format);
						break;
					case SINGLE:
						value = getValueAsFloat(index, attributes, format);
						break;
					case DOUBLE:
						value = getValueAsDouble(index, attributes, format);
						break;
					case SIZE_TYPE:
						value = getValueAsNativeSize(index, attributes, format);
						break;
					case SSIZE_TYPE:
						value = getValueAsNativeSize(index, attributes, format);
						break;
					case POINTER:
						value = getValueAsPointer(index, attributes, format);
						break;
					case RESULT:
						value = getValueAsResult(index, attributes, format);
						break;
					case ACHAR:
					case WCHAR:
						value = getValueAsCharacter(index, attributes, format);
						break;
					case STRING:
						value = getValueAsString(index, attributes, format);
						break;
					// Durations are returned as the raw 64-bit value from getValueAsLong, not
					// passed through NTypes.toDuration.
					case TIME_SPAN:
						value = getValueAsLong(index, attributes, format);
						break;
					// Dates are read as an 8-byte value through the generic getter. NTypes.toDate
					// converts the value using the same UTC rule as creation: GLOBAL present and
					// LOCAL absent.
					case DATE_TIME: {
						LongByReference rDT = new LongByReference();
						NStringWrapper dtf = new NStringWrapper(format);
						try {
							NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), dtf.getHandle(), rDT, new NativeSize(8)));
							value = NTypes.toDate(rDT.getValue(), !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL));
						} finally {
							dtf.dispose();
						}
						break;
					}
					// Unsigned rationals are requested as the type from NRational.nativeTypeOf
					// rather than nativeType, so the 8-byte NRationalData is filled under that
					// type.
					case URATIONAL: {
						NRationalData ur = new NRationalData();
						NStringWrapper urf = new NStringWrapper(format);
						try {
							NResult.check(NArrayGetValueAs(getHandle(), index, NRational.nativeTypeOf().getHandle(), NTypes.getValue(attributes), urf.getHandle(), ur, new NativeSize(8)));
							value = ur.getObject();
						} finally {
							urf.dispose();
						}
						break;
					}
					case RATIONAL: {
						NRationalData r = new NRationalData();
						NStringWrapper rf = new NStringWrapper(format);
						try {
							NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), rf.getHandle(), r, new NativeSize(8)));
							value = r.getObject();
						} finally {
							rf.dispose();
						}
						break;
					}
					// Complex numbers and GUIDs use 16-byte structures. Each read fills the
					// structure, and getObject builds the Java value from it.
					case COMPLEX: {
						NComplexData c = new NComplexData();
						NStringWrapper cf = new NStringWrapper(format);
						try {
							NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), cf.getHandle(), c, new NativeSize(16)));
							value = c.getObject();
						} finally {
							cf.dispose();
						}
						break;
					}
					case GUID: {
						NGUIDData guid = new NGUIDData();
						NStringWrapper guidf = new NStringWrapper(format);
						try {
							NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), guidf.getHandle(), guid, new NativeSize(16)));
							value = guid.getObject();
						} finally {
							guidf.dispose();
						}
						break;
					}
					// Other simple type codes leave handled false, so the object, registry and
					// generic paths below get a chance.
					default:
						handled = false;
						break;
				}
			}
			if (!handled) {
				// Object types go through getValueAsObject, which passes whether CACHE is set to
				// fromHandle.
				if (nativeType.isObject()) {
					handled = true;
					value = getValueAsObject(index, nativeType, attributes, format);
				} else if (!nativeType.isHandle()) {
					// Non-handle types are looked up in the registry by type pointer and cls. When
					// the registration names a different type handle, nativeType is replaced, so
					// the conversion below targets the registered type.
					NTypeReg typeReg = NTypeMap.get(nativeType.getHandle().getPointer(), cls);
					if (typeReg != null) {
						handled = true;
						if (!nativeType.getHandle().equals(typeReg.getTypeHandle())) {
							nativeType = fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
						}
						if (nativeType.isEnum()) {
							// Enums are read as a 4-byte int. ByteOrder maps it through NIOTypes.
							// A flags enum without SINGLE_VALUE is decoded by the registered set
							// getter, and any other enum by the single-value getter; both are
							// static methods invoked with the int.
							IntByReference rV = new IntByReference();
							NStringWrapper f = new NStringWrapper(format);
							try {
								NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rV, new NativeSize(4)));
								int v = rV.getValue();
								if (typeReg.getCls() == ByteOrder.class) {
									value = NIOTypes.getByteOrder(v);
								} else {
									try {
										if (!nativeType.isFlagsEnum() || attributes.contains(NAttribute.SINGLE_VALUE)) {
											value = ((NEnumReg) typeReg).getGetMethod().invoke(null, v);
										} else {
											value = ((NEnumReg) typeReg).getGetSetMethod().invoke(null, v);
										}
									} catch (IllegalAccessException e) {
										throw new RuntimeException(e);
									} catch (IllegalArgumentException e) {
										throw new RuntimeException(e);
									} catch (InvocationTargetException e) {
										throw new RuntimeException(e);
									}
								}
							} finally {
								f.dispose();
							}
						} else if (nativeType.isStruct()) {
							NStructureReg structureTypeReg = (NStructureReg) typeReg;
							NStructure<?> struct = null;
							try {
								// The structure buffer is created from the registered data class
								// through its no-argument constructor.
								struct = (NStructure<?>) structureTypeReg.getDataClass().newInstance();
							} catch (InstantiationException e) {
								throw new RuntimeException(e);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							}
							try {
								NStringWrapper f = new NStringWrapper(format);
								try {
									NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), struct, new NativeSize(struct.size())));
									// The nested finally blocks run disposeContent, then dispose
									// the format wrapper, then call dispose on the structure, so
									// each resource is released even when getObject or the read
									// throws.
									try {
										value = struct.getObject();
									} finally {
										struct.disposeContent();
									}
								} finally {
									f.dispose();
								}
							} finally {
								struct.dispose();
							}
						} else {
							// Integer-like registered types are read at the width of their root
							// code and passed to the registered constructor. They follow the
							// creation path's rule that unsigned roots count only when
							// sign-neutral.
							NTypeCode rootTypeCode = nativeType.getRootTypeCode();
							boolean isSignNeutral = nativeType.isSignNeutral();
							NStringWrapper f = new NStringWrapper(format);
							try {
								if (rootTypeCode == NTypeCode.SBYTE || (isSignNeutral && rootTypeCode == NTypeCode.BYTE)) {
									ByteByReference rValue = new ByteByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(1)));
									value = ((NByteTypeReg) typeReg).getConstructor().newInstance(rValue.getValue());
								} else if (rootTypeCode == NTypeCode.INT_16 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_16)) {
									ShortByReference rValue = new ShortByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(2)));
									value = ((NShortTypeReg) typeReg).getConstructor().newInstance(rValue.getValue());
								} else if (rootTypeCode == NTypeCode.INT_32 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_32)) {
									IntByReference rValue = new IntByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(4)));
									value = ((NIntTypeReg) typeReg).getConstructor().newInstance(rValue.getValue());
								} else if (rootTypeCode == NTypeCode.INT_64 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_64)) {
									LongByReference rValue = new LongByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(8)));
									value = ((NLongTypeReg) typeReg).getConstructor().newInstance(rValue.getValue());
								} else {
									throw new UnsupportedOperationException("Unexpected native type class");
								}
							} catch (InstantiationException e) {
								throw new RuntimeException(e);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							} catch (IllegalArgumentException e) {
								throw new RuntimeException(e);
							} catch (InvocationTargetException e) {
								throw new RuntimeException(e);
							} finally {
								f.dispose();
							}
						}
					}
				}
			}
			// Fallback for unhandled types: the element handle is wrapped as an NValue and
			// released with unref only if wrapping throws.
			if (!handled) {
				HNObjectByReference rhElement = new HNObjectByReference();
				NResult.check(NArrayGetValue(getHandle(), index, rhElement));
				HNObject hElement = rhElement.getValue();
				try {
					value = fromHandle(hElement, true, false, NValue.class);
					hElement = null;
				} finally {
					unref(hElement);
				}
			}
		}
		return value;
	}

	/**
	 * Converts the whole array into a Java array. It mirrors getValueInternal's dispatch but
	 * copies all elements with one native call per type. cls is the element class, and null means
	 * the array's value type is used. Types that no branch handles end up as an NValue[] built
	 * element by element.
	 */
	private Object toArrayInternal(Class<?> cls, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// Length is read once here and sizes every buffer below.
		int length = getLength();
		Object value = null;
		// Wrapper arrays always produce a result here, even at length 0, so they never reach the
		// native conversions. Elements are first mapped into an Object[]. With a cls other than
		// Object they are copied into a cls array, and a mismatched element throws
		// ClassCastException.
		if (isWrapper()) {
			Pointer[] ptrs = toPointerArray();
			Object[] objs = new Object[length];
			for (int i = 0; i < length; i++) {
				objs[i] = NTypes.getObjectFromPointer(ptrs[i]);
			}
			value = objs;
			if (cls != null && cls != Object.class) {
				Object newValue = Array.newInstance(cls, length);
				for (int i = 0; i < length; i++) {
					Array.set(newValue, i, cls.cast(Array.get(value, i)));
				}
				value = newValue;
			}
		}
		if (value == null) {
			NType nativeType;
			if (cls != null) {
				nativeType = NType.toNativeType(cls, attributes, false);
				if (nativeType == null) {
					throw new ClassCastException("No native type corresponding to the specified cls exists");
				}
			} else {
				nativeType = getValueType();
			}
			if (NTypeMap.isSimple(nativeType)) {
				// exactType chooses same-width arrays for unsigned types. For example, BYTE yields
				// byte[] when a cls is given or SIGN_NEUTRAL is set, and short[] otherwise.
				boolean exactType = cls != null || getAttributes().contains(NAttribute.SIGN_NEUTRAL);
				switch (nativeType.getTypeCode()) {
					case BOOLEAN:
						value = toBooleanArray(attributes, format);
						break;
					case BYTE:
						value = exactType ? toByteArray(attributes, format) : toShortArray(attributes, format);
						break;
					case SBYTE:
						value = toByteArray(attributes, format);
						break;
					case INT_16:
						value = toShortArray(attributes, format);
						break;
					case UINT_16:
						value = exactType ? toShortArray(attributes, format) : toIntegerArray(attributes, format);
						break;
					case INT_32:
						value = toIntegerArray(attributes, format);
						break;
					case UINT_32:
						value = exactType ? toIntegerArray(attributes, format) : toLongArray(attributes, format);
						break;
					case INT_64:
						value = toLongArray(attributes, format);
						break;
					case UINT_64:
						value = toLongArray(attributes, format);
						break;
					case SINGLE:
						value = toFloatArray(attributes, format);
						break;
					case DOUBLE:
						value = toDoubleArray(attributes, format);
						break;
					case SIZE_TYPE:
						value = toNativeSizeArray(attributes, format);
						break;
					case SSIZE_TYPE:
						value = toNativeSizeArray(attributes, format);
						break;
					case POINTER:
						value = toPointerArray(attributes, format);
						break;
					case RESULT:
						value = toResultArray(attributes, format);
						break;
					case ACHAR:
					case WCHAR:
						value = toCharacterArray(attributes, format);
						break;
					case STRING:
						value = toStringArray(attributes, format);
						break;
					case TIME_SPAN:
						value = toLongArray(attributes, format);
						break;
					// Dates are copied into a DateArray allocated for length elements, using the
					// same UTC rule as creation. The Java objects are taken out before the buffer
					// is disposed.
					case DATE_TIME: {
						DateArray dt = new DateArray(length, !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL));
						try {
							NStringWrapper dtf = new NStringWrapper(format);
							try {
								NResult.check(NArrayCopyTo(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), dtf.getHandle(), dt, new NativeSize(dt.size()), dt.length()));
								value = dt.getObjectArray();
							} finally {
								dtf.dispose();
							}
						} finally {
							dt.dispose();
						}
						break;
					}
					// As in getValueInternal, unsigned rationals are copied using the type from
					// NRational.nativeTypeOf.
					case URATIONAL: {
						NRationalArray ur = new NRationalArray(length, false);
						try {
							NStringWrapper urf = new NStringWrapper(format);
							try {
								NResult.check(NArrayCopyTo(getHandle(), NRational.nativeTypeOf().getHandle(), NTypes.getValue(attributes), urf.getHandle(), ur, new NativeSize(ur.size()), ur.length()));
								value = ur.getObjectArray();
							} finally {
								urf.dispose();
							}
						} finally {
							ur.dispose();
						}
						break;
					}
					case RATIONAL: {
						NRationalArray r = new NRationalArray(length, false);
						try {
							NStringWrapper rf = new NStringWrapper(format);
							try {
								NResult.check(NArrayCopyTo(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), rf.getHandle(), r, new NativeSize(r.size()), r.length()));
								value = r.getObjectArray();
							} finally {
								rf.dispose();
							}
						} finally {
							r.dispose();
						}
						break;
					}
					case COMPLEX: {
						NStructureArray<NComplex, NComplexData> c = new NStructureArray<NComplex, NComplexData>(NComplex.class, NComplexData.class, length);
						try {
							NStringWrapper cf = new NStringWrapper(format);
							try {
								NResult.check(NArrayCopyTo(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), cf.getHandle(), c, new NativeSize(c.size()), c.length()));
								value = c.getObjectArray();
							} finally {
								cf.dispose();
							}
						} finally {
							c.dispose();
						}
						break;
					}
					case GUID: {
						NStructureArray<UUID, NGUIDData> guid = new NStructureArray<UUID, NGUIDData>(UUID.class, NGUIDData.class, length);
						try {
							NStringWrapper guidf = new NStringWrapper(format);
							try {
								NResult.check(NArrayCopyTo(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), guidf.getHandle(), guid, new NativeSize(guid.size()), guid.length()));
								value = guid.getObjectArray();
							} finally {
								guidf.dispose();
							}
						} finally {
							guid.dispose();
						}
						break;
					}
					default:
						break;
				}
			}
			// Object types return an NObject[] from toObjectArrayInternal. Registered non-handle
			// types allocate an empty native buffer of length elements, let the library fill it,
			// and read the Java objects back before it is disposed.
			if (value == null) {
				if (nativeType.isObject()) {
					value = toObjectArrayInternal(cls, nativeType, attributes, format);
				} else if (!nativeType.isHandle()) {
					NTypeReg typeReg = NTypeMap.get(nativeType.getHandle().getPointer(), cls);
					if (typeReg != null) {
						NativeArray v = null;
						if (nativeType.isEnum()) {
							if (typeReg.getCls() == ByteOrder.class) {
								v = new ByteOrderArray(length);
							} else if (nativeType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
								v = new NEnumSetArray(cls, length, ((NEnumReg) typeReg).getGetSetMethod());
							} else {
								v = new NEnumArray(typeReg.getCls(), length, ((NEnumReg) typeReg).getGetMethod());
							}
						} else if (nativeType.isStruct()) {
							NStructureReg structureTypeReg = (NStructureReg) typeReg;
							v = new NStructureArray(structureTypeReg.getCls(), structureTypeReg.getDataClass(), length, true, structureTypeReg.getDisposeMethod());
						} else {
							NTypeCode rootTypeCode = nativeType.getRootTypeCode();
							boolean isSignNeutral = nativeType.isSignNeutral();
							if (rootTypeCode == NTypeCode.SBYTE || (isSignNeutral && rootTypeCode == NTypeCode.BYTE)) {
								v = new NByteTypeArray(typeReg.getCls(), length, ((NByteTypeReg) typeReg).getConstructor());
							} else if (rootTypeCode == NTypeCode.INT_16 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_16)) {
								v = new NShortTypeArray(typeReg.getCls(), length, ((NShortTypeReg) typeReg).getConstructor());
							} else if (rootTypeCode == NTypeCode.INT_32 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_32)) {
								v = new NIntTypeArray(typeReg.getCls(), length, ((NIntTypeReg) typeReg).getConstructor());
							} else if (rootTypeCode == NTypeCode.INT_64 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_64)) {
								v = new NLongTypeArray(typeReg.getCls(), length, ((NLongTypeReg) typeReg).getConstructor());
							} else {
								throw new UnsupportedOperationException("Unexpected native type class");
							}
						}
						try {
							NStringWrapper f = new NStringWrapper(format);
							try {
								NResult.check(NArrayCopyTo(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), v, new NativeSize(v.size()), v.length()));
								value = v.getObjectArray();
							} finally {
								f.dispose();
							}
						} finally {
							v.dispose();
						}
					}
				}
			}
			// Fallback that fetches each element handle with its own native call and wraps it as
			// an NValue, so it costs length native round trips.
			if (value == null) {
				NValue[] array = new NValue[length];
				for (int i = 0; i < length; i++) {
					HNObjectByReference rhElement = new HNObjectByReference();
					NResult.check(NArrayGetValue(getHandle(), i, rhElement));
					HNObject hElement = rhElement.getValue();
					try {
						array[i] = fromHandle(hElement, true, false, NValue.class);
						hElement = null;
					} finally {
						unref(hElement);
					}
				}
				value = array;
			}
		}
		return value;
	}

	/**
	 * Copies every element as an NObject of nativeType into a freshly sized NObjectArray. When cls
	 * is null it is taken from the registry entry for nativeType, which must exist. Whether CACHE
	 * is set is passed on to the buffer.
	 */
	private NObject[] toObjectArrayInternal(Class<?> cls, NType nativeType, EnumSet<NAttribute> attributes, String format) {
		if (nativeType == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		if (cls == null) {
			cls = NTypeMap.get(nativeType.getHandle().getPointer(), null).getCls();
		}
		NObjectArray value = new NObjectArray(cls, getLength(), true, attributes.contains(NAttribute.CACHE));
		try {
			NStringWrapper f = new NStringWrapper(format);
			try {
				NResult.check(NArrayCopyToObjectArray(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length()));
				return (NObject[]) value.getObjectArray();
			} finally {
				f.dispose();
			}
		} finally {
			value.dispose();
		}
	}

	/**
	 * Array classes and null go to toArrayInternal with the component type, for example
	 * int[].class becomes int.class. Any other class is handled by NValue.
	 */
	@Override
	protected Object toClassInternal(Class<?> cls, EnumSet<NAttribute> attributes, String format) {
		if (cls != null && !cls.isArray()) {
			return super.toClassInternal(cls, attributes, format);
		} else {
			return toArrayInternal(cls == null ? cls : cls.getComponentType(), attributes, format);
		}
	}

	/**
	 * Queries the library on every call, and the result is not cached. The iterator reads it once
	 * at construction.
	 */
	public int getLength() {
		IntByReference rValue = new IntByReference();
		NResult.check(NArrayGetLength(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Uses the array's own attributes and no format, so the value type picks the element type of
	 * the result.
	 */
	public Object toArray() {
		return toArrayInternal(null, getAttributes(), null);
	}

	/**
	 * Requires an element class, and unlike toArray() uses the given attributes.
	 */
	public Object toArray(Class<?> cls, EnumSet<NAttribute> attributes, String format) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		return toArrayInternal(cls, attributes, format);
	}

	public Object toArray(Class<?> cls, EnumSet<NAttribute> attributes) {
		return toArray(cls, attributes, null);
	}

	public Object toArray(Class<?> cls) {
		return toArray(cls, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Typed copy-outs allocate a Java array of getLength() elements and let the library convert
	 * every element into it under attributes and format. The format wrapper is disposed in
	 * finally, and conversion failures surface through NResult.check.
	 */
	public byte[] toByteArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		byte[] value = new byte[getLength()];
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayCopyToSByteArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		} finally {
			f.dispose();
		}
	}

	/**
	 * The default overloads pass no format, and the no-argument form also passes an empty
	 * attribute set.
	 */
	public byte[] toByteArray(EnumSet<NAttribute> attributes) {
		return toByteArray(attributes, null);
	}

	public byte[] toByteArray() {
		return toByteArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * 16-bit variant of the same copy-out.
	 */
	public short[] toShortArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		short[] value = new short[getLength()];
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayCopyToInt16Array(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		} finally {
			f.dispose();
		}
	}

	public short[] toShortArray(EnumSet<NAttribute> attributes) {
		return toShortArray(attributes, null);
	}

	public short[] toShortArray() {
		return toShortArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * 32-bit variant; result codes have their own copy-out in toResultArray.
	 */
	public int[] toIntegerArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		int[] value = new int[getLength()];
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayCopyToInt32Array(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		} finally {
			f.dispose();
		}
	}

	public int[] toIntegerArray(EnumSet<NAttribute> attributes) {
		return toIntegerArray(attributes, null);
	}

	public int[] toIntegerArray() {
		return toIntegerArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public long[] toLongArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		long[] value = new long[getLength()];
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayCopyToInt64Array(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		} finally {
			f.dispose();
		}
	}

	public long[] toLongArray(EnumSet<NAttribute> attributes) {
		return toLongArray(attributes, null);
	}

	public long[] toLongArray() {
		return toLongArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public float[] toFloatArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		float[] value = new float[getLength()];
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayCopyToSingleArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		} finally {
			f.dispose();
		}
	}

	public float[] toFloatArray(EnumSet<NAttribute> attributes) {
		return toFloatArray(attributes, null);
	}

	public float[] toFloatArray() {
		return toFloatArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public double[] toDoubleArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		double[] value = new double[getLength()];
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayCopyToDoubleArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		} finally {
			f.dispose();
		}
	}

	public double[] toDoubleArray(EnumSet<NAttribute> attributes) {
		return toDoubleArray(attributes, null);
	}

	public double[] toDoubleArray() {
		return toDoubleArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public boolean[] toBooleanArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		boolean[] value = new boolean[getLength()];
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayCopyToBooleanArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		} finally {
			f.dispose();
		}
	}

	public boolean[] toBooleanArray(EnumSet<NAttribute> attributes) {
		return toBooleanArray(attributes, null);
	}

	public boolean[] toBooleanArray() {
		return toBooleanArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * NativeSize results go through a native staging buffer, and the Java objects are taken from
	 * it before it is disposed.
	 */
	public NativeSize[] toNativeSizeArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NativeSizeArray value = new NativeSizeArray(getLength(), false);
		try {
			NStringWrapper f = new NStringWrapper(format);
			try {
				NResult.check(NArrayCopyToSSizeTypeArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length()));
				return value.getObjectArray();
			} finally {
				f.dispose();
			}
		} finally {
			value.dispose();
		}
	}

	public NativeSize[] toNativeSizeArray(EnumSet<NAttribute> attributes) {
		return toNativeSizeArray(attributes, null);
	}

	public NativeSize[] toNativeSizeArray() {
		return toNativeSizeArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Pointer results use the same staging pattern with a PointerArray.
	 */
	public Pointer[] toPointerArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		PointerArray value = new PointerArray(getLength());
		try {
			NStringWrapper f = new NStringWrapper(format);
			try {
				NResult.check(NArrayCopyToPointerArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length()));
				return value.getObjectArray();
			} finally {
				f.dispose();
			}
		} finally {
			value.dispose();
		}
	}

	public Pointer[] toPointerArray(EnumSet<NAttribute> attributes) {
		return toPointerArray(attributes, null);
	}

	public Pointer[] toPointerArray() {
		return toPointerArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Copies elements as result codes into int values.
	 */
	public int[] toResultArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		int[] value = new int[getLength()];
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayCopyToResultArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		} finally {
			f.dispose();
		}
	}

	public int[] toResultArray(EnumSet<NAttribute> attributes) {
		return toResultArray(attributes, null);
	}

	public int[] toResultArray() {
		return toResultArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Without WCHAR_API the library fills getLength() bytes, which are then decoded with the
	 * default encoding, so the number of chars returned can differ from the element count.
	 */
	public char[] toCharacterArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NStringWrapper f = new NStringWrapper(format);
		try {
			if (NTypes.WCHAR_API) {
				char[] value = new char[getLength()];
				NResult.check(NArrayCopyToCharArrayW(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
				return value;
			} else {
				byte[] value = new byte[getLength()];
				NResult.check(NArrayCopyToCharArrayA(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
				return NTypes.fromDefaultEncoding(value);
			}
		} finally {
			f.dispose();
		}
	}

	public char[] toCharacterArray(EnumSet<NAttribute> attributes) {
		return toCharacterArray(attributes, null);
	}

	public char[] toCharacterArray() {
		return toCharacterArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Strings are staged in a StringArray and converted before it is disposed.
	 */
	public String[] toStringArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		StringArray value = new StringArray(getLength());
		try {
			NStringWrapper f = new NStringWrapper(format);
			try {
				NResult.check(NArrayCopyToStringArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length()));
				return value.getObjectArray();
			} finally {
				f.dispose();
			}
		} finally {
			value.dispose();
		}
	}

	public String[] toStringArray(EnumSet<NAttribute> attributes) {
		return toStringArray(attributes, null);
	}

	public String[] toStringArray() {
		return toStringArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Delegates with cls null, so the class comes from the registry entry for type.
	 */
	public NObject[] toObjectArray(NType type, EnumSet<NAttribute> attributes, String format) {
		return toObjectArrayInternal(null, type, attributes, format);
	}

	public NObject[] toObjectArray(NType type, EnumSet<NAttribute> attributes) {
		return toObjectArray(type, attributes, null);
	}

	public NObject[] toObjectArray(NType type) {
		return toObjectArray(type, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Copies through a DurationArray using the time-span type and returns the values from
	 * getLongArray.
	 */
	public long[] toDurationArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		DurationArray value = new DurationArray(getLength());
		try {
			NStringWrapper f = new NStringWrapper(format);
			try {
				NResult.check(NArrayCopyTo(getHandle(), NTypes.nTimeSpanNativeTypeOf().getHandle(), NTypes.getValue(attributes), f.getHandle(), value, new NativeSize(value.size()), value
					.length()));
				return value.getLongArray();
			} finally {
				f.dispose();
			}
		} finally {
			value.dispose();
		}
	}

	public long[] toDurationArray(EnumSet<NAttribute> attributes) {
		return toDurationArray(attributes, null);
	}

	public long[] toDurationArray() {
		return toDurationArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Uses the array's own attributes, so on a SIGN_NEUTRAL array unsigned values are boxed at
	 * their own width.
	 */
	public Object getValue(int index) {
		return getValueInternal(index, null, getAttributes(), null);
	}

	/**
	 * cls is required, and the result of getValueInternal is cast to it before being returned.
	 */
	public <E> E getValueAs(int index, Class<E> cls, EnumSet<NAttribute> attributes, String format) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		return cls.cast(getValueInternal(index, cls, attributes, format));
	}

	public <E> E getValueAs(int index, Class<E> cls, EnumSet<NAttribute> attributes) {
		return getValueAs(index, cls, attributes, null);
	}

	public <E> E getValueAs(int index, Class<E> cls) {
		return getValueAs(index, cls, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Single-element getters convert one element to the requested primitive through the library
	 * and release the format wrapper in finally. Errors from the native call surface through
	 * NResult.check.
	 */
	public byte getValueAsByte(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		ByteByReference rValue = new ByteByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsSByte(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Overloads without a format pass null, and the shortest form also passes an empty attribute
	 * set.
	 */
	public byte getValueAsByte(int index, EnumSet<NAttribute> attributes) {
		return getValueAsByte(index, attributes, null);
	}

	public byte getValueAsByte(int index) {
		return getValueAsByte(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public short getValueAsShort(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		ShortByReference rValue = new ShortByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsInt16(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	public short getValueAsShort(int index, EnumSet<NAttribute> attributes) {
		return getValueAsShort(index, attributes, null);
	}

	public short getValueAsShort(int index) {
		return getValueAsShort(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public int getValueAsInteger(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		IntByReference rValue = new IntByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsInt32(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	public int getValueAsInteger(int index, EnumSet<NAttribute> attributes) {
		return getValueAsInteger(index, attributes, null);
	}

	public int getValueAsInteger(int index) {
		return getValueAsInteger(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public long getValueAsLong(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		LongByReference rValue = new LongByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsInt64(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	public long getValueAsLong(int index, EnumSet<NAttribute> attributes) {
		return getValueAsLong(index, attributes, null);
	}

	public long getValueAsLong(int index) {
		return getValueAsLong(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public float getValueAsFloat(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		FloatByReference rValue = new FloatByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsSingle(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	public float getValueAsFloat(int index, EnumSet<NAttribute> attributes) {
		return getValueAsFloat(index, attributes, null);
	}

	public float getValueAsFloat(int index) {
		return getValueAsFloat(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public double getValueAsDouble(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		DoubleByReference rValue = new DoubleByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsDouble(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	public double getValueAsDouble(int index, EnumSet<NAttribute> attributes) {
		return getValueAsDouble(index, attributes, null);
	}

	public double getValueAsDouble(int index) {
		return getValueAsDouble(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public boolean getValueAsBoolean(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		BooleanByReference rValue = new BooleanByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsBoolean(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	public boolean getValueAsBoolean(int index, EnumSet<NAttribute> attributes) {
		return getValueAsBoolean(index, attributes, null);
	}

	public boolean getValueAsBoolean(int index) {
		return getValueAsBoolean(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Returns the element converted to a signed size type as a NativeSize.
	 */
	public NativeSize getValueAsNativeSize(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NativeSizeByReference rValue = new NativeSizeByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsSSizeType(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	public NativeSize getValueAsNativeSize(int index, EnumSet<NAttribute> attributes) {
		return getValueAsNativeSize(index, attributes, null);
	}

	public NativeSize getValueAsNativeSize(int index) {
		return getValueAsNativeSize(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public Pointer getValueAsPointer(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		PointerByReference rValue = new PointerByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsPointer(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	public Pointer getValueAsPointer(int index, EnumSet<NAttribute> attributes) {
		return getValueAsPointer(index, attributes, null);
	}

	public Pointer getValueAsPointer(int index) {
		return getValueAsPointer(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public int getValueAsResult(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		IntByReference rValue = new IntByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsResult(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	public int getValueAsResult(int index, EnumSet<NAttribute> attributes) {
		return getValueAsResult(index, attributes, null);
	}

	public int getValueAsResult(int index) {
		return getValueAsResult(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * In ANSI mode one byte is read and decoded on its own with the default encoding, and the
	 * first decoded char is returned.
	 */
	public char getValueAsCharacter(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		if (NTypes.WCHAR_API) {
			CharByReference rValue = new CharByReference();
			NStringWrapper f = new NStringWrapper(format);
			try {
				NResult.check(NArrayGetValueAsCharW(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
				return rValue.getValue();
			} finally {
				f.dispose();
			}
		} else {
			ByteByReference rValue = new ByteByReference();
			NStringWrapper f = new NStringWrapper(format);
			try {
				NResult.check(NArrayGetValueAsCharA(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
				return NTypes.fromDefaultEncoding(new byte[] { rValue.getValue() })[0];
			} finally {
				f.dispose();
			}
		}
	}

	public char getValueAsCharacter(int index, EnumSet<NAttribute> attributes) {
		return getValueAsCharacter(index, attributes, null);
	}

	public char getValueAsCharacter(int index) {
		return getValueAsCharacter(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * The returned native string handle is converted to a Java String and then freed in finally,
	 * even if conversion throws.
	 */
	public String getValueAsString(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNStringByReference rhValue = new HNStringByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsString(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rhValue));
			HNString hValue = rhValue.getValue();
			try {
				return NTypes.toString(hValue);
			} finally {
				NTypes.free(hValue);
			}
		} finally {
			f.dispose();
		}
	}

	public String getValueAsString(int index, EnumSet<NAttribute> attributes) {
		return getValueAsString(index, attributes, null);
	}

	/**
	 * Wraps the returned handle, passing whether CACHE is set to fromHandle. The handle is
	 * released with unref only if wrapping throws.
	 */
	public NObject getValueAsObject(int index, NType type, EnumSet<NAttribute> attributes, String format) {
		if (type == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAsObject(getHandle(), index, type.getHandle(), NTypes.getValue(attributes), f.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NObject value = fromHandle(hValue, true, attributes.contains(NAttribute.CACHE), NObject.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			f.dispose();
		}
	}

	public NObject getValueAsObject(int index, NType type, EnumSet<NAttribute> attributes) {
		return getValueAsObject(index, type, attributes, null);
	}

	public NObject getValueAsObject(int index, NType type) {
		return getValueAsObject(index, type, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Reads an 8-byte time-span value through the generic getter and converts it with
	 * NTypes.toDuration, unlike getValue, which returns the raw long for TIME_SPAN.
	 */
	public long getValueAsDuration(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		LongByReference rValue = new LongByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NArrayGetValueAs(getHandle(), index, NTypes.nTimeSpanNativeTypeOf().getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(8)));
			return NTypes.toDuration(rValue.getValue());
		} finally {
			f.dispose();
		}
	}

	public long getValueAsDuration(int index, EnumSet<NAttribute> attributes) {
		return getValueAsDuration(index, attributes, null);
	}

	public long getValueAsDuration(int index) {
		return getValueAsDuration(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Iterator that snapshots the length when it is created and fetches each element lazily
	 * through getValue, so every step makes its own native calls.
	 */
	private class ArrayIterator implements Iterator<Object> {

		/**
		 * Fixed at construction; hasNext compares against this snapshot, not the current native
		 * length.
		 */
		private int length;
		private int position = 0;

		public ArrayIterator() {
			length = getLength();
		}

		@Override
		public boolean hasNext() {
			return position != length;
		}

		/**
		 * Throws NoSuchElementException once position reaches the snapshot length. position
		 * advances only after getValue returns, so a failed read leaves the iterator on the same
		 * index.
		 */
		@Override
		public Object next() {
			if (position == length) {
				throw new NoSuchElementException();
			}
			Object value = getValue(position);
			position++;
			return value;
		}

		/**
		 * Removal is not supported.
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Each call returns a new iterator with its own position and length snapshot.
	 */
	@Override
	public Iterator<Object> iterator() {
		return new ArrayIterator();
	}
}

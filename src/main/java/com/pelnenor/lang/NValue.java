package com.pelnenor.lang;

import com.pelnenor.io.NIOTypes;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.CharByReference;
import com.pelnenor.jna.ptr.HNCallbackByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.jna.NComplexData;
import com.pelnenor.lang.jna.NRationalData;
import com.pelnenor.util.NPropertyBag;
import com.pelnenor.util.jna.NGUIDData;
import com.pelnenor.util.jna.NKeyValuePairData;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.Map;
import java.util.UUID;

/**
 * This class is used as placeholder for any of supported primitive or more complex simple (object
 * that does not receive memory ownership) types.
 *
 */
public class NValue extends NObject {

	static {
		// Binds this class's native methods to the core library. It must run before any static
		// native method here is called, so it sits first in the static initializer.
		Native.register(NValue.class, NCore.NATIVE_LIBRARY);
		// Registers NValue with the type map: how to ask the native side for its type, and how to
		// wrap a raw handle. The handle is wrapped with claimHandle false, so the wrapper does not
		// take ownership of it.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NValueTypeOf(rhValue);
			}
		}, NValue.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NValue(handle, false);
			}
		}, NArray.class, NAttribute.class, NPropertyBag.class);

		// Registers both Map.Entry mappings, one per native pair type, each with its own data
		// class for marshalling.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NKeyValuePairTypeOf(rhValue);
			}
		}, (Class<Map.Entry<Object, Object>>) (Class<?>) Map.Entry.class, NKeyValuePairData.class);

		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NNameValuePairTypeOf(rhValue);
			}
		}, (Class<Map.Entry<String, Object>>) (Class<?>) Map.Entry.class, NNameValuePairData.class);
	}

	private static native int NKeyValuePairTypeOf(HNObjectByReference rhValue);

	private static native int NNameValuePairTypeOf(HNObjectByReference rhValue);

	private static native int NValueTypeOf(HNObjectByReference rhValue);

	/**
	 * These overloads share one native entry point and differ only in the by-reference buffer. The
	 * size argument must match the number of bytes behind pValue.
	 */
	private static native int NValueCreate(HNObject hType, ByteByReference pValue, NativeSize size, Pointer pfnFree, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreate(HNObject hType, ShortByReference pValue, NativeSize size, Pointer pfnFree, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreate(HNObject hType, IntByReference pValue, NativeSize size, Pointer pfnFree, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreate(HNObject hType, LongByReference pValue, NativeSize size, Pointer pfnFree, int attributes, HNObjectByReference rhValue);

	private static native <E> int NValueCreate(HNObject hType, NStructure<E> pValue, NativeSize size, Pointer pfnFree, int attributes, HNObjectByReference rhValue);

	/**
	 * Builds a value around an arbitrary pointer. The three callbacks let the native side free,
	 * hash and compare the wrapped Java object.
	 */
	private static native int NValueCreateCustomN(Pointer pValue, HNCallback pfnFree, HNCallback pfnGetHashCode, HNCallback pfnEquals, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromSByte(byte value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromInt16(short value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromInt32(int value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromInt64(long value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromSingle(float value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromDouble(double value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromBoolean(boolean value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromSSizeType(NativeSize value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromPointer(Pointer value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromResult(int value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromChar(char value, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromStringN(HNString pValue, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromObject(HNObject hType, HNObject hValue, int attributes, HNObjectByReference rhValue);

	private static native int NValueCreateFromCallback(HNObject hCallbackType, HNCallback pValue, int attributes, HNObjectByReference rhValue);

	private static native int NValueChangeType(HNObject srcValue, HNObject type, int attributes, HNString properties, HNObjectByReference rhValue);

	private static native int NValueGetValueType(HNObject rObj, HNObjectByReference rhValue);

	private static native int NValueGetAttributes(HNObject rObj, IntByReference rAttributes);

	private static native int NValueGetFree(HNObject rObj, HNCallbackByReference rPfnFree);

	private static native int NValueGetPtr(HNObject rObj, PointerByReference rPtr);

	private static native int NValueGetSize(HNObject rObj, NativeSizeByReference rSize);

	private static native int NValueGetTypeCode(HNObject rObj, IntByReference rTypeCode);

	/**
	 * Reading counterpart of NValueCreate. The caller supplies a buffer and its byte size, and the
	 * native side fills it.
	 */
	private static native int NValueToValue(HNObject rObj, HNObject type, int attributes, HNString properties, ByteByReference pValue, NativeSize size);

	private static native int NValueToValue(HNObject rObj, HNObject type, int attributes, HNString properties, ShortByReference pValue, NativeSize size);

	private static native int NValueToValue(HNObject rObj, HNObject type, int attributes, HNString properties, IntByReference pValue, NativeSize size);

	private static native int NValueToValue(HNObject rObj, HNObject type, int attributes, HNString properties, LongByReference pValue, NativeSize size);

	private static native <E> int NValueToValue(HNObject rObj, HNObject type, int attributes, HNString properties, NStructure<E> pValue, NativeSize size);

	private static native int NValueToSByte(HNObject rObj, int attributes, HNString properties, ByteByReference rValue);

	private static native int NValueToInt16(HNObject rObj, int attributes, HNString properties, ShortByReference rValue);

	private static native int NValueToInt32(HNObject rObj, int attributes, HNString properties, IntByReference rValue);

	private static native int NValueToInt64(HNObject rObj, int attributes, HNString properties, LongByReference rValue);

	private static native int NValueToSingle(HNObject rObj, int attributes, HNString properties, FloatByReference rValue);

	private static native int NValueToDouble(HNObject rObj, int attributes, HNString properties, DoubleByReference rValue);

	private static native int NValueToBoolean(HNObject rObj, int attributes, HNString properties, BooleanByReference rValue);

	private static native int NValueToSSizeType(HNObject rObj, int attributes, HNString properties, NativeSizeByReference rValue);

	private static native int NValueToPointer(HNObject rObj, int attributes, HNString properties, PointerByReference rValue);

	private static native int NValueToResult(HNObject rObj, int attributes, HNString properties, IntByReference rValue);

	private static native int NValueToCharA(HNObject rObj, int attributes, HNString properties, ByteByReference rValue);

	private static native int NValueToCharW(HNObject rObj, int attributes, HNString properties, CharByReference rValue);

	private static native int NValueToString(HNObject rObj, int attributes, HNString properties, HNStringByReference rhValue);

	private static native int NValueToObject(HNObject rObj, HNObject type, int attributes, HNString properties, HNObjectByReference rhValue);

	/**
	 * Each create overload validates attributes, asks the native side for a new handle and returns
	 * it unwrapped. The public constructor that calls it then claims that handle.
	 */
	private static HNObject create(byte value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromSByte(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(short value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromInt16(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(int value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromInt32(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(long value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromInt64(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(float value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromSingle(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(double value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromDouble(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(boolean value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromBoolean(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(NativeSize value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromSSizeType(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(Pointer value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromPointer(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(char value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromChar(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	/**
	 * Wraps a listener as a native callback value. The temporary callback handle is released
	 * whatever happens, and the new value handle is released only if wrapping it fails.
	 */
	private static NValue fromListener(NCallbackTypeReg typeReg, EventListener value, EnumSet<NAttribute> attributes, NObject target) {
		HNCallback c = NTypes.createCallback(typeReg.getCallback(), target, value);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			// PROMOTE_VALUE is always masked out for callback values, whatever the caller passed.
			NResult.check(NValueCreateFromCallback(typeReg.getTypeHandle(), c, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				// fromHandle takes over the handle here. Clearing hValue afterwards makes the
				// finally block unref it only when fromHandle threw. On success the reference now
				// belongs to the wrapper.
				NValue v = fromHandle(hValue, NValue.class);
				hValue = null;
				return v;
			} finally {
				unref(hValue);
			}
		} finally {
			// Runs after NValueCreateFromCallback has returned, on success and on failure alike,
			// so the Java-side callback handle never outlives this call.
			NTypes.free(c);
		}
	}

	/**
	 * Central dispatcher from a Java object to an NValue. Arrays, EnumSets of native enums, simple
	 * types, native objects, registered enums, structs and integral wrappers, and callbacks are
	 * tried in that order. Anything else becomes a custom pointer value that wraps the Java
	 * object. A null value yields null rather than an exception, but null attributes always throw.
	 */
	private static NValue fromObject(Class<?> cls, Object value, EnumSet<NAttribute> attributes, boolean autoAttributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		if (value == null) {
			return null;
		}
		// With no explicit class, the runtime class of the value decides the conversion.
		if (cls == null) {
			cls = value.getClass();
		}

		// Arrays are delegated completely. The autoAttributes flag is passed along unchanged.
		if (cls.isArray()) {
			return NArray.fromArray(cls, value, attributes, autoAttributes);
		}

		boolean isEnumSet = false;
		if (EnumSet.class.isAssignableFrom(cls)) {
			EnumSet<?> es = (EnumSet<?>) value;
			// An EnumSet does not expose its element class. The first element is used for that.
			// For an empty set its complement is used instead, which is non-empty unless the enum
			// has no constants. For example, for an empty set of some NEnum type, complementOf
			// holds every constant, and the first one's class is taken.
			Class<?> c = (es.isEmpty() ? EnumSet.complementOf(es) : es).iterator().next().getClass();
			// Only sets of NEnum types are redirected. For those, cls becomes the element class
			// and the set is later packed into a single int.
			if (NEnum.class.isAssignableFrom(c)) {
				cls = c;
				isEnumSet = true;
			}
		}

		// Simple types map to dedicated native constructors or fixed-size buffers. Any simple
		// class not matched below falls through to the generic paths after this block.
		if (NTypeMap.isSimple(cls)) {
			if (cls == Byte.class) {
				return new NValue((byte) value, attributes);
			} else if (cls == Short.class) {
				return new NValue((short) value, attributes);
			} else if (cls == Integer.class) {
				return new NValue((int) value, attributes);
			} else if (cls == Long.class) {
				return new NValue((long) value, attributes);
			} else if (cls == Float.class) {
				return new NValue((float) value, attributes);
			} else if (cls == Double.class) {
				return new NValue((double) value, attributes);
			} else if (cls == Boolean.class) {
				return new NValue((boolean) value, attributes);
			} else if (cls == NativeSize.class) {
				return new NValue((NativeSize) value, attributes);
			} else if (cls == Pointer.class) {
				return new NValue((Pointer) value, attributes);
			} else if (cls == Character.class) {
				return new NValue((char) value, attributes);
			} else if (cls == String.class) {
				// Strings go through fromString, which marshals the text as a native string
				// handle.
				return fromString((String) value, attributes);
			} else if (cls == Date.class) {
				Date date = (Date) value;
				boolean isUTC;
				// In auto mode a Date is always treated as UTC, and GLOBAL is added so the native
				// value records that. The set is cloned before it is changed, so the caller's
				// EnumSet is left untouched.
				if (autoAttributes) {
					if (!attributes.contains(NAttribute.GLOBAL)) {
						attributes = attributes.clone();
						attributes.add(NAttribute.GLOBAL);
					}
					isUTC = true;
				} else {
					// In explicit mode UTC is used only when GLOBAL is present and LOCAL is
					// absent. LOCAL wins if both are given, and neither means local time.
					isUTC = !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL);
				}
				long d = NTypes.toNativeDate(date, isUTC);
				HNObjectByReference rhValue = new HNObjectByReference();
				LongByReference rValue = new LongByReference(d);
				// A native date-time occupies 8 bytes, matching the long produced by toNativeDate.
				NResult.check(NValueCreate(NTypes.nDateTimeNativeTypeOf().getHandle(), rValue, new NativeSize(8), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
				HNObject hValue = rhValue.getValue();
				try {
					NValue v = fromHandle(hValue, NValue.class);
					hValue = null;
					return v;
				} finally {
					unref(hValue);
				}
			} else if (cls == NRational.class) {
				NRational rational = (NRational) value;
				HNObjectByReference rhValue = new HNObjectByReference();
				NRationalData r = new NRationalData();
				try {
					r.setObject(rational);
					// The rational payload is passed as an 8-byte structure. The temporary
					// NRationalData is disposed in the outer finally, after the native call has
					// returned.
					NResult.check(NValueCreate(NRational.nativeTypeOf().getHandle(), r, new NativeSize(8), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
					HNObject hValue = rhValue.getValue();
					try {
						NValue v = fromHandle(hValue, NValue.class);
						hValue = null;
						return v;
					} finally {
						unref(hValue);
					}
				} finally {
					r.dispose();
				}
			} else if (cls == NComplex.class) {
				NComplex complex = (NComplex) value;
				HNObjectByReference rhValue = new HNObjectByReference();
				NComplexData c = new NComplexData();
				try {
					c.setObject(complex);
					// Complex payloads are 16 bytes, so the size here differs from the rational
					// case.
					NResult.check(NValueCreate(NComplex.nativeTypeOf().getHandle(), c, new NativeSize(16), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
					HNObject hValue = rhValue.getValue();
					try {
						NValue v = fromHandle(hValue, NValue.class);
						hValue = null;
						return v;
					} finally {
						unref(hValue);
					}
				} finally {
					c.dispose();
				}
			} else if (cls == UUID.class) {
				UUID uuid = (UUID) value;
				HNObjectByReference rhValue = new HNObjectByReference();
				NGUIDData u = new NGUIDData();
				try {
					u.setObject(uuid);
					// A GUID is 16 bytes, the same size as a UUID's two longs.
					NResult.check(NValueCreate(NTypes.nGuidNativeTypeOf().getHandle(), u, new NativeSize(16), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
					HNObject hValue = rhValue.getValue();
					try {
						NValue v = fromHandle(hValue, NValue.class);
						hValue = null;
						return v;
					} finally {
						unref(hValue);
					}
				} finally {
					u.dispose();
				}
			}
		}

		// Native objects that are already values or arrays are returned as a fresh wrapper around
		// the same handle, with no new native value created. Other native objects are boxed by
		// their own native type.
		if (NObject.class.isAssignableFrom(cls)) {
			NObject obj = (NObject) value;
			NType nativeType = obj.getNativeType();
			if (nativeType.getTypeCode() == NTypeCode.VALUE || nativeType.getTypeCode() == NTypeCode.ARRAY) {
				// claimHandle is false here, so the returned wrapper does not own the caller's
				// handle.
				return fromHandle(obj.getHandle(), false, false, NValue.class);
			}

			return fromObject(nativeType, obj, attributes, autoAttributes);
		}

		NTypeReg typeReg = NTypeMap.get(cls);
		// The NType for a registered class is looked up only when a registration exists. The
		// checks below test typeReg before they use nativeType, so a null nativeType is never
		// dereferenced.
		NType nativeType = typeReg == null ? null : fromHandle(typeReg.getTypeHandle(), false, true, NType.class);

		// This branch covers registered value types that are neither handles nor primitives:
		// enums, structs and integral wrapper types.
		if (typeReg != null && !nativeType.isHandle() && !nativeType.isPrimitive()) {
			HNObjectByReference rhValue = new HNObjectByReference();
			if (nativeType.isEnum()) {
				// Chooses the int for the enum. ByteOrder is translated through NIOTypes, an
				// EnumSet is packed into one flag word, and a single NEnum gives its own value.
				// For example, a set of two flags with values 1 and 4 would give 5, assuming
				// NTypes.getValue ORs them.
				int e = cls == ByteOrder.class ? NIOTypes.getValue((ByteOrder) value) : (isEnumSet ? NTypes.getValue((EnumSet) value) : ((NEnum) value).getValue());
				// A packed EnumSet stands for a set of flags, so SINGLE_VALUE is removed. A single
				// constant of a flags enum is marked SINGLE_VALUE so it is not read back as a set.
				// Both changes work on a clone.
				if (isEnumSet) {
					if (attributes.contains(NAttribute.SINGLE_VALUE)) {
						attributes = attributes.clone();
						attributes.remove(NAttribute.SINGLE_VALUE);
					}
				} else {
					if (nativeType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
						attributes = attributes.clone();
						attributes.add(NAttribute.SINGLE_VALUE);
					}
				}
				IntByReference rValue = new IntByReference(e);
				// Enum payloads are always 4-byte ints, and PROMOTE_VALUE is masked out.
				NResult.check(NValueCreate(nativeType.getHandle(), rValue, new NativeSize(4), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
			} else if (nativeType.isStruct()) {
				// A struct registration supplies the data class that marshals this Java type into
				// native memory.
				NStructureReg structureTypeReg = (NStructureReg) typeReg;
				NStructure<?> struct = null;
				try {
					struct = (NStructure<?>) structureTypeReg.getDataClass().newInstance();
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				try {
					@SuppressWarnings("unchecked")
					NStructure<Object> sval = (NStructure<Object>) struct;
					// setObject fills the native structure from the Java value. disposeContent is
					// called right after the create call and dispose is called last, so any nested
					// content is released before the structure itself.
					sval.setObject(value);
					try {
						// The size passed is the marshalled size of the structure, not a fixed
						// constant. Unlike the other branches, this call passes the attributes
						// without masking PROMOTE_VALUE.
						NResult.check(NValueCreate(nativeType.getHandle(), struct, new NativeSize(struct.size()), null, NTypes.getValue(attributes), rhValue));
					} finally {
						struct.disposeContent();
					}
				} finally {
					struct.dispose();
				}
			} else {
				// Integral wrapper types are dispatched on their root type code. A sign-neutral
				// unsigned type uses the same buffer width as its signed counterpart: 1, 2, 4 or 8
				// bytes.
				NTypeCode rootTypeCode = nativeType.getRootTypeCode();
				boolean isSignNeutral = nativeType.isSignNeutral();
				if (rootTypeCode == NTypeCode.SBYTE || (isSignNeutral && rootTypeCode == NTypeCode.BYTE)) {
					ByteByReference rValue = new ByteByReference(((NByteType) value).getValue());
					NResult.check(NValueCreate(nativeType.getHandle(), rValue, new NativeSize(1), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
				} else if (rootTypeCode == NTypeCode.INT_16 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_16)) {
					ShortByReference rValue = new ShortByReference(((NShortType) value).getValue());
					NResult.check(NValueCreate(nativeType.getHandle(), rValue, new NativeSize(2), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
				} else if (rootTypeCode == NTypeCode.INT_32 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_32)) {
					IntByReference rValue = new IntByReference(((NIntType) value).getValue());
					NResult.check(NValueCreate(nativeType.getHandle(), rValue, new NativeSize(4), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
				} else if (rootTypeCode == NTypeCode.INT_64 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_64)) {
					LongByReference rValue = new LongByReference(((NLongType) value).getValue());
					NResult.check(NValueCreate(nativeType.getHandle(), rValue, new NativeSize(8), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
				} else {
					// A registered non-enum, non-struct type whose root is not one of the integer
					// widths cannot be marshalled here.
					throw new UnsupportedOperationException("Unexpected native type class");
				}
			}
			// Shared tail for the enum, struct and integral branches: wrap the handle, and release
			// it only if wrapping fails.
			HNObject hValue = rhValue.getValue();
			try {
				NValue v = fromHandle(hValue, NValue.class);
				hValue = null;
				return v;
			} finally {
				unref(hValue);
			}
		}

		// Registered callback types are turned into callback values with no target object.
		if (typeReg != null && nativeType.isCallback()) {
			return fromListener((NCallbackTypeReg) typeReg, (EventListener) value, attributes, null);
		}

		// Fallback: the Java object is kept behind an opaque pointer and managed by the three
		// pointer callbacks.
		Pointer pValue = NTypes.getPointerForObject(value);
		try {
			HNCallback hFree = null;
			HNCallback hGetHashCode = null;
			HNCallback hEquals = null;
			try {
				hFree = NTypes.createCallback(NTypes.getPointerFreeProc(), (Object) null);
				hGetHashCode = NTypes.createCallback(NTypes.getPointerGetHashCodeProc(), (Object) null);
				hEquals = NTypes.createCallback(NTypes.getPointerEqualsProc(), (Object) null);
				HNObjectByReference rhValue = new HNObjectByReference();
				// On success the native value owns pValue. Setting it to null right after keeps
				// the outer finally from freeing a pointer that now belongs to the native side.
				NResult.check(NValueCreateCustomN(pValue, hFree, hGetHashCode, hEquals, NTypes.getValue(attributes), rhValue));
				pValue = null;
				HNObject hValue = rhValue.getValue();
				try {
					NValue v = fromHandle(hValue, NValue.class);
					hValue = null;
					return v;
				} finally {
					unref(hValue);
				}
			} finally {
				// The three callback handles are released once creation is attempted, on success
				// and on failure alike.
				NTypes.free(hFree);
				NTypes.free(hGetHashCode);
				NTypes.free(hEquals);
			}
		} finally {
			// Reached with the original pointer only when creation failed before pValue was
			// cleared.
			NTypes.freeObjectPointer(pValue);
		}
	}

	/**
	 * Boxes a native object under the given type. Unlike the public overloads, a null value is
	 * passed on to the native side as a null handle.
	 */
	private static NValue fromObject(NType type, NObject value, EnumSet<NAttribute> attributes, boolean autoAttributes) {
		if (type == null) throw new NullPointerException("type");
		if (attributes == null) throw new NullPointerException("attributes");
		// In auto mode a registered object gets CACHE, so the value is stored with caching. The
		// set is cloned first so the caller's set is not changed.
		if (autoAttributes && value != null && value.isRegistered() && !attributes.contains(NAttribute.CACHE)) {
			attributes = attributes.clone();
			attributes.add(NAttribute.CACHE);
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromObject(type.getHandle(), toHandle(value), NTypes.getValue(attributes), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Here claimHandle is true, so the wrapper owns the new native reference.
			NValue v = fromHandle(hValue, true, false, NValue.class);
			hValue = null;
			return v;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Creates value from instance of listener interface.
	 *
	 * @param value
	 *            Listener to create {@code value} from.
	 * @param attributes
	 *            Required attributes for value.
	 * @param target
	 *            Target object for callback, if callback is an instance method.
	 * @return New value instance, that contains specified value.
	 */
	public static NValue fromListener(EventListener value, EnumSet<NAttribute> attributes, NObject target) {
		// A null listener yields null. A listener whose class has no registration always throws.
		if (value == null) {
			return null;
		}

		Class<?> cls = value.getClass();
		NTypeReg typeReg = NTypeMap.get(cls);
		if (typeReg == null) {
			throw new IllegalArgumentException("No native callback type found for the specified listener class");
		}

		// The cast assumes any registration found for a listener class is a callback registration.
		return fromListener((NCallbackTypeReg) typeReg, value, attributes, target);
	}

	/**
	 * Creates value from instance of listener interface.
	 *
	 * @param target
	 *            Target object for callback, if callback is an instance method.
	 * @param value
	 *            Listener to create {@code value} from.
	 * @return New value instance, that contains specified value.
	 */
	public static NValue fromListener(EventListener value, NObject target) {
		// These overloads default to an empty attribute set and a null target.
		return fromListener(value, EnumSet.noneOf(NAttribute.class), target);
	}

	/**
	 * Creates value from instance of listener interface.
	 *
	 * @param value
	 *            Listener to create {@code value} from.
	 * @param attributes
	 *            Required attributes for value.
	 * @return New value instance, that contains specified value.
	 */
	public static NValue fromListener(EventListener value, EnumSet<NAttribute> attributes) {
		return fromListener(value, attributes, null);
	}

	/**
	 * Creates value from instance of listener interface.
	 *
	 * @param value
	 *            Listener to create {@code value} from.
	 * @return New value instance, that contains specified value.
	 */
	public static NValue fromListener(EventListener value) {
		return fromListener(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Gets NType instance that describes native type of NValue type.
	 *
	 * @return NType instance that describes native type of NValue type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// The type handle is claimed and wrapped as an NType. It is released only if wrapping
			// throws.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Gets NType instance that describes native type of NNameValuePair type.
	 *
	 * @return NType instance that describes native type of NNameValuePair type.
	 */
	public static NType nameValuePairNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NNameValuePairTypeOf(rhValue));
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
	 * Creates value from native type instance and object.
	 *
	 * @param value
	 *            Value to initialize new value instance with.
	 * @param attributes
	 *            Required attributes for value.
	 * @return New value instance that will contain specified {@code value} .
	 */
	public static NValue fromObject(Object value, EnumSet<NAttribute> attributes) {
		// The explicit-attributes overload turns auto mode off, so Dates are not forced to UTC and
		// CACHE is not added automatically.
		return fromObject(null, value, attributes, false);
	}

	/**
	 * Creates value from native type instance and object.
	 *
	 * @param value
	 *            Value to initialize new value instance with.
	 * @return New value instance that will contain specified {@code value} .
	 */
	public static NValue fromObject(Object value) {
		// The no-attributes overload turns auto mode on. See the Date and CACHE handling in the
		// private fromObject.
		return fromObject(null, value, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Creates value from Java class instance and object.
	 *
	 * @param cls
	 *            Type of {@code value}.
	 * @param value
	 *            Value to initialize new value instance with.
	 * @param attributes
	 *            Required attributes for value.
	 * @return New value instance that will contain specified {@code value} .
	 */
	public static <E> NValue fromClass(Class<E> cls, E value, EnumSet<NAttribute> attributes) {
		return fromObject(cls, value, attributes, false);
	}

	/**
	 * Creates value from Java class instance and object.
	 *
	 * @param cls
	 *            Type of {@code value}.
	 * @param value
	 *            Value to initialize new value instance with.
	 * @return New value instance that will contain specified {@code value} .
	 */
	public static <E> NValue fromClass(Class<E> cls, E value) {
		return fromObject(cls, value, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Creates value from an integral return code value.
	 *
	 * @param value
	 *            An integral return code value used to initialize the new value instance.
	 * @param attributes
	 *            Required attributes for value.
	 * @return The new value instance that will contain the specified {@code value} .
	 */
	public static NValue fromResult(int value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromResult(value, NTypes.getValue(attributes), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, true, false, NValue.class);
			hValue = null;
			return v;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Creates value from an integral return code value.
	 *
	 * @param value
	 *            An integral return code value used to initialize the new value instance.
	 * @return The new value instance that will contain the specified {@code value} .
	 */
	public static NValue fromResult(int value) {
		return fromResult(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Creates value from instance of string.
	 *
	 * @param value
	 *            String to create new value from.
	 * @param attributes
	 *            Attributes to apply on value.
	 * @return New value instance, that contains specified {@code value} .
	 */
	public static NValue fromString(String value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		// The wrapper marshals the Java string into a native string handle. It is disposed after
		// the native call, because the native value does not rely on this handle afterwards; it is
		// released in every case.
		NStringWrapper val = new NStringWrapper(value);
		try {
			NResult.check(NValueCreateFromStringN(val.getHandle(), NTypes.getValue(attributes), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue v = fromHandle(hValue, true, false, NValue.class);
				hValue = null;
				return v;
			} finally {
				unref(hValue);
			}
		} finally {
			val.dispose();
		}
	}

	/**
	 * Creates value from instance of string.
	 *
	 * @param value
	 *            String to create new value from.
	 * @return New value instance, that contains specified {@code value} .
	 */
	public static NValue fromString(String value) {
		return fromString(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Creates value from native object instance.
	 *
	 * @param type
	 *            Type instance, which describes type of specified {@code value} .
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 * @return New value instance that will contain specified {@code value} .
	 */
	public static NValue fromObject(NType type, NObject value, EnumSet<NAttribute> attributes) {
		return fromObject(type, value, attributes, false);
	}

	/**
	 * Creates value from native object instance.
	 *
	 * @param type
	 *            Type instance, which describes type of specified {@code value} .
	 * @param value
	 *            Value to initialize new value object with.
	 * @return New value instance that will contain specified {@code value} .
	 */
	public static NValue fromObject(NType type, NObject value) {
		return fromObject(type, value, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Creates time span value from instance of Java {@code long}.
	 *
	 * @param value
	 *            Duration that value should hold.
	 * @param attributes
	 *            Required attributes for value.
	 * @return New value instance, that contains specified {@code value} .
	 */
	public static NValue fromDuration(long value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		// The Java duration is converted to the native time-span unit before the 8-byte buffer is
		// built.
		LongByReference rValue = new LongByReference(NTypes.toNativeDuration(value));
		// PROMOTE_VALUE is not masked out here, unlike the Date path.
		NResult.check(NValueCreate(NTypes.nTimeSpanNativeTypeOf().getHandle(), rValue, new NativeSize(8), null, NTypes.getValue(attributes), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, true, false, NValue.class);
			hValue = null;
			return v;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Creates time span value from instance of Java {@code long}.
	 *
	 * @param value
	 *            Duration that value should hold.
	 * @return New value instance, that contains specified {@code value} .
	 */
	public static NValue fromDuration(long value) {
		return fromDuration(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Change type of specified value. If conversion cannot be performed - exception will be thrown.
	 *
	 * @param srcValue
	 *            Value to convert.
	 * @param type
	 *            Type to which {@code srcValue} should be converted.
	 * @param attributes
	 *            Result attributes.
	 * @param format
	 *            Conversion format.
	 * @return Resulting value of {@code srcValue} converted to {@code type}.
	 */
	public static NValue changeType(NValue srcValue, NType type, EnumSet<NAttribute> attributes, String format) {
		if (type == null) throw new NullPointerException("type");
		if (attributes == null) throw new NullPointerException("attributes");
		// A null format is still wrapped. The wrapper is disposed after the conversion on every
		// path.
		NStringWrapper f = new NStringWrapper(format);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NValueChangeType(toHandle(srcValue), type.getHandle(), NTypes.getValue(attributes), f.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue v = fromHandle(hValue, true, false, NValue.class);
				hValue = null;
				return v;
			} finally {
				unref(hValue);
			}
		} finally {
			f.dispose();
		}
	}

	/**
	 * Change type of specified value. If conversion cannot be performed - exception will be thrown.
	 *
	 * @param srcValue
	 *            Value to convert.
	 * @param type
	 *            Type to which {@code srcValue} should be converted.
	 * @param attributes
	 *            Result attributes.
	 * @return Resulting value of {@code srcValue} converted to {@code type}.
	 */
	public static NValue changeType(NValue srcValue, NType type, EnumSet<NAttribute> attributes) {
		return changeType(srcValue, type, attributes, null);
	}

	/**
	 * Change type of specified value. If conversion cannot be performed - exception will be thrown.
	 *
	 * @param srcValue
	 *            Value to convert.
	 * @param type
	 *            Type to which {@code srcValue} should be converted.
	 * @return Resulting value of {@code srcValue} converted to {@code type}.
	 */
	public static NValue changeType(NValue srcValue, NType type) {
		return changeType(srcValue, type, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets Java object representation of NValue instance.
	 *
	 * @param value
	 *            NValue instance.
	 * @return Java object representation of NValue instance.
	 */
	public static Object toObject(NValue value) {
		// Static null-tolerant form: a null value gives null instead of throwing.
		if (value == null) {
			return null;
		}
		return value.toObject();
	}

	/**
	 * Constructs NValue instance wrapping existing handle.
	 *
	 * @param handle
	 *            Handle to NValue instance.
	 * @param claimHandle
	 *            Claim ownership of the handle.
	 */
	protected NValue(HNObject handle, boolean claimHandle) {
		// Ownership follows claimHandle. With false, the caller keeps responsibility for releasing
		// the handle.
		super(handle, claimHandle);
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 */
	public NValue(byte value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 */
	public NValue(byte value, EnumSet<NAttribute> attributes) {
		// The handle from create is claimed, so this instance releases it.
		super(create(value, attributes), true);
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 */
	public NValue(short value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 */
	public NValue(short value, EnumSet<NAttribute> attributes) {
		super(create(value, attributes), true);
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 */
	public NValue(int value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 */
	public NValue(int value, EnumSet<NAttribute> attributes) {
		super(create(value, attributes), true);
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 */
	public NValue(long value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 */
	public NValue(long value, EnumSet<NAttribute> attributes) {
		super(create(value, attributes), true);
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 */
	public NValue(float value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 */
	public NValue(float value, EnumSet<NAttribute> attributes) {
		super(create(value, attributes), true);
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 */
	public NValue(double value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 */
	public NValue(double value, EnumSet<NAttribute> attributes) {
		super(create(value, attributes), true);
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 */
	public NValue(boolean value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 */
	public NValue(boolean value, EnumSet<NAttribute> attributes) {
		super(create(value, attributes), true);
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 */
	public NValue(NativeSize value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 */
	public NValue(NativeSize value, EnumSet<NAttribute> attributes) {
		super(create(value, attributes), true);
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 */
	public NValue(Pointer value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 */
	public NValue(Pointer value, EnumSet<NAttribute> attributes) {
		super(create(value, attributes), true);
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 */
	public NValue(char value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Constructs value, which will contain specified value.
	 *
	 * @param value
	 *            Value to initialize new value object with.
	 * @param attributes
	 *            Required attributes for value.
	 */
	public NValue(char value, EnumSet<NAttribute> attributes) {
		super(create(value, attributes), true);
	}

	/**
	 * Converts this value to a Java object. Wrapped Java objects are returned directly. Otherwise
	 * the target native type comes from cls, or from the value's own type when cls is null. Simple
	 * types, native objects, registered enums, structs and integral types are tried in that order.
	 * If none applies, a non-owning NValue over this handle is returned.
	 */
	protected Object toClassInternal(Class<?> cls, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		Object value = null;
		// A value created around a Java object is unwrapped without any native conversion. If cls
		// does not match, cls.cast throws ClassCastException.
		if (isWrapper()) {
			value = NTypes.getObjectFromPointer(toPointer());
			if (cls != null) {
				value = cls.cast(value);
			}
		}
		if (value == null) {
			NType nativeType;
			if (cls != null) {
				// Here a missing native mapping for cls is an error. It never silently falls back
				// to the value's own type.
				nativeType = NType.toNativeType(cls, attributes, false);
				if (nativeType == null) {
					throw new ClassCastException("No native type corresponding to the specified cls exists");
				}
			} else {
				nativeType = getValueType();
			}

			// Set when a branch handles the type, so a null it reads is returned as null.
			boolean handled = false;
			if (NTypeMap.isSimple(nativeType)) {
				handled = true;
				// Unsigned types widen to the next larger Java type unless an exact type is
				// wanted: an explicit cls was given, or the value is SIGN_NEUTRAL. In the exact
				// case the bits are read at the native width and then widened with sign extension.
				// For example, a BYTE holding 200 gives Short 200 when not exact, but Short -56
				// when exact, since toByte returns -56.
				boolean exactType = cls != null || getAttributes().contains(NAttribute.SIGN_NEUTRAL);
				switch (nativeType.getTypeCode()) {
				case BYTE:
					value = exactType ? Short.valueOf(toByte(attributes, format)) : Short.valueOf(toShort(attributes, format));
					break;
				case SBYTE:
					value = Byte.valueOf(toByte(attributes, format));
					break;
				case UINT_16:
					value = exactType ? Integer.valueOf(toShort(attributes, format)) : Integer.valueOf(toInteger(attributes, format));
					break;
				case INT_16:
					value = Short.valueOf(toShort(attributes, format));
					break;
				case UINT_32:
					value = exactType ? Long.valueOf(toInteger(attributes, format)) : Long.valueOf(toLong(attributes, format));
					break;
				case INT_32:
					value = Integer.valueOf(toInteger(attributes, format));
					break;
				case UINT_64:
					// UINT_64 has no wider Java type, so it is always read as a long. Values of
					// 2^63 and above come back negative.
					value = Long.valueOf(toLong(attributes, format));
					break;
				case INT_64:
					value = Long.valueOf(toLong(attributes, format));
					break;
				case SINGLE:
					value = Float.valueOf(toFloat(attributes, format));
					break;
				case DOUBLE:
					value = Double.valueOf(toDouble(attributes, format));
					break;
				case BOOLEAN:
					value = Boolean.valueOf(toBoolean(attributes, format));
					break;
				case SIZE_TYPE:
					// SIZE_TYPE and SSIZE_TYPE are both read through the signed size accessor.
					value = toNativeSize(attributes, format);
					break;
				case SSIZE_TYPE:
					value = toNativeSize(attributes, format);
					break;
				case POINTER:
					value = toPointer(attributes, format);
					break;
				case RESULT:
					value = Integer.valueOf(toResult(attributes, format));
					break;
				case ACHAR:
				case WCHAR:
					// Both character widths go through toCharacter, which picks the native
					// accessor from WCHAR_API.
					value = toCharacter(attributes, format);
					break;
				case STRING:
					value = toString(attributes, format);
					break;
				case TIME_SPAN:
					// A time span is returned as its raw native long here. It is not converted the
					// way toDuration converts it.
					value = Long.valueOf(toLong(attributes, format));
					break;
				case DATE_TIME:
				{
					LongByReference rDT = new LongByReference();
					NStringWrapper dtf = new NStringWrapper(format);
					try {
						NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), dtf.getHandle(), rDT, new NativeSize(8)));
						// UTC is assumed only when GLOBAL is set and LOCAL is not. This matches
						// the rule used when a Date is created in explicit mode.
						value = NTypes.toDate(rDT.getValue(), !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL));
					} finally {
						dtf.dispose();
					}
				}
				break;
				case URATIONAL:
				{
					NRationalData ur = new NRationalData();
					NStringWrapper urf = new NStringWrapper(format);
					try {
						// An unsigned rational is read through the signed rational type, so the
						// native side converts it into an 8-byte NRationalData.
						NResult.check(NValueToValue(getHandle(), NRational.nativeTypeOf().getHandle(), NTypes.getValue(attributes), urf.getHandle(), ur, new NativeSize(8)));
						value = ur.getObject();
					} finally {
						urf.dispose();
					}
				}
				break;
				case RATIONAL:
				{
					NRationalData r = new NRationalData();
					NStringWrapper rf = new NStringWrapper(format);
					try {
						NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), rf.getHandle(), r, new NativeSize(8)));
						value = r.getObject();
					} finally {
						rf.dispose();
					}
				}
				break;
				case COMPLEX:
				{
					NComplexData c = new NComplexData();
					NStringWrapper cf = new NStringWrapper(format);
					try {
						NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), cf.getHandle(), c, new NativeSize(16)));
						value = c.getObject();
					} finally {
						cf.dispose();
					}
				}
				break;
				case GUID:
				{
					NGUIDData guid = new NGUIDData();
					NStringWrapper guidf = new NStringWrapper(format);
					try {
						NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), guidf.getHandle(), guid, new NativeSize(16)));
						value = guid.getObject();
					} finally {
						guidf.dispose();
					}
				}
				break;
				default:
					handled = false;
					break;
				}
			}

			if (!handled) {
				// Native object types are converted with toObject. Non-handle types fall to the
				// registration lookup. Handle types skip both.
				if (nativeType.isObject()) {
					handled = true;
					value = toObject(nativeType, attributes, format);
				} else if (!nativeType.isHandle()) {
					// The lookup uses both the native type pointer and the requested class, so a
					// class-specific registration can be chosen.
					NTypeReg typeReg = NTypeMap.get(nativeType.getHandle().getPointer(), cls);
					if (typeReg != null) {
						handled = true;
						// If the registration names a different type handle, that type is used for
						// the read, so the buffer layout matches what the registration expects.
						if (!nativeType.getHandle().equals(typeReg.getTypeHandle())) {
							nativeType = fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
						}
						if (nativeType.isEnum()) {
							IntByReference rV = new IntByReference();
							NStringWrapper f = new NStringWrapper(format);
							try {
								NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rV, new NativeSize(4)));
								int v = rV.getValue();
								// ByteOrder is decoded through NIOTypes rather than by reflection.
								if (typeReg.getCls() == ByteOrder.class) {
									value = NIOTypes.getByteOrder(v);
								} else {
									try {
										// A flags enum without SINGLE_VALUE is decoded into a set
										// by the registered set getter. Otherwise the
										// single-constant getter is used. Both are static methods,
										// so invoke receives a null target.
										if (nativeType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
											value = ((NEnumReg) typeReg).getGetSetMethod().invoke(null, v);
										} else {
											value = ((NEnumReg) typeReg).getGetMethod().invoke(null, v);
										}
									} catch (IllegalAccessException e) {
										// Reflection failures are rethrown unchecked, with the
										// cause kept.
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
								struct = (NStructure<?>) structureTypeReg.getDataClass().newInstance();
							} catch (InstantiationException e) {
								throw new RuntimeException(e);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							}
							try {
								NStringWrapper f = new NStringWrapper(format);
								try {
									// The buffer size is the marshalled struct size. getObject
									// reads the result before disposeContent frees nested native
									// content.
									NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), struct, new NativeSize(struct.size())));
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
							NTypeCode rootTypeCode = nativeType.getRootTypeCode();
							boolean isSignNeutral = nativeType.isSignNeutral();
							NStringWrapper f = new NStringWrapper(format);
							try {
								// The width of the read mirrors the create path: sign-neutral
								// unsigned roots share the buffer of their signed counterparts,
								// and the registered class is built from the primitive.
								if (rootTypeCode == NTypeCode.SBYTE || (isSignNeutral && rootTypeCode == NTypeCode.BYTE)) {
									ByteByReference rValue = new ByteByReference();
									NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(1)));
									value = ((NByteTypeReg) typeReg).getConstructor().newInstance(rValue.getValue());
								} else if (rootTypeCode == NTypeCode.INT_16 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_16)) {
									ShortByReference rValue = new ShortByReference();
									NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(2)));
									value = ((NShortTypeReg) typeReg).getConstructor().newInstance(rValue.getValue());
								} else if (rootTypeCode == NTypeCode.INT_32 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_32)) {
									IntByReference rValue = new IntByReference();
									NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(4)));
									value = ((NIntTypeReg) typeReg).getConstructor().newInstance(rValue.getValue());
								} else if (rootTypeCode == NTypeCode.INT_64 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_64)) {
									LongByReference rValue = new LongByReference();
									NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(8)));
									value = ((NLongTypeReg) typeReg).getConstructor().newInstance(rValue.getValue());
								} else {
									throw new UnsupportedOperationException("Unexpected native type class");
								}
							} catch (InstantiationException e) {
								throw new RuntimeException(e);
							} catch (IllegalAccessException e) {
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
			// Last resort, for a type that no branch handled: the value itself, as a wrapper that
			// does not claim the handle.
			if (!handled) {
				value = fromHandle(getHandle(), false, false, NValue.class);
			}
		}
		return value;
	}

	/**
	 * Gets type of value.
	 *
	 * @return Instance of NType, that describes type of this value instance.
	 */
	public final NType getValueType() {
		// The returned NType holds its own reference. The temporary reference is dropped only if
		// wrapping fails.
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueGetValueType(getHandle(), rhValue));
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
	 * Gets attributes of value.
	 *
	 * @return Attributes of value.
	 */
	public final EnumSet<NAttribute> getAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NValueGetAttributes(getHandle(), rValue));
		// The native attribute bit mask is decoded into a fresh EnumSet on every call.
		return NAttribute.getSet(rValue.getValue());
	}

	/**
	 * Gets whether value wraps a Java object.
	 *
	 * @return {@code true} if value is wrapper of a Java object, otherwise {@code false} .
	 */
	public final boolean isWrapper() {
		// A value wraps a Java object exactly when its free callback is the pointer free procedure
		// installed by the custom pointer path of fromObject.
		HNCallbackByReference rhValue = new HNCallbackByReference();
		NResult.check(NValueGetFree(getHandle(), rhValue));
		HNCallback hValue = rhValue.getValue();
		try {
			return NTypes.isPointerFreeProc(hValue);
		} finally {
			// The callback handle returned by the query is released after the check, whether the
			// check succeeds or throws.
			NTypes.free(hValue);
		}
	}

	/**
	 * Gets pointer to internal data of value.
	 *
	 * @return Pointer to internal data of current value object.
	 */
	public final Pointer ptr() {
		PointerByReference rValue = new PointerByReference();
		NResult.check(NValueGetPtr(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Gets size of NValue instance in bytes.
	 *
	 * @return Size of NValue instance.
	 */
	public final long size() {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NValueGetSize(getHandle(), rValue));
		return rValue.getValue().longValue();
	}

	/**
	 * Gets type code represented by value holder.
	 *
	 * @return Type code represented by value holder.
	 */
	public final NTypeCode getTypeCode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NValueGetTypeCode(getHandle(), rValue));
		return NTypeCode.get(rValue.getValue());
	}

	/**
	 * Gets copy of data contained in value as Java object instance.
	 *
	 * @return Data contained in value as Java object instance.
	 */
	public final Object toObject() {
		// Uses the value's own attributes and no target class, so simple unsigned types widen
		// unless the value is SIGN_NEUTRAL.
		return toClassInternal(null, getAttributes(), null);
	}

	/**
	 * Gets copy of data contained in value in specified type.
	 *
	 * @param cls
	 *            Java class representing type to which value should be converted.
	 * @param attributes
	 *            Attributes to apply to resulting value.
	 * @param format
	 *            Format to apply to a resulting value.
	 * @return Copy of data contained in value.
	 */
	public final <E> E toClass(Class<E> cls, EnumSet<NAttribute> attributes, String format) {
		if (cls == null) throw new NullPointerException("cls");
		// A null cls is rejected here, before the internal conversion could treat it as "use the
		// value's own type".
		return cls.cast(toClassInternal(cls, attributes, format));
	}

	/**
	 * Gets copy of data contained in value in specified type.
	 *
	 * @param cls
	 *            Java class representing type to which value should be converted.
	 * @param attributes
	 *            Attributes to apply to resulting value.
	 * @return Copy of data contained in value.
	 */
	public final <E> E toClass(Class<E> cls, EnumSet<NAttribute> attributes) {
		return this.<E>toClass(cls, attributes, null);
	}

	/**
	 * Gets copy of data contained in value in specified type. Use with care, as if internal type
	 * does not match specified type, result value may be difficult to interpret. Be sure to
	 * specify all necessary attributes.
	 *
	 * @param cls
	 *            Java class representing type to which value should be converted.
	 * @return Copy of data contained in value.
	 */
	public final <E> E toClass(Class<E> cls) {
		return this.<E>toClass(cls, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to byte value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final byte toByte(EnumSet<NAttribute> attributes, String format) {
		// Every accessor of this form follows the same rules. A null attributes set throws. A null
		// format is still wrapped and passed on. The format wrapper is disposed on every path. A
		// failed native conversion surfaces through NResult.check.
		if (attributes == null) throw new NullPointerException("attributes");
		ByteByReference rValue = new ByteByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToSByte(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to byte value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final byte toByte(EnumSet<NAttribute> attributes) {
		return toByte(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to byte value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final byte toByte() {
		return toByte(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to short value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final short toShort(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		ShortByReference rValue = new ShortByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToInt16(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to short value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final short toShort(EnumSet<NAttribute> attributes) {
		return toShort(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to short value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final short toShort() {
		return toShort(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to integer value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final int toInteger(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		IntByReference rValue = new IntByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToInt32(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to integer value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final int toInteger(EnumSet<NAttribute> attributes) {
		return toInteger(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to integer value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final int toInteger() {
		return toInteger(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to long value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final long toLong(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		LongByReference rValue = new LongByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToInt64(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to long value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final long toLong(EnumSet<NAttribute> attributes) {
		return toLong(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to long value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final long toLong() {
		return toLong(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to float value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final float toFloat(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		FloatByReference rValue = new FloatByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToSingle(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to float value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final float toFloat(EnumSet<NAttribute> attributes) {
		return toFloat(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to float value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final float toFloat() {
		return toFloat(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to double value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final double toDouble(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		DoubleByReference rValue = new DoubleByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToDouble(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to double value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final double toDouble(EnumSet<NAttribute> attributes) {
		return toDouble(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to double value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final double toDouble() {
		return toDouble(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to boolean value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final boolean toBoolean(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		BooleanByReference rValue = new BooleanByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToBoolean(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to boolean value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final boolean toBoolean(EnumSet<NAttribute> attributes) {
		return toBoolean(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to boolean value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final boolean toBoolean() {
		return toBoolean(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to native size value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final NativeSize toNativeSize(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		NativeSizeByReference rValue = new NativeSizeByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToSSizeType(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to native size value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final NativeSize toNativeSize(EnumSet<NAttribute> attributes) {
		return toNativeSize(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to native size value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final NativeSize toNativeSize() {
		return toNativeSize(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to pointer value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final Pointer toPointer(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		PointerByReference rValue = new PointerByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToPointer(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to pointer value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final Pointer toPointer(EnumSet<NAttribute> attributes) {
		return toPointer(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to pointer value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final Pointer toPointer() {
		return toPointer(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to {@code HRESULT} value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final int toResult(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		IntByReference rValue = new IntByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToResult(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to {@code HRESULT} value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final int toResult(EnumSet<NAttribute> attributes) {
		return toResult(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to {@code HRESULT} value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final int toResult() {
		return toResult(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to character value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final char toCharacter(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		// WCHAR_API chooses between the wide and the narrow native accessor. The narrow byte is
		// decoded with the default encoding, and only the first resulting char is returned.
		if (NTypes.WCHAR_API) {
			CharByReference rValue = new CharByReference();
			NStringWrapper f = new NStringWrapper(format);
			try {
				NResult.check(NValueToCharW(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
				return rValue.getValue();
			} finally {
				f.dispose();
			}
		} else {
			ByteByReference rValue = new ByteByReference();
			NStringWrapper f = new NStringWrapper(format);
			try {
				NResult.check(NValueToCharA(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
				return NTypes.fromDefaultEncoding(new byte[] {
						rValue.getValue()
				})[0];
			} finally {
				f.dispose();
			}
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to character value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final char toCharacter(EnumSet<NAttribute> attributes) {
		return toCharacter(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to character value.
	 *
	 * @return Copy of data contained in value.
	 */
	public final char toCharacter() {
		return toCharacter(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value in type corresponding to string value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value.
	 */
	public final String toString(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		HNStringByReference rhValue = new HNStringByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToString(getHandle(), NTypes.getValue(attributes), f.getHandle(), rhValue));
			HNString hValue = rhValue.getValue();
			try {
				// The native string handle returned by the call is converted and then freed, even
				// if the conversion throws.
				return NTypes.toString(hValue);
			} finally {
				NTypes.free(hValue);
			}
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in type corresponding to string value.
	 *
	 * @param attributes
	 *            Attributes to apply on result type instance.
	 * @return Copy of data contained in value.
	 */
	public final String toString(EnumSet<NAttribute> attributes) {
		return toString(attributes, null);
	}

	/**
	 * Gets copy of data contained in value in object of specified type.
	 *
	 * @param type
	 *            Type, which describes requested object instance.
	 * @param attributes
	 *            Attributes to apply to result object.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value in object of specified type.
	 */
	public final NObject toObject(NType type, EnumSet<NAttribute> attributes, String format) {
		if (type == null) throw new NullPointerException("type");
		if (attributes == null) throw new NullPointerException("attributes");
		HNObjectByReference rhValue = new HNObjectByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			NResult.check(NValueToObject(getHandle(), type.getHandle(), NTypes.getValue(attributes), f.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				// The result is claimed. Its caching follows CACHE in the attributes passed here,
				// not the attributes stored on this value.
				NObject v = fromHandle(hValue, true, attributes.contains(NAttribute.CACHE), NObject.class);
				hValue = null;
				return v;
			} finally {
				unref(hValue);
			}
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value in object of specified type.
	 *
	 * @param type
	 *            Type, which describes requested object instance.
	 * @param attributes
	 *            Attributes to apply to result object.
	 * @return Copy of data contained in value in object of specified type.
	 */
	public final NObject toObject(NType type, EnumSet<NAttribute> attributes) {
		return toObject(type, attributes, null);
	}

	/**
	 * Gets copy of data contained in value in object of specified type. Use with care, as if
	 * internal type does not match specified type, result value may be difficult to interpret.
	 * Determine value type using {@linkplain #getValueType()} before.
	 *
	 * @param type
	 *            Type, which describes requested object instance.
	 * @return Copy of data contained in value in object of specified type.
	 */
	public final NObject toObject(NType type) {
		return toObject(type, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets copy of data contained in value as Java {@code long} value representing duration.
	 *
	 * @param attributes
	 *            Attributes to apply to result object.
	 * @param format
	 *            Result format.
	 * @return Copy of data contained in value as Java {@code long} value representing duration.
	 */
	public final long toDuration(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) throw new NullPointerException("attributes");
		LongByReference rValue = new LongByReference();
		NStringWrapper f = new NStringWrapper(format);
		try {
			// The raw 8-byte native time span is converted back into a Java duration. This is the
			// inverse of the conversion done in fromDuration.
			NResult.check(NValueToValue(getHandle(), NTypes.nTimeSpanNativeTypeOf().getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(8)));
			return NTypes.toDuration(rValue.getValue());
		} finally {
			f.dispose();
		}
	}

	/**
	 * Gets copy of data contained in value as Java {@code long} value representing duration.
	 *
	 * @param attributes
	 *            Attributes to apply to result object.
	 * @return Copy of data contained in value as Java {@code long} value representing duration.
	 */
	public final long toDuration(EnumSet<NAttribute> attributes) {
		return toDuration(attributes, null);
	}

	/**
	 * Gets copy of data contained in value as Java {@code long} value representing duration.
	 *
	 * @return Copy of data contained in value as Java {@code long} value representing duration.
	 */
	public final long toDuration() {
		return toDuration(EnumSet.noneOf(NAttribute.class), null);
	}
}

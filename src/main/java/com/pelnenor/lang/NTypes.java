/*
 * Bridges Java values and a native library's handle-based types through JNA direct mapping. A
 * static block registers the natives, then binds Java classes to native type-of functions in
 * NTypeMap. The static fields that follow build JNA callback pointers whose free, hash and equals
 * procedures let a native callback hold a JNI global reference to a Java parameter. Public helpers
 * wrap native string, callback and type handles, check every result code through NResult.check and
 * hand new handles to NObject or the caller. The rest converts between enums and integer bit sets,
 * between chars and the default charset, and between Dates or durations and a native count of
 * 10000 units per millisecond. Static fields initialize in textual order, so natives are
 * registered and the thread initializer is set before any callback pointer is built.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNCallbackByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.text.NEncoding;
import com.pelnenor.util.NIndexPair;
import com.pelnenor.util.NRange;
import com.pelnenor.util.NVersion;
import com.pelnenor.util.NVersionRange;
import com.pelnenor.util.jna.NGUIDData;
import com.pelnenor.util.jna.NNameStringPairData;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class cannot be inherited.
 */
public final class NTypes {

	/**
	 * Native equality hook: compares the Java objects behind two global-reference pointers and
	 * writes 1 or 0 through pResult, returning a result code.
	 */
	private interface NPointerEqualsProc extends NCallback {
		int invoke(Pointer ptr, Pointer otherPtr, Pointer pResult, Pointer pParam);
	}

	/**
	 * Native hash hook: writes the hash of the Java object behind ptr through pValue, returning a
	 * result code.
	 */
	private interface NPointerGetHashCodeProc extends NCallback {
		int invoke(Pointer ptr, Pointer pValue, Pointer pParam);
	}

	/**
	 * Native release hook for the Java object behind ptr, returning a result code.
	 */
	private interface NPointerFreeProc extends NCallback {
		int invoke(Pointer ptr, Pointer pParam);
	}

	static {
		// Binds every native method declared below to the library NCore names. It has to run
		// before any of them is called, and that includes the native calls made by the
		// callback-pointer field initializers further down.
		Native.register(NTypes.class, NCore.NATIVE_LIBRARY);
	}

	/**
	 * When true, strings travel to and from native code as Java chars; when false, they go out
	 * through NEncodingGetStringN and come back through narrow byte buffers.
	 */
	public static final boolean WCHAR_API = NCore.WCHAR_API;

	/**
	 * Used only when WCHAR_API is false, with a byte length of twice the char count, so a 5-char
	 * string is passed as 10 bytes.
	 */
	public static final NEncoding STRING_ENCODING = NEncoding.UTF_16_LE;

	public static final Map<String, ?> API_OPTIONS = NCore.API_OPTIONS;

	/**
	 * Turns a JNA callback object into the native function pointer that the create calls take and
	 * that NCallbackGetProcRaw returns.
	 */
	private static native Pointer NTypesGetPointer(NCallback function);

	/**
	 * The plain create attaches a parameter with no release, hash or equals procedure; the custom
	 * form below also takes those three pointers.
	 */
	private static native int NCallbackCreateRaw(Pointer pCallback, Pointer pParam, HNCallbackByReference rhCallback);

	private static native int NCallbackCreateCustomRaw(Pointer pCallback, Pointer pParam, Pointer pFreeProc, Pointer pGetHashCodeProc, Pointer pEqualsProc, HNCallbackByReference rhCallback);

	private static native int NCallbackFree(HNCallback hValue);

	private static native int NCallbackClone(HNCallback hValue, HNCallbackByReference rhResult);

	private static native Pointer NCallbackGetProcRaw(HNCallback hValue);

	private static native void NStringFree(HNString hValue);

	private static native boolean NStringIsEmpty(HNString hValue);

	private static native boolean NStringIsA(HNString hValue);

	private static native boolean NStringIsW(HNString hValue);

	private static native int NStringHasEmbeddedNull(HNString hValue, BooleanByReference rHasEmbeddedNull);

	/**
	 * Both report a buffer address and a length; toString and toCharArray treat the A length as
	 * bytes and the W length as chars.
	 */
	private static native int NStringGetBufferA(HNString hValue, IntByReference rLength, PointerByReference rszBuffer);

	private static native int NStringGetBufferW(HNString hValue, IntByReference rLength, PointerByReference rszBuffer);

	private static native int NStringClone(HNString hValue, HNStringByReference rhResult);

	private static native void NStringFreeElements(Pointer arhStrings, int valueCount);

	private static native void NStringFreeArray(Pointer arhStrings, int valueCount);

	/**
	 * The char[] overload is fed directly from a Java array; the Pointer overload takes the
	 * address returned by NStringJNI.getStringChars.
	 */
	private static native int NStringCreateFromStrOrCharsW(char[] value, int length, HNStringByReference rhValue);

	private static native int NStringCreateFromStrOrCharsW(Pointer value, int length, HNStringByReference rhValue);

	private static native int NEncodingGetStringN(int eEncoding, Pointer szString, NativeSize iLength, HNStringByReference rhValue);

	private static native int NEncodingGetStringN(int eEncoding, char[] szString, NativeSize iLength, HNStringByReference rhValue);

	private static native int NUInt8TypeOf(HNObjectByReference rhValue);

	private static native int NInt8TypeOf(HNObjectByReference rhValue);

	private static native int NUInt16TypeOf(HNObjectByReference rhValue);

	private static native int NInt16TypeOf(HNObjectByReference rhValue);

	private static native int NUInt32TypeOf(HNObjectByReference rhValue);

	private static native int NInt32TypeOf(HNObjectByReference rhValue);

	private static native int NUInt64TypeOf(HNObjectByReference rhValue);

	private static native int NInt64TypeOf(HNObjectByReference rhValue);

	private static native int NSingleTypeOf(HNObjectByReference rhValue);

	private static native int NDoubleTypeOf(HNObjectByReference rhValue);

	private static native int NBooleanTypeOf(HNObjectByReference rhValue);

	private static native int NSizeTypeTypeOf(HNObjectByReference rhValue);

	private static native int NSSizeTypeTypeOf(HNObjectByReference rhValue);

	private static native int NPointerTypeOf(HNObjectByReference rhValue);

	private static native int NResultTypeOf(HNObjectByReference rhValue);

	private static native int NACharTypeOf(HNObjectByReference rhValue);

	private static native int NWCharTypeOf(HNObjectByReference rhValue);

	private static native int NStringTypeOf(HNObjectByReference rhValue);

	private static native int NCallbackTypeOf(HNObjectByReference rhValue);

	private static native int NTypesTypeOf(HNObjectByReference rhValue);

	private static native int NTimeSpanTypeOf(HNObjectByReference rhValue);

	private static native int NDateTimeTypeOf(HNObjectByReference rhValue);

	private static native int NGuidTypeOf(HNObjectByReference rhValue);

	private static native int NNameStringPairTypeOf(HNObjectByReference rhValue);

	static {
		// Pairs each Java class with the native type-of functions that describe it. Several native
		// types share one Java class: signed and unsigned 8-bit both use byte, the result type
		// uses int, and the time-span type uses long. For each primitive the signed type is
		// registered before the unsigned one.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NInt8TypeOf(rhValue);
			}
		}, byte.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NUInt8TypeOf(rhValue);
			}
		}, byte.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NInt16TypeOf(rhValue);
			}
		}, short.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NUInt16TypeOf(rhValue);
			}
		}, short.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NInt32TypeOf(rhValue);
			}
		}, int.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NUInt32TypeOf(rhValue);
			}
		}, int.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NInt64TypeOf(rhValue);
			}
		}, long.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NUInt64TypeOf(rhValue);
			}
		}, long.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NSingleTypeOf(rhValue);
			}
		}, float.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDoubleTypeOf(rhValue);
			}
		}, double.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NBooleanTypeOf(rhValue);
			}
		}, boolean.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NSSizeTypeTypeOf(rhValue);
			}
		}, NativeSize.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NSizeTypeTypeOf(rhValue);
			}
		}, NativeSize.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPointerTypeOf(rhValue);
			}
		}, Pointer.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NResultTypeOf(rhValue);
			}
		}, int.class);
		// The two branches differ only in order: for char, the character type matching WCHAR_API
		// is registered first.
		if (WCHAR_API) {
			NTypeMap.add(new NCore.NativeTypeOf() {
				@Override
				public int typeOf(HNObjectByReference rhValue) {
					return NWCharTypeOf(rhValue);
				}
			}, char.class);
			NTypeMap.add(new NCore.NativeTypeOf() {
				@Override
				public int typeOf(HNObjectByReference rhValue) {
					return NACharTypeOf(rhValue);
				}
			}, char.class);
		} else {
			NTypeMap.add(new NCore.NativeTypeOf() {
				@Override
				public int typeOf(HNObjectByReference rhValue) {
					return NACharTypeOf(rhValue);
				}
			}, char.class);
			NTypeMap.add(new NCore.NativeTypeOf() {
				@Override
				public int typeOf(HNObjectByReference rhValue) {
					return NWCharTypeOf(rhValue);
				}
			}, char.class);
		}
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NStringTypeOf(rhValue);
			}
		}, String.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NTimeSpanTypeOf(rhValue);
			}
		}, long.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDateTimeTypeOf(rhValue);
			}
		}, Date.class);
		// Types registered through addStructure take a second, data class alongside their Java
		// class.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NGuidTypeOf(rhValue);
			}
		}, UUID.class, NGUIDData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NNameStringPairTypeOf(rhValue);
			}
		}, (Class<Map.Entry<String, String>>) (Class<?>) Map.Entry.class, NNameStringPairData.class);
		// One native type-of function serves every Java class listed after it.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NTypesTypeOf(rhValue);
			}
		}, NTypes.class, NRational.class, NComplex.class, NIndexPair.class, NRange.class, NVersion.class, NVersionRange.class, NMemoryType.class, NAttribute.class, NEncoding.class);
	}

	/**
	 * Attaches native threads that call these callbacks as daemon threads, keeps them attached
	 * between calls, gives them no name of its own and puts them in the thread group of the thread
	 * that initializes this class. It has to stay above the callback-pointer fields, since their
	 * initializers read it through getPointerForCallback.
	 */
	private static final CallbackThreadInitializer callbackThreadInitializer = new CallbackThreadInitializer(true, false, null, Thread.currentThread().getThreadGroup());

	/**
	 * Release procedure given to NCallbackCreateCustomRaw by createCallback. ptr holds the JNI
	 * global reference made by getPointerForObject, and it is deleted only when pParam is null or
	 * zero; with a non-zero pParam nothing is freed. A throwable becomes a code from
	 * NResult.setLastError rather than unwinding into native code, and 0 reports success.
	 */
	private static final NPointerFreeProc pointerFreeProc = new NPointerFreeProc() {
		@Override
		public int invoke(Pointer ptr, Pointer pParam) {
			try {
				if (pParam == null || Pointer.nativeValue(pParam) == 0) {
					NTypesJNI.deleteGlobalRef(Pointer.nativeValue(ptr));
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/**
	 * Built once, so every custom callback shares the same procedure address and isPointerFreeProc
	 * can recognize it by comparison.
	 */
	private static final Pointer pPointerFreeProc = NTypes.getPointerForCallback(pointerFreeProc);

	/**
	 * Lets native code hash a callback parameter exactly as Java does. For a CallbackParam that is
	 * the listener's hash. A null or zero pValue raises NullPointerException, which is returned as
	 * an error code like any other failure.
	 */
	private static final NPointerGetHashCodeProc pointerGetHashCodeProc = new NPointerGetHashCodeProc() {
		@Override
		public int invoke(Pointer ptr, Pointer pValue, Pointer pParam) {
			try {
				if (pValue == null || Pointer.nativeValue(pValue) == 0) {
					throw new NullPointerException("pValue");
				}
				pValue.setInt(0, NTypesJNI.newLocalRef(Pointer.nativeValue(ptr)).hashCode());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final Pointer pPointerGetHashCodeProc = NTypes.getPointerForCallback(pointerGetHashCodeProc);

	/**
	 * Calls equals on the object behind ptr with the object behind otherPtr and writes 1 or 0 at
	 * pResult. Two CallbackParams with the same listener compare equal even when their targets or
	 * params differ.
	 */
	private static final NPointerEqualsProc pointerEqualsProc = new NPointerEqualsProc() {
		@Override
		public int invoke(Pointer ptr, Pointer otherPtr, Pointer pResult, Pointer pParam) {
			try {
				if (pResult == null || Pointer.nativeValue(pResult) == 0) {
					throw new NullPointerException("pResult");
				}
				pResult.setInt(0, NTypesJNI.newLocalRef(Pointer.nativeValue(ptr)).equals(NTypesJNI.newLocalRef(Pointer.nativeValue(otherPtr))) ? 1 : 0);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final Pointer pPointerEqualsProc = getPointerForCallback(pointerEqualsProc);

	/**
	 * Release procedure used by createCallbackWithCloseableParam. Unlike pointerFreeProc, it
	 * ignores pParam and acts whenever ptr is non-zero. A null or zero ptr does nothing and still
	 * reports success.
	 */
	private static final NPointerFreeProc closeableObjectFreeProc = new NPointerFreeProc() {
		@Override
		public int invoke(Pointer ptr, Pointer pParam) {
			try {
				if (ptr == null) {
					return 0;
				}
				long nativeVal = Pointer.nativeValue(ptr);
				if (nativeVal == 0) {
					return 0;
				}
				// The object is closed before its global reference is deleted. A close failure
				// returns an error, and the reference is deleted all the same.
				Object o = NTypesJNI.newLocalRef(nativeVal);
				try {
					if (o instanceof Closeable) {
						((Closeable)o).close();
					}
				} finally {
					NTypesJNI.deleteGlobalRef(nativeVal);
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final Pointer pCloseableObjectFreeProc = getPointerForCallback(closeableObjectFreeProc);

	/**
	 * Parameter object for listener callbacks. It holds the target NObject only through a weak
	 * reference, so a registered callback does not keep the target reachable. Equality and hash
	 * code depend on the listener alone, and pointerEqualsProc and pointerGetHashCodeProc call
	 * them, so native code treats two parameters with the same listener as one.
	 */
	public static final class CallbackParam {

		private final WeakReference<NObject> target;
		private final TargetTransform targetTransform;
		private final Object param;
		private final EventListener listener;

		/**
		 * A null listener is rejected here, but the public createCallback overloads return null
		 * before they get this far. A null target stores no reference, so getTarget then always
		 * falls back to the handle.
		 */
		CallbackParam(NObject target, TargetTransform targetTransform, Object param, EventListener listener) {
			if (listener == null) {
				throw new NullPointerException("listener");
			}
			this.target = target == null ? null : target.getWeakThis();
			this.targetTransform = targetTransform;
			this.param = param;
			this.listener = listener;
		}

		/**
		 * Uses the weakly held target while it is still alive. When there was none, or it has been
		 * collected, it wraps hObject as cls through NObject.fromHandle. A set transform is
		 * applied to whichever object results, even null.
		 */
		public <T extends NObject> Object getTarget(HNObject hObject, Class<T> cls) {
			T obj = target == null ? null : (T)target.get();
			if (obj == null) {
				obj = NObject.fromHandle(hObject, false, true, cls);
			}
			return targetTransform == null ? obj : targetTransform.transform(obj);
		}

		public Object getParam() {
			return param;
		}

		public EventListener getListener() {
			return listener;
		}

		@Override
		public int hashCode() {
			// Listener only, so it stays consistent with equals.
			return listener.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			CallbackParam cp = obj instanceof CallbackParam ? (CallbackParam)obj : null;
			return cp != null && listener.equals(cp.listener);
		}
	}

	/**
	 * Maps the resolved target to the object that getTarget returns; it is applied on every call.
	 */
	public interface TargetTransform {

		Object transform(NObject target);

	}

	/**
	 * The native date value at the Unix epoch, in units of 1/10000 ms: 62135596800000 ms times
	 * 10000.
	 */
	private static final long N_DATE_TIME_UNIX_EPOCH = 621355968000000000L;

	private NTypes() {
	}

	/**
	 * getPointerForCallback applies this just before it asks for the native pointer.
	 */
	public static void setCallbackThreadInitializer(NCallback callback) {
		Native.setCallbackThreadInitializer(callback, callbackThreadInitializer);
	}

	public static Pointer getPointerForCallback(NCallback callback) {
		setCallbackThreadInitializer(callback);
		return NTypesGetPointer(callback);
	}

	/**
	 * Wraps obj in a new JNI global reference and returns its address; null gives null. The
	 * reference keeps obj alive until freeObjectPointer or one of the release procedures deletes
	 * it, so each pointer needs exactly one delete.
	 */
	public static Pointer getPointerForObject(Object obj) {
		if (obj == null) {
			return null;
		}
		return new Pointer(NTypesJNI.newGlobalRef(obj));
	}

	/**
	 * Ignores a null or zero pointer, which lets createCallback call it unconditionally in its
	 * finally block.
	 */
	public static void freeObjectPointer(Pointer ptr) {
		long v = ptr == null ? 0 : Pointer.nativeValue(ptr);
		if (v != 0) {
			NTypesJNI.deleteGlobalRef(v);
		}
	}

	/**
	 * Reads the object behind a global-reference pointer without deleting the reference; null or
	 * zero gives null.
	 */
	public static Object getObjectFromPointer(Pointer ptr) {
		long v = ptr == null ? 0 : Pointer.nativeValue(ptr);
		if (v == 0) {
			return null;
		}
		return NTypesJNI.newLocalRef(v);
	}

	public static NCallback getPointerFreeProc() {
		return pointerFreeProc;
	}

	public static NCallback getPointerGetHashCodeProc() {
		return pointerGetHashCodeProc;
	}

	public static NCallback getPointerEqualsProc() {
		return pointerEqualsProc;
	}

	/**
	 * True when the procedure stored in the handle is the shared pointerFreeProc, compared by
	 * address.
	 */
	public static boolean isPointerFreeProc(HNCallback hCallback) {
		return pPointerFreeProc.equals(NCallbackGetProcRaw(hCallback));
	}

	public static void free(HNCallback hValue) {
		NResult.check(NCallbackFree(hValue));
	}

	public static HNCallback clone(HNCallback hValue) {
		HNCallbackByReference rhResult = new HNCallbackByReference();
		NResult.check(NCallbackClone(hValue, rhResult));
		return rhResult.getValue();
	}

	/**
	 * Packs the callback and its param into a native callback handle. With a param, the global
	 * reference goes to NCallbackCreateCustomRaw along with the release, hash and equals
	 * procedures, so native code owns it and later frees it. With a null param the plain create is
	 * used and no procedures are attached.
	 */
	public static HNCallback createCallback(NCallback callback, Object param) {
		Pointer pCallback = getPointerForCallback(callback);
		Pointer pParam = getPointerForObject(param);
		try {
			HNCallbackByReference rhCallback = new HNCallbackByReference();
			if (pParam == null) {
				NResult.check(NCallbackCreateRaw(pCallback, pParam, rhCallback));
			} else {
				NResult.check(NCallbackCreateCustomRaw(pCallback, pParam, pPointerFreeProc, pPointerGetHashCodeProc, pPointerEqualsProc, rhCallback));
			}
			// Reached only after a successful create. Clearing pParam hands the global reference
			// to the native callback, so the finally block frees it only when NResult.check threw.
			pParam = null;
			return rhCallback.getValue();
		} finally {
			freeObjectPointer(pParam);
		}
	}

	/**
	 * A null listener gives a null handle, and nothing native is created.
	 */
	public static HNCallback createCallback(NCallback callback, EventListener listener) {
		if (listener == null) {
			return null;
		}
		return createCallback(callback, (Object)listener);
	}

	public static HNCallback createCallback(NCallback callback, NObject target, EventListener listener) {
		return createCallback(callback, target, null, null, listener);
	}

	/**
	 * Wrapping in a CallbackParam makes the native parameter compare and hash by its listener.
	 */
	public static HNCallback createCallback(NCallback callback, NObject target, TargetTransform targetTransform, Object param, EventListener listener) {
		if (listener == null) {
			return null;
		}
		return createCallback(callback, new CallbackParam(target, targetTransform, param, listener));
	}

	public static HNCallback createCallbackWithCloseableParam(NCallback callback, Closeable param) {
		// The shared release procedure already has a pointer, so it is reused here; any other
		// callback gets a pointer from getPointerForCallback.
		Pointer pCallback = callback == getPointerFreeProc() ? pPointerFreeProc : getPointerForCallback(callback);
		Pointer pParam = getPointerForObject(param);
		try {
			HNCallbackByReference rhCallback = new HNCallbackByReference();
			if (pParam == null) {
				NResult.check(NCallbackCreateRaw(pCallback, pParam, rhCallback));
			} else {
				// With closeableObjectFreeProc attached, native release of the callback closes the
				// param before its global reference is deleted.
				NResult.check(NCallbackCreateCustomRaw(pCallback, pParam, pCloseableObjectFreeProc, pPointerGetHashCodeProc, pPointerEqualsProc, rhCallback));
			}
			pParam = null;
			return rhCallback.getValue();
		} finally {
			freeObjectPointer(pParam);
		}
	}

	/**
	 * Gets the type handle from native code and wraps it as an NType. hValue is cleared once
	 * fromHandle returns, so the finally block unreferences the handle only when wrapping threw;
	 * on success the NType keeps the reference. Each NativeTypeOf method below repeats these steps
	 * with a different native type-of call.
	 */
	public static NType nUInt8NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NUInt8TypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nInt8NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NInt8TypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nUInt16NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NUInt16TypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nInt16NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NInt16TypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nUInt32NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NUInt32TypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nInt32NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NInt32TypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nUInt64LongNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NUInt64TypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nInt64NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NInt64TypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nSingleNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSingleTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nDoubleNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDoubleTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nBooleanNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NBooleanTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nSizeTypeNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSizeTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nSSizeTypeNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSSizeTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nPointerNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPointerTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nResultNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NResultTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nACharNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NACharTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nWCharNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NWCharTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Chooses the wide or narrow character type by WCHAR_API, the same order the static block uses
	 * when it registers char.
	 */
	public static NType nCharNativeTypeOf() {
		return WCHAR_API ? nWCharNativeTypeOf() : nACharNativeTypeOf();
	}

	public static NType nStringNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NStringTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nCallbackNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCallbackTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * The type that the static block registers for NTypes and for every other class listed with
	 * NTypesTypeOf.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypesTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nTimeSpanNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTimeSpanTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nDateTimeNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDateTimeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nGuidNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NGuidTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Maps the null handle to null and an empty string to "" before any buffer is read. The wide
	 * buffer is read only when WCHAR_API is true and the string is wide; every other case reads
	 * the narrow buffer.
	 */
	public static String toString(HNString hValue) {
		if (HNString.NULL.equals(hValue)) {
			return null;
		} else if (NStringIsEmpty(hValue)) {
			return "";
		} else if (WCHAR_API && NStringIsW(hValue)) {
			IntByReference rLength = new IntByReference();
			PointerByReference rszBuffer = new PointerByReference();
			NResult.check(NStringGetBufferW(hValue, rLength, rszBuffer));
			return NStringJNI.newString(Pointer.nativeValue(rszBuffer.getValue()), rLength.getValue());
		} else {
			IntByReference rLength = new IntByReference();
			PointerByReference rszBuffer = new PointerByReference();
			BooleanByReference rHasEmbeddedNull = new BooleanByReference();
			NResult.check(NStringGetBufferA(hValue, rLength, rszBuffer));
			NResult.check(NStringHasEmbeddedNull(hValue, rHasEmbeddedNull));
			// Without embedded nulls, JNA reads the buffer as a zero-terminated string. With them,
			// all rLength bytes are decoded with the default charset, so text after a zero byte is
			// kept: the bytes 'a', 0, 'b' give three chars instead of just "a".
			return rHasEmbeddedNull.getValue() ? Charset.defaultCharset().decode(rszBuffer.getValue().getByteBuffer(0, rLength.getValue()).order(ByteOrder.nativeOrder())).toString() : rszBuffer.getValue().getString(0);
		}
	}

	/**
	 * Unlike toString, the narrow path here always decodes exactly rLength bytes, zero bytes
	 * included, and the wide path copies rLength chars.
	 */
	public static char[] toCharArray(HNString hValue) {
		if (HNString.NULL.equals(hValue)) {
			return null;
		} else if (NStringIsEmpty(hValue)) {
			return new char[0];
		} else if (WCHAR_API && NStringIsW(hValue)) {
			IntByReference rLength = new IntByReference();
			PointerByReference rszBuffer = new PointerByReference();
			NResult.check(NStringGetBufferW(hValue, rLength, rszBuffer));
			return NStringJNI.newCharArray(Pointer.nativeValue(rszBuffer.getValue()), rLength.getValue());
		} else {
			IntByReference rLength = new IntByReference();
			PointerByReference rszBuffer = new PointerByReference();
			NResult.check(NStringGetBufferA(hValue, rLength, rszBuffer));
			CharBuffer b = Charset.defaultCharset().decode(rszBuffer.getValue().getByteBuffer(0, rLength.getValue()).order(ByteOrder.nativeOrder()));
			// Decoding can yield fewer chars than there were bytes, so the array is sized from the
			// decoded buffer and not from rLength.
			char[] value = new char[b.length()];
			b.get(value);
			return value;
		}
	}

	/**
	 * The char address from getStringChars is released in the finally block on every path,
	 * including a failed check. With WCHAR_API the length is counted in chars; otherwise the same
	 * chars go out as UTF_16_LE bytes, so "abc" is passed with a length of 6.
	 */
	public static HNString toNativeString(String value) {
		if (value == null) {
			return HNString.NULL;
		}
		HNStringByReference rhValue = new HNStringByReference();
		long chars = NStringJNI.getStringChars(value);
		try {
			if (WCHAR_API) {
				NResult.check(NStringCreateFromStrOrCharsW(new Pointer(chars), value.length(), rhValue));
			} else {
				NResult.check(NEncodingGetStringN(STRING_ENCODING.getValue(), new Pointer(chars), new NativeSize(value.length() * 2L), rhValue));
			}
			return rhValue.getValue();
		} finally {
			NStringJNI.releaseStringChars(value, chars);
		}
	}

	/**
	 * Same conversion for an array, which JNA passes directly, so there is no release step.
	 */
	public static HNString toNativeString(char[] value) {
		if (value == null) {
			return HNString.NULL;
		}
		HNStringByReference rhValue = new HNStringByReference();
		if (WCHAR_API) {
			NResult.check(NStringCreateFromStrOrCharsW(value, value.length, rhValue));
		} else {
			NResult.check(NEncodingGetStringN(STRING_ENCODING.getValue(), value, new NativeSize(value.length * 2L), rhValue));
		}
		return rhValue.getValue();
	}

	/**
	 * Keys are each constant's getValue(). EnumSet iterates in declaration order, so when two
	 * constants share a value the later one wins.
	 */
	public static <E extends Enum<E> & NEnum> Map<Integer, E> getEnumMap(Class<E> cls) {
		Map<Integer, E> map = new HashMap<Integer, E>();
		for (E v : EnumSet.allOf(cls)) {
			map.put(v.getValue(), v);
		}
		return map;
	}

	/**
	 * An unknown value throws IllegalArgumentException instead of returning null.
	 */
	public static <E extends Enum<E> & NEnum> E getEnum(int value, Map<Integer, E> map) {
		if (map == null) {
			throw new NullPointerException("map");
		}
		E v = map.get(value);
		if (v == null) {
			throw new IllegalArgumentException("value is an unknown NEnum value");
		}
		return v;
	}

	public static <E extends Enum<E> & NEnum> EnumSet<E> getEnumSet(int value, Map<Integer, E> map, Class<E> cls) {
		if (map == null) {
			throw new NullPointerException("map");
		}
		EnumSet<E> values = EnumSet.<E>noneOf(cls);
		for (Map.Entry<Integer, E> e : map.entrySet()) {
			// A constant is included if all its bits are in value, so a composite constant needs
			// every one of them. A constant whose value is 0 is never included.
			if (e.getKey() != 0 && (e.getKey() & value) == e.getKey()) {
				values.add(e.getValue());
			}
		}
		// Rebuilding the value from the chosen constants exposes bits that no constant covers.
		// With constants 1, 2 and 3, value 3 selects all three and rebuilds to 3; value 5 selects
		// only 1, rebuilds to 1 and is rejected; value 0 gives an empty set.
		if (value != NTypes.<E>getValue(values)) {
			throw new IllegalArgumentException("value contains an unknown NEnum bit");
		}
		return values;
	}

	/**
	 * ORs the constants' values together, so overlapping constants add no extra bits; an empty set
	 * gives 0.
	 */
	public static <E extends Enum<E> & NEnum> int getValue(EnumSet<E> enumSet) {
		int value = 0;
		for (E v : enumSet) {
			value |= v.getValue();
		}
		return value;
	}

	public static void free(HNString hValue) {
		NStringFree(hValue);
	}

	public static HNString clone(HNString hValue) {
		HNStringByReference rhResult = new HNStringByReference();
		NResult.check(NStringClone(hValue, rhResult));
		return rhResult.getValue();
	}

	public static void freeStringElements(Pointer arhStrings, int valueCount) {
		NStringFreeElements(arhStrings, valueCount);
	}

	public static void freeStringArray(Pointer arhStrings, int valueCount) {
		NStringFreeArray(arhStrings, valueCount);
	}

	/**
	 * Walks a native array of structures and calls the static disposeMethod once per element with
	 * a pointer to that element. The element size comes from a throwaway instance of
	 * structureClass, which needs an accessible no-argument constructor and is disposed right
	 * after its size is read. A null disposeMethod makes this a no-op.
	 */
	public static <E, S extends NStructure<E>> void disposeElements(Class<S> structureClass, Pointer arValues, int valueCount, Method disposeMethod) {
		if (disposeMethod != null) {
			int elementSize;
			try {
				S value = structureClass.newInstance();
				try {
					elementSize = (int)value.size();
				} finally {
					value.dispose();
				}
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			// A separate Pointer at the same address is stepped forward, which leaves the caller's
			// arValues unchanged. With a size of 16 and three elements, disposeMethod receives
			// base, base+16 and base+32.
			Pointer p = new Pointer(Pointer.nativeValue(arValues));
			for (int i = 0; i < valueCount; i++) {
				try {
					// The receiver is null, so disposeMethod has to be static and take a single
					// Pointer. Reflection failures are rethrown unchecked, and the remaining
					// elements are then skipped.
					disposeMethod.invoke(null, p);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
				Pointer.nativeValue(p, Pointer.nativeValue(p) + elementSize);
			}
		}
	}

	/**
	 * The elements are disposed before NCore.free releases the block; if disposal throws, the
	 * block is not freed.
	 */
	public static <E, S extends NStructure<E>> void disposeArray(Class<S> structureClass, Pointer arValues, int valueCount, Method disposeMethod) {
		disposeElements(structureClass, arValues, valueCount, disposeMethod);
		NCore.free(arValues);
	}

	/**
	 * Encodes one char per step into a byte array of the same length, and each step allows only
	 * one more output byte. A char that needs two bytes overflows, and a surrogate pair is split
	 * and reported as malformed; both throw IllegalArgumentException. Under UTF-8, "ab" gives 2
	 * bytes and "é" fails.
	 */
	public static byte[] toDefaultEncoding(char[] value) {
		if (value == null) {
			return null;
		}
		CharsetEncoder encoder = Charset.defaultCharset().newEncoder();
		CharBuffer chars = CharBuffer.wrap(value);
		int l = value.length;
		byte[] v = new byte[l];
		ByteBuffer bytes = ByteBuffer.wrap(v);
		for (int i = 0; i < l; i++) {
			// Both limits grow by one per step, and endOfInput is true every time, so no partial
			// input carries over to the next char.
			chars.limit(i + 1);
			bytes.limit(i + 1);
			CoderResult cr = encoder.encode(chars, bytes, true);
			if (cr.isError() || cr.isOverflow()) {
				throw new IllegalArgumentException("each element of the value can not be represented in the default encoding");
			}
		}
		return v;
	}

	/**
	 * Decodes one byte per step into a char array of the same length. A multi-byte sequence is cut
	 * off at the step limit and reported as malformed because endOfInput is true, so each byte
	 * must decode on its own to at most one char.
	 */
	public static char[] fromDefaultEncoding(byte[] value) {
		if (value == null) {
			return null;
		}
		CharsetDecoder decoder = Charset.defaultCharset().newDecoder();
		ByteBuffer bytes = ByteBuffer.wrap(value);
		int l = value.length;
		char[] v = new char[l];
		CharBuffer chars = CharBuffer.wrap(v);
		for (int i = 0; i < l; i++) {
			chars.limit(i + 1);
			bytes.limit(i + 1);
			CoderResult cr = decoder.decode(bytes, chars, true);
			if (cr.isError() || cr.isOverflow()) {
				throw new IllegalArgumentException("each element of the value can not be converted from the default encoding");
			}
		}
		return v;
	}

	/**
	 * The value is counted in 1/10000 ms from the native epoch. It is divided down to milliseconds
	 * with the remainder rounded half up, then shifted by the 62135596800000 ms gap that
	 * N_DATE_TIME_UNIX_EPOCH also encodes. For example, 621355968000005000 gives 62135596800000 ms
	 * with a remainder of 5000, rounds up by one and lands 1 ms after the Unix epoch.
	 */
	public static Date toDate(long value, boolean isUTC) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}

		long milliseconds = value / 10000L;
		long remainder = value - (milliseconds * 10000L);

		if (remainder >= 5000L) {
			milliseconds++;
		}
		milliseconds -= 62135596800000L;

		Date date = new Date(milliseconds);
		// When isUTC is false the value is read as local time: the zone and DST offsets in effect
		// at the computed instant are subtracted.
		if (!isUTC) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			date = new Date(date.getTime() - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));
		}
		return date;
	}

	/**
	 * Inverse of toDate. Local input is moved by the zone and DST offsets first, then scaled by
	 * 10000 with no rounding, so a UTC round trip through toDate returns the same Date.
	 */
	public static long toNativeDate(Date value, boolean isUTC) {
		if (!isUTC) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(value);
			value = new Date(value.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
		}
		long dateValue = value.getTime();
		// The bounds keep the result between 0 and Long.MAX_VALUE. -62135596800000 ms maps to 0,
		// and 860201606885477 equals Long.MAX_VALUE / 10000 minus 62135596800000, the largest
		// value for which neither the product nor the sum overflows.
		if (-62135596800000L <= dateValue && 860201606885477L >= dateValue) {
			return N_DATE_TIME_UNIX_EPOCH + (dateValue * 10000L);
		} else {
			throw new ArithmeticException();
		}
	}

	/**
	 * Integer division truncates toward zero, so -15000 gives -1 ms.
	 */
	public static long toDuration(long value) {
		return value / 10000L;
	}

	public static long toNativeDuration(long value) {
		// 922337203685477 is Long.MAX_VALUE / 10000, so any value within plus or minus that bound
		// can be multiplied by 10000 without overflow; anything beyond it throws
		// ArithmeticException.
		if (value < 0 ? -922337203685477L > value : 922337203685477L < value) {
			throw new ArithmeticException();
		}
		return value * 10000L;
	}
}

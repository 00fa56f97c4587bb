/*
 * Wraps a reference-counted native object handle in a Java object and routes property access,
 * serialization, method invocation and event listeners to native functions bound through JNA. The
 * static fromHandle methods turn a handle into a wrapper. They either reuse a live wrapper from a
 * weakly referenced cache keyed by the native pointer, or ask native code for the handle's type
 * and build a new wrapper through a factory registered in NTypeMap. Each wrapper records in bit
 * flags whether it holds a native reference and whether it sits in the cache, and dispose undoes
 * both. The callback objects turn native notifications into Java listener calls and report
 * exceptions to native code as an error code rather than throwing.
 */
package com.pelnenor.lang;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.event.NChangeListener;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;

public class NObject extends NAbstractDisposable {

	/**
	 * Bit flags ORed into the state field. OWNS_HANDLE means dispose must release one native
	 * reference. NATIVE_ALLOCATED means that release has not happened yet. REGISTERED means
	 * objectMap holds this wrapper's weakThis under the handle's pointer.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_OWNS_HANDLE = 1;
	private static final int STATE_NATIVE_ALLOCATED = 2;
	private static final int STATE_REGISTERED = 4;

	public static final int FLAG_REF_RET = 16;

	/**
	 * Factory stored in NTypeMap per Java class; fromHandleInternal reaches it through
	 * NObjectReg.getFromHandle to build a wrapper of the right subclass.
	 */
	protected interface FromHandle {
		NObject fromHandle(HNObject handle);
	}

	/**
	 * pParam is resolved by NTypes.getObjectFromPointer into an NTypes.CallbackParam, which
	 * carries the Java listener and maps hObject back to its target wrapper.
	 */
	protected interface NObjectCallback extends NCallback {
		int invoke(HNObject hObject, Pointer pParam);
	}

	protected interface NObjectPropertyChangedCallback extends NCallback {
		int invoke(HNObject hObject, HNString hPropertyName, Pointer pParam);
	}

	/**
	 * Returns 0 on success; any Throwable from the listener is recorded by NResult.setLastError
	 * and its code returned, so no Java exception unwinds into the native caller.
	 */
	protected static final NObjectCallback stateChangedCallback = new NObjectCallback() {
		@Override
		public int invoke(HNObject hObject, Pointer pParam) {
			try {
				// getTarget turns the raw handle into an NObject so the event source is a Java
				// wrapper rather than a handle.
				final NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				((ChangeListener) p.getListener()).stateChanged(
						new ChangeEvent(p.getTarget(hObject, NObject.class)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};
	/**
	 * Same shape as stateChangedCallback, but it calls NChangeListener.changing with a plain
	 * EventObject.
	 */
	protected static final NObjectCallback changingCallback = new NObjectCallback() {
		@Override
		public int invoke(HNObject hObject, Pointer pParam) {
			try {
				final NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				((NChangeListener) p.getListener()).changing(
						new EventObject(p.getTarget(hObject, NObject.class)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};
	/**
	 * Counterpart of changingCallback; it calls NChangeListener.changed.
	 */
	protected static final NObjectCallback changedCallback = new NObjectCallback() {
		@Override
		public int invoke(HNObject hObject, Pointer pParam) {
			try {
				final NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				((NChangeListener) p.getListener()).changed(
						new EventObject(p.getTarget(hObject, NObject.class)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};
	/**
	 * The native callback supplies only the property name, so the PropertyChangeEvent is built
	 * with null old and new values.
	 */
	protected static final NObjectPropertyChangedCallback propertyChangedCallback = new NObjectPropertyChangedCallback() {
		@Override
		public int invoke(HNObject hObject, HNString hPropertyName,
			Pointer pParam) {
			try {
				final NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				((PropertyChangeListener) p.getListener()).propertyChange(
						new PropertyChangeEvent(p.getTarget(hObject, NObject.class), NTypes.toString(hPropertyName), null, null));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	// Wrappers of cached handles, keyed by native pointer
	final static HashMap<Pointer, WeakReference<NObject>> objectMap = new HashMap<>();

	static {
		// JNA direct mapping binds every private static native method below to
		// NCore.NATIVE_LIBRARY; because it sits in the static initializer, it runs before any of
		// them can be called.
		Native.register(NObject.class, NCore.NATIVE_LIBRARY);

		// Each entry pairs a native type-of function with a Java class and a handler. For NObject
		// the factory passes claimHandle false, and fromHandleInternal then sets OWNS_HANDLE
		// itself after taking any needed reference.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NObjectTypeOf(rhValue);
			}
		}, NObject.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NObject(handle, false);
			}
		});
		// Listener interfaces are registered with their callback objects instead of a FromHandle
		// factory.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NObjectCallbackTypeOf(rhValue);
			}
		}, ChangeListener.class, stateChangedCallback);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NObjectPropertyChangedCallbackTypeOf(rhValue);
			}
		}, PropertyChangeListener.class, propertyChangedCallback);
	}

	private static native int NObjectCallbackTypeOf(HNObjectByReference rhValue);

	private static native int NObjectPropertyChangedCallbackTypeOf(HNObjectByReference rhValue);

	private static native int NObjectTypeOf(HNObjectByReference rhValue);

	private static native int NObjectCopyProperties(HNObject hDstObject, HNObject hSrcObject);

	private static native int NObjectSaveManyToStream(NObjectArray<NObject> arhObjects, int objectCount, HNObject hStream, int flags);

	private static native int NObjectSaveManyToMemoryN(NObjectArray<NObject> arhObjects, int objectCount, int flags, HNObjectByReference rhBuffer);

	private static native int NObjectGetSizeMany(NObjectArray<NObject> arhObjects, int objectCount, int flags, NativeSizeByReference rSize);

	private static native int NObjectSaveManyToMemoryDstN(NObjectArray<NObject> arhObjects, int objectCount, HNObject hBuffer, int flags, NativeSizeByReference rSize);

	private static native int NObjectSaveManyToMemoryDst(NObjectArray<NObject> arhObjects, int objectCount, ByteBuffer pBufferDst, NativeSize cbBufferDst, int flags, NativeSizeByReference rSize);

	private static native int NObjectEquals(HNObject hObject, HNObject hOther, BooleanByReference rResult);

	private static native int NObjectCompareTo(HNObject hObject, HNObject hOther, IntByReference rResult);

	private static native int NObjectGetHashCode(HNObject hObject, IntByReference rValue);

	private static native int NObjectToStringN(HNObject hObject, HNString hFormat, HNStringByReference rhValue);

	private static native int NObjectGetType(HNObject hObject, HNObjectByReference rhType);

	private static native int NObjectGetOwnerEx(HNObject hObject, HNObjectByReference rhOwner);

	private static native int NObjectGetFlags(HNObject hObject, IntByReference rValue);

	private static native int NObjectSetFlags(HNObject hObject, int value);

	private static native int NObjectClone(HNObject hObject, HNObjectByReference rhObject);

	private static native int NObjectReset(HNObject hObject);

	private static native int NObjectGetPropertyN(HNObject hObject, HNString hName, HNObjectByReference rhValue);

	private static native int NObjectSetPropertyN(HNObject hObject, HNString hName, HNObject hValue);

	private static native int NObjectResetPropertyN(HNObject hObject, HNString hName);

	private static native int NObjectSaveToStream(HNObject hObject, HNObject hStream, int flags);

	private static native int NObjectSaveToMemoryN(HNObject hObject, int flags, HNObjectByReference rhBuffer);

	private static native int NObjectGetSize(HNObject hObject, int flags, NativeSizeByReference rSize);

	private static native int NObjectSaveToMemoryDstN(HNObject hObject, HNObject hBuffer, int flags, NativeSizeByReference rSize);

	private static native int NObjectSaveToMemoryDst(HNObject hObject, ByteBuffer pBufferDst, NativeSize cbBufferDst, int flags, NativeSizeByReference rSize);

	private static native int NObjectCaptureProperties(HNObject hObject, HNObject hProperties);

	private static native int NObjectInvokeN(HNObject hObject, HNString hName, ObjectArray parameters, int parameterCount, HNObjectByReference rhResult);

	private static native int NObjectInvokeWithPropertyBagN(HNObject hObject, HNString hName, HNObject hParameters, HNObjectByReference rhResult);

	private static native int NObjectInvokeWithStringN(HNObject hObject, HNString hName, HNString hParameters, HNObjectByReference rhResult);

	private static native int NObjectAddHandlerN(HNObject hObject, HNString hName, HNObject hHandler);

	private static native int NObjectRemoveHandlerN(HNObject hObject, HNString hName, HNObject hHandler);

	private static native int NObjectAddPropertyChanged(HNObject hObject, HNCallback hCallback);

	private static native int NObjectRemovePropertyChanged(HNObject hObject, HNCallback hCallback);

	private static native int NObjectUnrefElements(Pointer arhObjects, int objectCount);

	private static native int NObjectUnrefArray(Pointer arhObjects, int objectCount);

	private static native int NObjectRef(Pointer hObject);

	private static native int NObjectUnref(Pointer hObject);

	/**
	 * Overload that returns the type as a raw Pointer, so fromHandleInternal can look it up in
	 * NTypeMap and release it with NObjectUnref without building an NType wrapper.
	 */
	private static native int NObjectGetType(HNObject hObject, PointerByReference rhType);

	/**
	 * The empty body still has an effect: calling it makes the JVM initialize the class, which
	 * runs the static registration block above.
	 */
	static void ensureRegistered() {
	}

	/**
	 * Wraps the native type with caching on, so repeated calls return the same NType wrapper while
	 * that wrapper is still reachable.
	 */
	public static NType nObjectCallbackNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectCallbackTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Once fromHandle has taken ownership of the reference, clearing the local keeps the
			// finally block from releasing it a second time; if fromHandle throws, hValue is still
			// set and the reference is freed.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Same ownership handoff as nObjectCallbackNativeTypeOf, for the property-changed callback
	 * type.
	 */
	public static NType nObjectPropertyChangedCallbackNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectPropertyChangedCallbackTypeOf(rhValue));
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
	 * Same ownership handoff, for the NObject type itself.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectTypeOf(rhValue));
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
	 * Takes over the caller's reference and never consults or fills the cache, so each call with a
	 * non-NULL handle builds a new wrapper.
	 */
	public static <T extends NObject> T fromHandle(HNObject handle, Class<T> cls) {
		return fromHandle(handle, true, false, cls);
	}

	/**
	 * obj is the cached wrapper or null. In both branches the returned wrapper holds exactly one
	 * reference of its own. A new wrapper either adopts the caller's reference or adds one. An
	 * existing wrapper already has its own, so a reference handed over by the caller is released.
	 * Example: two calls to fromHandle(h, true, true, NType.class) for the same pointer build W on
	 * the first call; the second finds W, unrefs the extra reference and returns W.
	 */
	private static <T extends NObject> T fromHandleInternal(HNObject handle, boolean ownsHandle, boolean cache, Class<T> cls, T obj) {
		if (obj == null) {
			PointerByReference rhType = new PointerByReference();
			NResult.check(NObjectGetType(handle, rhType));
			Pointer hType = rhType.getValue();
			try {
				// The lookup uses both the native type and the requested class; no match throws,
				// and the finally block still releases hType.
				NObjectReg fromHandle = (NObjectReg) NTypeMap.get(hType, cls);
				if (fromHandle == null) {
					throw new IllegalStateException("No types are registered yet for the specified handle type");
				}
				obj = cls.cast(fromHandle.getFromHandle().fromHandle(handle));
				if (!ownsHandle) {
					// A borrowed handle gets its own reference here, so dispose can release it
					// exactly once without affecting the caller's reference.
					ref(handle);
				}
				((NObject) obj).state |= STATE_OWNS_HANDLE;
				// The wrapper's own weakThis is stored, so dispose can later tell by identity
				// whether the map entry is still its own.
				if (cache) {
					synchronized (objectMap) {
						objectMap.put(handle.getPointer(), ((NObject) obj).weakThis);
						((NObject) obj).state |= STATE_REGISTERED;
					}
				}
			} finally {
				// NObjectGetType returned a counted reference to the type, which must be released
				// whether or not a wrapper was built.
				NResult.check(NObjectUnref(hType));
			}
		} else {
			if (ownsHandle) {
				unref(handle);
			}
		}

		return obj;
	}

	/**
	 * A NULL handle returns null before any cache lookup or reference-count change; a null cls
	 * throws before anything else.
	 */
	public static <T extends NObject> T fromHandle(HNObject handle, boolean ownsHandle, boolean cache, Class<T> cls) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}

		if (HNObject.NULL.equals(handle)) {
			return null;
		}

		T obj = null;
		if (cache) {
			synchronized (objectMap) {
				WeakReference<NObject> objRef = objectMap.get(handle.getPointer());
				if (objRef != null) {
					// A cleared weak reference yields null, which leads to a new wrapper. A live
					// wrapper of a class that cls does not match makes cls.cast throw
					// ClassCastException.
					obj = cls.cast(objRef.get());
				}
			}
		}

		return fromHandleInternal(handle, ownsHandle, cache, cls, obj);
	}

	/**
	 * Tolerates a null array and null elements; each remaining element is disposed in index order.
	 */
	public static <E extends NObject> void disposeArray(E[] objects) {
		int objectCount = objects == null ? 0 : objects.length;
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null) {
				objects[i].dispose();
			}
		}
	}

	public static void ref(HNObject hObject) {
		NResult.check(NObjectRef(hObject.getPointer()));
	}

	/**
	 * Handles equal to HNObject.NULL are skipped; any other handle loses one native reference.
	 */
	public static void unref(HNObject hObject) {
		if (!HNObject.NULL.equals(hObject)) {
			NResult.check(NObjectUnref(hObject.getPointer()));
		}
	}

	public static void unrefElements(Pointer arhObjects, int objectCount) {
		NResult.check(NObjectUnrefElements(arhObjects, objectCount));
	}

	public static void unrefArray(Pointer arhObjects, int objectCount) {
		NResult.check(NObjectUnrefArray(arhObjects, objectCount));
	}

	/**
	 * getHandle runs check() first, so passing a disposed wrapper goes through that check rather
	 * than returning a stale handle.
	 */
	public static HNObject toHandle(NObject obj) {
		return obj == null ? null : obj.getHandle();
	}

	/**
	 * NObject instances pass through unchanged; any other non-null value is wrapped by
	 * NValue.fromObject.
	 */
	public static NObject fromObject(Object obj) {
		if (obj == null) {
			return null;
		}

		if (obj instanceof NObject) {
			return (NObject) obj;
		} else {
			return NValue.fromObject(obj);
		}
	}

	/**
	 * Inverse of fromObject: an NValue is unwrapped to its Java value, and other NObjects are
	 * returned as they are.
	 */
	public static Object toObject(NObject obj) {
		if (obj == null) {
			return null;
		}

		if (obj instanceof NValue) {
			return ((NValue) obj).toObject();
		} else {
			return obj;
		}
	}

	/**
	 * The native function takes the destination first, so the handles are passed in reverse of
	 * this method's parameter order.
	 */
	public static void copyProperties(NObject srcObj, NObject dstObj) {
		if (srcObj == null) {
			throw new IllegalArgumentException("srcObj");
		}
		if (dstObj == null) {
			throw new IllegalArgumentException("dstObj");
		}
		NResult.check(NObjectCopyProperties(dstObj.getHandle(), srcObj.getHandle()));
	}

	public static <E extends NObject> void saveMany(E[] objects, NStream stream) throws IOException {
		saveMany(objects, stream, 0);
	}

	/**
	 * NObjectArray marshals the wrappers' handles into a native array and is disposed in finally.
	 * The status code runs through the checkUnchecked, checkIO and checkAll chain, which is where
	 * the declared IOException can surface.
	 */
	public static <E extends NObject> void saveMany(E[] objects, NStream stream, int flags)	throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		NObjectArray<NObject> o = new NObjectArray<NObject>(NObject.class, objects);
		try {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NObjectSaveManyToStream(o, o.length(), stream.getHandle(), flags))));
		} finally {
			o.dispose();
		}
	}

	public static <E extends NObject> NBuffer saveMany(E[] objects) {
		return saveMany(objects, 0);
	}

	/**
	 * The native side allocates the output buffer; its reference is handed to an uncached NBuffer
	 * wrapper, with the same clear-then-finally handoff used elsewhere.
	 */
	public static <E extends NObject> NBuffer saveMany(E[] objects, int flags) {
		NObjectArray<NObject> o = new NObjectArray<NObject>(NObject.class, objects);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectSaveManyToMemoryN(o, o.length(), flags, rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NBuffer value = fromHandle(hValue, NBuffer.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			o.dispose();
		}
	}

	public static <E extends NObject> int getSizeMany(E[] objects) {
		return getSizeMany(objects, 0);
	}

	/**
	 * The native size_t is read as a long and narrowed to int. A value below zero or above
	 * 2,147,483,647 throws ArithmeticException; for example 3,000,000,000 bytes cannot be returned
	 * as an int.
	 */
	public static <E extends NObject> int getSizeMany(E[] objects, int flags) {
		NObjectArray<NObject> o = new NObjectArray<NObject>(NObject.class, objects);
		try {
			NativeSizeByReference rValue = new NativeSizeByReference();
			NResult.check(NObjectGetSizeMany(o, o.length(), flags, rValue));
			long value = rValue.getValue().longValue();
			if (value < 0 || value > Integer.MAX_VALUE) {
				throw new ArithmeticException();
			}
			return (int) value;
		} finally {
			o.dispose();
		}
	}

	public static <E extends NObject> int saveMany(E[] objects, ByteBuffer buffer) {
		return saveMany(objects, buffer, 0);
	}

	/**
	 * The capacity passed is buffer.remaining(). After success the position advances by the bytes
	 * written: position 10 with 40 bytes written becomes 50, and 40 is returned. If the native
	 * call reports failure, the position is left alone.
	 */
	public static <E extends NObject> int saveMany(E[] objects, ByteBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NObjectArray<NObject> o = new NObjectArray<NObject>(NObject.class, objects);
		try {
			NativeSizeByReference rSize = new NativeSizeByReference();
			NResult.check(NObjectSaveManyToMemoryDst(o, o.length(), buffer, new NativeSize(buffer.remaining()), flags, rSize));
			int size = rSize.getValue().intValue();
			buffer.position(buffer.position() + size);
			return size;
		} finally {
			o.dispose();
		}
	}

	public static <E extends NObject> int saveMany(E[] objects, NBuffer buffer) {
		return saveMany(objects, buffer, 0);
	}

	/**
	 * Native code writes into the NBuffer directly, so there is no Java position to advance; the
	 * count written is returned.
	 */
	public static <E extends NObject> int saveMany(E[] objects, NBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NObjectArray<NObject> o = new NObjectArray<NObject>(NObject.class, objects);
		try {
			NativeSizeByReference rSize = new NativeSizeByReference();
			NResult.check(NObjectSaveManyToMemoryDstN(o, o.length(), buffer.getHandle(), flags, rSize));
			return rSize.getValue().intValue();
		} finally {
			o.dispose();
		}
	}

	/**
	 * Read without a lock in isDisposed; every native call reaches it through getHandle.
	 */
	private volatile HNObject handle;

	/**
	 * Combination of the STATE_* bits. REGISTERED is set and cleared only while holding the
	 * objectMap lock.
	 */
	private int state;
	/**
	 * The one weak reference that goes into objectMap. It is created once per wrapper so dispose
	 * can compare map entries by identity, and it is nulled on dispose.
	 */
	private WeakReference<NObject> weakThis;

	/**
	 * A NULL handle is rejected. NATIVE_ALLOCATED is always set, and OWNS_HANDLE only when the
	 * caller hands over its reference.
	 */
	protected NObject(HNObject handle, boolean claimHandle) {
		if (HNObject.NULL.equals(handle)) {
			throw new NullPointerException("handle");
		}
		this.handle = handle;
		this.state = STATE_NATIVE_ALLOCATED | (claimHandle ? STATE_OWNS_HANDLE : STATE_NONE);
		this.weakThis = new WeakReference<NObject>(this);
	}

	boolean isRegistered() {
		return (state & STATE_REGISTERED) == STATE_REGISTERED;
	}

	WeakReference<NObject> getWeakThis() {
		return weakThis;
	}

	/**
	 * For subclasses that take ownership after construction; a second claim throws instead of
	 * risking a double release.
	 */
	protected void claimHandle() {
		if ((state & STATE_OWNS_HANDLE) == STATE_OWNS_HANDLE) {
			throw new IllegalStateException("The NObject already owns its handle");
		}
		state |= STATE_OWNS_HANDLE;
	}

	@Override
	protected void dispose(boolean disposing) {
		if ((state & STATE_REGISTERED) == STATE_REGISTERED) {
			synchronized (objectMap) {
				state &= ~STATE_REGISTERED;
				if (objectMap.get(handle.getPointer()) == weakThis) {
					objectMap.remove(handle.getPointer());
				}
			}
		}
		if ((state & STATE_NATIVE_ALLOCATED) == STATE_NATIVE_ALLOCATED) {
			state &= ~STATE_NATIVE_ALLOCATED;
			if (!HNObject.NULL.equals(handle) && (state & STATE_OWNS_HANDLE) == STATE_OWNS_HANDLE) {
				NResult.check(NObjectUnref(handle.getPointer()));
			}
		}
		weakThis = null;
	}

	/**
	 * Cached like nativeTypeOf, so wrappers of the same type share one NType while it stays
	 * reachable.
	 */
	public final NType getNativeType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectGetType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		HNObjectByReference rhObject = new HNObjectByReference();
		NResult.check(NObjectClone(getHandle(), rhObject));
		HNObject hObject = rhObject.getValue();
		NObject object = null;
		try {
			object = fromHandle(hObject, NObject.class);
			return object;
		} finally {
			if (object == null) {
				unref(hObject);
			}
		}
	}

	public final void reset() {
		NResult.check(NObjectReset(getHandle()));
	}

	/**
	 * The name wrapper, the returned reference and the NValue are each released in nested finally
	 * blocks, innermost first. The caller receives only the converted Java value, with no native
	 * handle to manage.
	 */
	public Object getProperty(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectGetPropertyN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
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
				unref(hValue);
			}
		} finally {
			hName.dispose();
		}
	}

	public <E> E getProperty(String name, Class<E> cls) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectGetPropertyN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue v = fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					// A null property value makes v null and gives null, as getProperty(String) does.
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
	 * The temporary NValue exists only for the native call and is disposed right after it; if it
	 * is null, toHandle passes a null handle.
	 */
	public void setProperty(String name, Object value) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NObjectSetPropertyN(getHandle(), hName.getHandle(), toHandle(v)));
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
	 * Like setProperty(String, Object), but NValue.fromClass uses cls to choose the conversion
	 * instead of the value's runtime type.
	 */
	public <E> void setProperty(String name, Class<E> cls, E value) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NValue v = NValue.fromClass(cls, value);
			try {
				NResult.check(NObjectSetPropertyN(getHandle(), hName.getHandle(), toHandle(v)));
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		} finally {
			hName.dispose();
		}
	}

	public void resetProperty(String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NResult.check(NObjectResetPropertyN(getHandle(), hName.getHandle()));
		} finally {
			hName.dispose();
		}
	}

	public final NBuffer save() {
		return save(0);
	}

	/**
	 * The native side allocates the buffer; ownership moves to an uncached NBuffer through the
	 * same clear-then-finally handoff.
	 */
	public final NBuffer save(int flags) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectSaveToMemoryN(getHandle(), flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NBuffer value = fromHandle(hValue, NBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public final void save(NStream stream) throws IOException {
		save(stream, 0);
	}

	/**
	 * The status code runs through the same checkUnchecked, checkIO and checkAll chain as
	 * saveMany, which is how IOException reaches the caller.
	 */
	public final void save(NStream stream, int flags) throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NObjectSaveToStream(getHandle(), stream.getHandle(), flags))));
	}

	public final int getSize() {
		return getSize(0);
	}

	/**
	 * Same narrowing as getSizeMany: a size outside 0 to 2,147,483,647 throws ArithmeticException.
	 */
	public final int getSize(int flags) {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NObjectGetSize(getHandle(), flags, rValue));
		long value = rValue.getValue().longValue();
		if (value < 0 || value > Integer.MAX_VALUE) {
			throw new ArithmeticException();
		}
		return (int) value;
	}

	public final int save(ByteBuffer buffer) {
		return save(buffer, 0);
	}

	/**
	 * Unlike saveMany(E[], ByteBuffer, int), the position update sits in finally. It therefore
	 * also runs when NResult.check throws, advancing by whatever size rSize holds at that point.
	 */
	public final int save(ByteBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NativeSizeByReference rSize = new NativeSizeByReference();
		try {
			NResult.check(NObjectSaveToMemoryDst(getHandle(), buffer, new NativeSize(buffer.remaining()), flags, rSize));
			return rSize.getValue().intValue();
		} finally {
			buffer.position(buffer.position() + rSize.getValue().intValue());
		}
	}

	public final int save(NBuffer buffer) {
		return save(buffer, 0);
	}

	public final int save(NBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NativeSizeByReference rSize = new NativeSizeByReference();
		NResult.check(NObjectSaveToMemoryDstN(getHandle(), buffer.getHandle(), flags, rSize));
		return rSize.getValue().intValue();
	}

	/**
	 * A null bag is rejected before any native call.
	 */
	public void captureProperties(NPropertyBag properties) {
		if (properties == null) {
			throw new NullPointerException("properties");
		}
		NResult.check(NObjectCaptureProperties(getHandle(), properties.getHandle()));
	}

	/**
	 * The name, the marshalled parameter array and the result wrapper are released in the reverse
	 * of their creation order through nested finally blocks.
	 */
	public Object invoke(String name, Object[] parameters) {
		NStringWrapper n = new NStringWrapper(name);
		try {
			ObjectArray p = new ObjectArray(parameters);
			try {
				HNObjectByReference rhResult = new HNObjectByReference();
				NResult.check(NObjectInvokeN(getHandle(), n.getHandle(), p, p.length(), rhResult));
				HNObject hResult = rhResult.getValue();
				try {
					NValue result = fromHandle(hResult, NValue.class);
					try {
						// Cleared only after fromHandle has succeeded; if fromHandle throws, the
						// outer finally still unrefs the result handle.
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
	 * The null check comes before the name wrapper is created, so nothing needs disposing on that
	 * path.
	 */
	public Object invoke(String name, NPropertyBag parameters) {
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		NStringWrapper n = new NStringWrapper(name);
		try {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NObjectInvokeWithPropertyBagN(getHandle(), n.getHandle(), parameters.getHandle(), rhResult));
			HNObject hResult = rhResult.getValue();
			try {
				NValue result = fromHandle(hResult, NValue.class);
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
	 * The parameters travel as a single native string rather than as separate values.
	 */
	public Object invoke(String name, String parameters) {
		NStringWrapper n = new NStringWrapper(name);
		try {
			NStringWrapper p = new NStringWrapper(parameters);
			try {
				HNObjectByReference rhResult = new HNObjectByReference();
				NResult.check(NObjectInvokeWithStringN(getHandle(), n.getHandle(), p.getHandle(), rhResult));
				HNObject hResult = rhResult.getValue();
				try {
					NValue result = fromHandle(hResult, NValue.class);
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
	 * NValue.fromListener wraps the listener with this object as its target. The wrapper is
	 * disposed right after the native add, whatever the outcome.
	 */
	public void addListener(String name, EventListener listener) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NValue v = NValue.fromListener(listener, this);
			try {
				NResult.check(NObjectAddHandlerN(getHandle(), hName.getHandle(), toHandle(v)));
			} finally {
				v.dispose();
			}
		} finally {
			hName.dispose();
		}
	}

	/**
	 * A newly built NValue for the same listener and target is passed, not the one used in
	 * addListener.
	 */
	public void removeListener(String name, EventListener listener) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NValue v = NValue.fromListener(listener, this);
			try {
				NResult.check(NObjectRemoveHandlerN(getHandle(), hName.getHandle(), toHandle(v)));
			} finally {
				v.dispose();
			}
		} finally {
			hName.dispose();
		}
	}

	@Override
	public final boolean isDisposed() {
		// Also reports disposed when the handle field is null, beyond the base class's own flag.
		return super.isDisposed() || handle == null;
	}

	public final HNObject getHandle() {
		check();
		return handle;
	}

	/**
	 * Caching is off, so each call with a non-NULL owner builds a new wrapper, and a NULL owner
	 * gives null.
	 */
	public NObject getOwner() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectGetOwnerEx(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NObject value = fromHandle(hValue, true, false, NObject.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public int getFlags() {
		IntByReference rValue = new IntByReference();
		NResult.check(NObjectGetFlags(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setFlags(int value) {
		NResult.check(NObjectSetFlags(getHandle(), value));
	}

	@Override
	public int hashCode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NObjectGetHashCode(getHandle(), rValue));
		return rValue.getValue();
	}

	@Override
	public boolean equals(Object obj) {
		// The reference check and the type check skip the native call; any other NObject is
		// compared by native code.
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof NObject)) {
			return false;
		}
		NObject other = (NObject) obj;
		BooleanByReference rResult = new BooleanByReference();
		NResult.check(NObjectEquals(getHandle(), other.getHandle(), rResult));
		return rResult.getValue();
	}

	/**
	 * null sorts before this object (returns 1), and a non-NObject throws rather than returning a
	 * value.
	 */
	public final int compareTo(Object obj) {
		if (this == obj) {
			return 0;
		}
		if (obj == null) {
			return 1;
		}
		if (!(obj instanceof NObject)) {
			throw new IllegalArgumentException("obj is not an NObject");
		}
		NObject other = (NObject) obj;
		IntByReference rResult = new IntByReference();
		NResult.check(NObjectCompareTo(getHandle(), other.getHandle(), rResult));
		return rResult.getValue();
	}

	@Override
	public final String toString() {
		// A null format is passed on to native code through NStringWrapper.
		return toString(null);
	}

	public final String toString(String format) {
		// A disposed object still prints in Object.toString's form rather than throwing; its
		// identity hash stands in for hashCode, which needs the handle.
		if (isDisposed()) {
			return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
		}
		NStringWrapper f = new NStringWrapper(format);
		try {
			HNStringByReference rhValue = new HNStringByReference();
			NResult.check(NObjectToStringN(getHandle(), f.getHandle(), rhValue));
			// The native string must be freed with NTypes.free after conversion, including when
			// conversion throws.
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

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// The callback handle pairs propertyChangedCallback with this object and the listener; it
		// is freed after registration whether or not the call succeeds.
		HNCallback hPropertyChangedCallback = NTypes.createCallback(propertyChangedCallback, this, listener);
		try {
			NResult.check(NObjectAddPropertyChanged(getHandle(), hPropertyChangedCallback));
		} finally {
			NTypes.free(hPropertyChangedCallback);
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		// Builds a fresh callback handle from the same listener and target for the native removal
		// and frees it afterwards.
		HNCallback hPropertyChangedCallback = NTypes.createCallback(propertyChangedCallback, this, listener);
		try {
			NResult.check(NObjectRemovePropertyChanged(getHandle(), hPropertyChangedCallback));
		} finally {
			NTypes.free(hPropertyChangedCallback);
		}
	}
}

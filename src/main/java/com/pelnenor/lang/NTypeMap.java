/*
 * Maps native type handles to Java classes and back, filling both maps lazily from a queue. Static
 * initializers call the add methods, which fetch the native type handle at once and only queue a
 * request. Requests are published when a get call, under typeMapLock, warms up the expected class
 * and related classes by reflection and drains the queue. Handle lookups fall back to native base
 * types, and class lookups walk interfaces and superclasses. The queue has its own lock so
 * initializers running under typeMapLock can still queue; locks are taken map lock first, then
 * queue.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NStructure;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class NTypeMap {

	static class TypeRegistrationRequest {
		public NTypeReg typeReg;
		public Class<?>[] relatedTypes;
	}

	/**
	 * Classes already warmed up, including ones that failed or had no nativeTypeOf; each class is
	 * tried once until clear is called.
	 */
	private static final HashSet<Class<?>> warmedUpClasses = new HashSet<Class<?>>();
	/**
	 * Guards typeMap, reverseTypeMap and warmedUpClasses during lookups and clear.
	 */
	private static final Object typeMapLock = new Object();
	private static final Deque<TypeRegistrationRequest> typeRegistrationQueue = new ArrayDeque<NTypeMap.TypeRegistrationRequest>();
	/**
	 * Handle pointer to registration; a later registration for the same handle replaces the
	 * earlier one.
	 */
	private static final Hashtable<Pointer, NTypeReg> typeMap = new Hashtable<Pointer, NTypeReg>();
	/**
	 * Class to registration; the first registration queued for a class is kept.
	 */
	private static final Hashtable<Class<?>, NTypeReg> reverseTypeMap = new Hashtable<Class<?>, NTypeReg>();

	static {
		Native.register(NTypeMap.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NObjectUnref(Pointer hObject);

	private static native int NTypeGetBaseType(Pointer hType, PointerByReference rhBaseType);

	/**
	 * True for plain, non-array, non-interface, non-primitive classes; only these are probed for
	 * nativeTypeOf.
	 */
	private static boolean isN(Class<?> cls) {
		return !cls.isArray() && !cls.isInterface() && !cls.isPrimitive();
	}
	
	/**
	 * A class counts as simple when it is primitive or a plain class that is not an object, enum
	 * or listener type and has no type parameters.
	 */
	static boolean isSimple(Class<?> cls) {
		return (cls.isPrimitive() || isN(cls)) && !NObject.class.isAssignableFrom(cls) && !NEnum.class.isAssignableFrom(cls) && !EventListener.class.isAssignableFrom(cls)
				&& cls.getTypeParameters().length == 0;
	}

	static boolean isSimple(NType value) {
		return !value.isEnum() && !value.isObject() && !value.isCallback();
	}

	/**
	 * Runs under typeMapLock. The queue is copied and emptied under its own lock, so static
	 * initializers triggered by warm-up can queue more requests without deadlock.
	 */
	private static void processQueuedTypeRegistrations(Class<?> expectedType) {
		// The expected type is warmed up first so that its static
		// initializer runs even if it has not queued any registration.
		if (expectedType != null) {
			warmUpClass(expectedType);
		}

		// Copy queued type registrations so the queue lock is not held while warming up
		List<TypeRegistrationRequest> typeRegistrations = null;

		synchronized (typeRegistrationQueue) {
			if (typeRegistrationQueue.isEmpty()) {
				return;
			}

			// Create a copy of the queue
			typeRegistrations = new ArrayList<NTypeMap.TypeRegistrationRequest>(typeRegistrationQueue);
			typeRegistrationQueue.clear();
		}

		// Register queued types and warm up their related classes
		boolean anyWarmups = false;
		for (TypeRegistrationRequest request : typeRegistrations) {
			NTypeReg typeReg = request.typeReg;
			// Keyed by the native handle's pointer, which is what get(Pointer, Class) looks up.
			typeMap.put(typeReg.getTypeHandle().getPointer(), typeReg);
			// Keeps the first class mapping; for NRational, whose signed and unsigned types both
			// map to it, the signed one wins.
			if (!reverseTypeMap.containsKey(typeReg.getCls())) {
				reverseTypeMap.put(typeReg.getCls(), typeReg);
			}
			for (Class<?> relatedType : request.relatedTypes) {
				if (!warmedUpClasses.contains(relatedType)) {
					warmUpClass(relatedType);
					anyWarmups = true;
				}
			}
		}
		// Warming up related classes may have queued new registrations
		if (anyWarmups) {
			// Terminates because each class is warmed at most once, so each round warms new
			// classes or finds none.
			processQueuedTypeRegistrations(null);
		}
	}

	/**
	 * Calling a public static nativeTypeOf initializes the class, which runs its static block and
	 * queues its registrations. Every failure is swallowed, and the class stays marked as warmed.
	 */
	private static void warmUpClass(Class<?> cls) {
		// Set.add returns false for a class already present, so repeat calls do nothing.
		if (warmedUpClasses.add(cls) && isN(cls)) {
			Method method = null;
			try {
				method = cls.getDeclaredMethod("nativeTypeOf");
				if (!Modifier.isStatic(method.getModifiers()) || !Modifier.isPublic(method.getModifiers()) || method.getReturnType() != NType.class
						|| method.getParameterTypes().length != 0) {
					method = null;
				}
			} catch (NoSuchMethodException e) {
			} catch (SecurityException e) {
				// Suppress exception
			}
			if (method != null) {
				try {
					// Invoking nativeTypeOf runs the class's static initializer
					method.invoke(null);
					
					// Also calls sibling descriptors such as unsignedNativeTypeOf; nativeTypeOf
					// itself does not match, since the suffix check is case-sensitive.
					for (Method m : cls.getDeclaredMethods()) {
						if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()) && m.getReturnType() == NType.class && m.getParameterTypes().length == 0
								&& m.getName().endsWith("NativeTypeOf")) {
							m.invoke(null);
						}
					}
				} catch (SecurityException e) {
					// Suppress exception
				} catch (IllegalAccessException e) {
					// Suppress exception
				} catch (IllegalArgumentException e) {
					// Suppress exception
				} catch (InvocationTargetException e) {
					// Suppress exception
				}
			}
		}
	}

	/**
	 * When a handle is unknown, asks the native side for its base type and looks that up through
	 * get, repeating up the chain until a match or a null base. The base handle is unreffed after
	 * each step.
	 */
	private static NTypeReg getInternal(Pointer hType) {
		NTypeReg value = null;
		value = typeMap.get(hType);
		if (value == null) {
			PointerByReference rhBaseType = new PointerByReference();
			NResult.check(NTypeGetBaseType(hType, rhBaseType));
			Pointer hBaseType = rhBaseType.getValue();
			if (hBaseType == Pointer.NULL) {
				return null;
			}
			try {
				return get(hBaseType, null);
			} finally {
				NResult.check(NObjectUnref(hBaseType));
			}
		}
		return value;
	}

	/**
	 * The native handle was fetched when typeReg was constructed; a NULL handle is skipped and the
	 * class stays unregistered.
	 */
	private static void add(NTypeReg typeReg, Class<?>... relatedClasses) {
		if (HNObject.NULL.equals(typeReg.getTypeHandle())) {
			return;
		}
		NObject.ensureRegistered();
		synchronized (typeRegistrationQueue) {
			TypeRegistrationRequest request = new TypeRegistrationRequest();
			request.typeReg = typeReg;
			request.relatedTypes = relatedClasses;
			// Requests are queued, so they are processed in registration order.
			typeRegistrationQueue.addLast(request);
		}
	}

	static void clear() {
		synchronized (typeMapLock) {
			// Releases the native reference on each stored type handle before the maps are
			// emptied; later lookups warm classes again.
			for (Map.Entry<Pointer, NTypeReg> v : typeMap.entrySet()) {
				NResult.check(NObjectUnref(v.getKey()));
			}
			typeMap.clear();
			synchronized (typeRegistrationQueue) {
				typeRegistrationQueue.clear();
			}
			warmedUpClasses.clear();
		}
	}

	/**
	 * Drains pending registrations, with expectedClass warmed first, before the handle lookup.
	 */
	static NTypeReg get(Pointer hType, Class<?> expectedClass) {
		NObject.ensureRegistered();
		synchronized (typeMapLock) {
			processQueuedTypeRegistrations(expectedClass);
			return getInternal(hType);
		}
	}

	/**
	 * Returns null when neither the class, its superclasses nor any of their interfaces is
	 * registered. Interfaces recurse through this method, re-entering typeMapLock.
	 */
	static NTypeReg get(Class<?> cls) {
		NObject.ensureRegistered();
		synchronized (typeMapLock) {
			processQueuedTypeRegistrations(cls);
			NTypeReg value = null;
			// Walks up the superclass chain, looking at each class's interfaces and the ones they
			// extend too (listeners are registered under theirs), until a registration is found;
			// enums stop after their own class.
			do {
				value = reverseTypeMap.get(cls);
				if (value != null) {
					return value;
				}
				for (Class<?> i : cls.getInterfaces()) {
					value = get(i);
					if (value != null) {
						return value;
					}
				}
				if (cls.isEnum()) {
					cls = null;
				} else {
					cls = cls.getSuperclass();
				}
			} while (cls != null);
			return value;
		}
	}

	public static <E extends Enum<E> & NEnum> Method getEnumGetMethod(Class<E> cls) {
		try {
			Method method = cls.getMethod("get", int.class);
			// The cast to Object lets a Class<?> be compared with Class<E>, which would otherwise
			// be a compile error.
			if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers()) && (Object) method.getReturnType() == cls) {
				return method;
			} else {
				throw new IllegalArgumentException("cls does not have public static get method returning cls");
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("cls does not have get method");
		}
	}

	/**
	 * getSet is optional, so a missing method gives null, but a wrong signature throws
	 * IllegalArgumentException.
	 */
	public static <E extends Enum<E> & NEnum> Method getEnumGetSetMethod(Class<E> cls) {
		try {
			Method method = cls.getMethod("getSet", int.class);
			if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers()) && method.getReturnType() == EnumSet.class) {
				return method;
			} else {
				throw new IllegalArgumentException("cls does not have public static getSet method returning EnumSet");
			}
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * A missing byte constructor throws IllegalArgumentException; the short, int and long variants
	 * below behave the same.
	 */
	public static <E extends NByteType> Constructor<E> getByteTypeConstructor(Class<E> cls) {
		try {
			Constructor<E> constructor = cls.getConstructor(byte.class);
			if (Modifier.isPublic(constructor.getModifiers())) {
				return constructor;
			} else {
				throw new IllegalArgumentException("cls does not have public constructor with byte");
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("cls does not have get method");
		}
	}

	public static <E extends NShortType> Constructor<E> getShortTypeConstructor(Class<E> cls) {
		try {
			Constructor<E> constructor = cls.getConstructor(short.class);
			if (Modifier.isPublic(constructor.getModifiers())) {
				return constructor;
			} else {
				throw new IllegalArgumentException("cls does not have public constructor with short");
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("cls does not have get method");
		}
	}

	public static <E extends NIntType> Constructor<E> getIntTypeConstructor(Class<E> cls) {
		try {
			Constructor<E> constructor = cls.getConstructor(int.class);
			if (Modifier.isPublic(constructor.getModifiers())) {
				return constructor;
			} else {
				throw new IllegalArgumentException("cls does not have public constructor with int");
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("cls does not have get method");
		}
	}

	public static <E extends NLongType> Constructor<E> getLongTypeConstructor(Class<E> cls) {
		try {
			Constructor<E> constructor = cls.getConstructor(long.class);
			if (Modifier.isPublic(constructor.getModifiers())) {
				return constructor;
			} else {
				throw new IllegalArgumentException("cls does not have public constructor with long");
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("cls does not have get method");
		}
	}

	public static <S extends NStructure<?>> Method getStructureDisposeMethod(Class<S> cls) {
		try {
			Method method = cls.getMethod("dispose", Pointer.class);
			if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers()) && method.getReturnType().equals(void.class)) {
				return method;
			} else {
				throw new IllegalArgumentException("cls does not have public static void dispose method");
			}
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Each add overload builds its registration object immediately, which queries the native type,
	 * and queues it; related classes are warmed when the queue is drained.
	 */
	public static void add(NCore.NativeTypeOf typeOf, Class<?> cls, Class<?>... relatedClasses) {
		add(new NTypeReg(typeOf, cls), relatedClasses);
	}

	public static <E extends Enum<E> & NEnum> void addEnum(NCore.NativeTypeOf typeOf, Class<E> cls, Class<?>... relatedClasses) {
		add(new NEnumReg(typeOf, cls), relatedClasses);
	}

	public static <E extends NByteType> void addByteType(NCore.NativeTypeOf typeOf, Class<E> cls, Class<?>... relatedClasses) {
		add(new NByteTypeReg(typeOf, cls), relatedClasses);
	}

	public static <E extends NShortType> void addShortType(NCore.NativeTypeOf typeOf, Class<E> cls, Class<?>... relatedClasses) {
		add(new NShortTypeReg(typeOf, cls), relatedClasses);
	}

	public static <E extends NIntType> void addIntType(NCore.NativeTypeOf typeOf, Class<E> cls, Class<?>... relatedClasses) {
		add(new NIntTypeReg(typeOf, cls), relatedClasses);
	}

	public static <E extends NLongType> void addLongType(NCore.NativeTypeOf typeOf, Class<E> cls, Class<?>... relatedClasses) {
		add(new NLongTypeReg(typeOf, cls), relatedClasses);
	}

	public static <E> void addStructure(NCore.NativeTypeOf typeOf, Class<E> cls, Class<? extends NStructure<E>> dataClass, Class<?>... relatedClasses) {
		add(new NStructureReg(typeOf, cls, dataClass), relatedClasses);
	}

	public static void add(NCore.NativeTypeOf typeOf, Class<?> cls, NObject.FromHandle fromHandle, Class<?>... relatedClasses) {
		add(new NObjectReg(typeOf, cls, fromHandle), relatedClasses);
	}

	public static void add(NCore.NativeTypeOf typeOf, Class<?> cls, NCallback callback, Class<?>... relatedClasses) {
		add(new NCallbackTypeReg(typeOf, cls, callback), relatedClasses);
	}
}

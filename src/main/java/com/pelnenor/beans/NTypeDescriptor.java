/*
 * Provides static lookups that ask the native library for the methods, properties, events and
 * default property name of an object or of a type, with one overload for each. Each lookup calls a
 * native function, passes its status code to NResult.check, and then wraps the returned handles as
 * Java objects. The static initializer binds the native functions and registers the type callback
 * with NTypeMap.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class NTypeDescriptor {

	static {
		// Binds each native method declared in this class to the core native library through JNA
		// direct mapping.
		Native.register(NTypeDescriptor.class, NCore.NATIVE_LIBRARY);

		// Registers a callback that fetches this type's native handle, listed together with the
		// NTypeDescriptor and NMemberDescriptor classes.
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference rhValue) {
				return NTypeDescriptorTypeOf(rhValue);
			}

		}, NTypeDescriptor.class, NMemberDescriptor.class);
	}

	/**
	 * Each native function returns a status code and fills its out-parameters; the array variants
	 * write a pointer to a block of object handles and a count.
	 */
	private static native int NTypeDescriptorTypeOf(HNObjectByReference rhValue);

	private static native int NTypeDescriptorGetMethods(HNObject hObject, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NTypeDescriptorGetMethodsForType(HNObject hType, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NTypeDescriptorGetProperties(HNObject hObject, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NTypeDescriptorGetPropertiesForType(HNObject hType, PointerByReference rarhValues,
			IntByReference rValueCount);

	private static native int NTypeDescriptorGetDefaultPropertyName(HNObject hObject, HNStringByReference rhValue);

	private static native int NTypeDescriptorGetDefaultPropertyNameForType(HNObject hType, HNStringByReference rhValue);

	private static native int NTypeDescriptorGetEvents(HNObject hObject, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NTypeDescriptorGetEventsForType(HNObject hType, PointerByReference rarhValues, IntByReference rValueCount);

	/**
	 * Fetches the native type handle and wraps it as an NType. Clearing hValue after a successful
	 * wrap keeps the finally block from passing the wrapped handle to unref; if fromHandle throws,
	 * the handle still reaches unref.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeDescriptorTypeOf(rhValue));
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
	 * Once NObjectArray has been built over the handle block, arhValues and valueCount are cleared
	 * so the outer finally does not release the block again; that finally releases it only if the
	 * NObjectArray constructor throws. The array is disposed after getObjectArray builds the Java
	 * array, even if that call fails.
	 */
	public static NMethodDescriptor[] getMethods(NObject obj) {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NTypeDescriptorGetMethods(NObject.toHandle(obj), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NMethodDescriptor> values = new NObjectArray<NMethodDescriptor>(NMethodDescriptor.class, arhValues,
					valueCount);
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NObject.unrefArray(arhValues, valueCount);
		}
	}

	/**
	 * Uses the same ownership steps as the NObject overload, but passes an NType handle to the
	 * ForType native function, so a type can be described without an instance.
	 */
	public static NMethodDescriptor[] getMethods(NType type) {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NTypeDescriptorGetMethodsForType(NObject.toHandle(type), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NMethodDescriptor> values = new NObjectArray<NMethodDescriptor>(NMethodDescriptor.class, arhValues,
					valueCount);
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NObject.unrefArray(arhValues, valueCount);
		}
	}

	/**
	 * Property counterpart of getMethods(NObject), with the same clear-then-dispose order for the
	 * handle block.
	 */
	public static NPropertyDescriptor[] getProperties(NObject obj) {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NTypeDescriptorGetProperties(NObject.toHandle(obj), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NPropertyDescriptor> values = new NObjectArray<NPropertyDescriptor>(NPropertyDescriptor.class,
					arhValues, valueCount);
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NObject.unrefArray(arhValues, valueCount);
		}
	}

	/**
	 * Type-based property lookup; the handle steps match the other array getters.
	 */
	public static NPropertyDescriptor[] getProperties(NType type) {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NTypeDescriptorGetPropertiesForType(NObject.toHandle(type), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NPropertyDescriptor> values = new NObjectArray<NPropertyDescriptor>(NPropertyDescriptor.class,
					arhValues, valueCount);
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NObject.unrefArray(arhValues, valueCount);
		}
	}

	/**
	 * Converts the native string handle to a Java String, then frees the handle in finally, so the
	 * handle is released whether or not the conversion throws.
	 */
	public static String getDefaultPropertyName(NObject obj) {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NTypeDescriptorGetDefaultPropertyName(NObject.toHandle(obj), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Type-based variant of the call above, with the same free-after-convert order.
	 */
	public static String getDefaultPropertyName(NType type) {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NTypeDescriptorGetDefaultPropertyNameForType(NObject.toHandle(type), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Event counterpart of getMethods(NObject), with the same ownership steps.
	 */
	public static NEventDescriptor[] getEvents(NObject obj) {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NTypeDescriptorGetEvents(NObject.toHandle(obj), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NEventDescriptor> values = new NObjectArray<NEventDescriptor>(NEventDescriptor.class, arhValues,
					valueCount);
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NObject.unrefArray(arhValues, valueCount);
		}
	}

	/**
	 * Type-based event lookup, with the same handle steps.
	 */
	public static NEventDescriptor[] getEvents(NType type) {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NTypeDescriptorGetEventsForType(NObject.toHandle(type), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NEventDescriptor> values = new NObjectArray<NEventDescriptor>(NEventDescriptor.class, arhValues,
					valueCount);
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NObject.unrefArray(arhValues, valueCount);
		}
	}

}

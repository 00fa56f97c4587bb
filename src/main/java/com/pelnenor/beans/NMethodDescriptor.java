/*
 * Wraps a native method descriptor so Java code can read its parameter list and return parameter
 * and invoke the method on a target object. The static block binds the native functions and
 * registers the type with NTypeMap, so handles of this type come back as NMethodDescriptor
 * instances. Each invoke overload passes its arguments in a different form: an object array, a
 * property bag or a string. Each then calls the native function, converts the returned NValue to a
 * plain Java object and disposes the temporaries it created, whether or not the call succeeds.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class NMethodDescriptor extends NMemberDescriptor {

	/**
	 * Read-only view over the descriptor's parameters; size and indexed reads go to the native
	 * descriptor because isCache returns false.
	 */
	public static final class ParameterCollection extends NObjectReadOnlyCollection<NParameterDescriptor> {

		protected ParameterCollection(NMethodDescriptor owner) {
			super(NParameterDescriptor.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NMethodDescriptorGetParameter(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NMethodDescriptorGetParameterCount(handle, rValue);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NParameterDescriptor> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		/**
		 * Bulk reads use the variant where the native side allocates the array and reports its
		 * count; the caller-buffer variant and change notifications are unsupported.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NMethodDescriptorGetParameters(handle, rarhValues, rValueCount);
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

	static {
		// Binds the private native methods of this class to the core library; this runs in the
		// static initializer, before any of them can be called.
		Native.register(NMethodDescriptor.class, NCore.NATIVE_LIBRARY);
		// Registers the native type-of function and a factory that wraps incoming handles with
		// claimHandle false, together with the listed related classes.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMethodDescriptorTypeOf(rhValue);
			}
		}, NMethodDescriptor.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMethodDescriptor(handle, false);
			}
		}, NParameterDescriptor.class, NCustomMethodDescriptor.class);
	}

	private static native int NMethodDescriptorTypeOf(HNObjectByReference rhValue);

	private static native int NMethodDescriptorGetParameterCount(HNObject handle, IntByReference rValue);

	private static native int NMethodDescriptorGetParameter(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NMethodDescriptorGetParameters(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NMethodDescriptorGetReturnParameter(HNObject handle, HNObjectByReference rhValue);

	private static native int NMethodDescriptorInvoke(HNObject handle, HNObject hObject, ObjectArray parameters, int parameterCount, HNObjectByReference rhResult);

	private static native int NMethodDescriptorInvokeWithPropertyBag(HNObject handle, HNObject hObject, HNObject hParameters, HNObjectByReference rhResult);

	private static native int NMethodDescriptorInvokeWithStringN(HNObject handle, HNObject hObject, HNString parameters, HNObjectByReference rhResult);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMethodDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing hValue hands ownership to the new wrapper; if fromHandle throws, the
			// finally block still releases the raw handle.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Built once per instance, so getParameters always returns this same view.
	 */
	private final ParameterCollection parameters = new ParameterCollection(this);

	protected NMethodDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public final NParameterDescriptor getReturnParameter() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMethodDescriptorGetReturnParameter(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NParameterDescriptor value = NObject.fromHandle(hValue, NParameterDescriptor.class);
			// Same ownership hand-off as in nativeTypeOf: the raw handle is unreferenced only if
			// wrapping fails.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public final Object invoke(NObject object, Object[] parameters) {
		// The argument array is wrapped for the native call and disposed in the outer finally,
		// even when the call or the result conversion fails.
		ObjectArray _parameters = new ObjectArray(parameters);
		try {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NMethodDescriptorInvoke(getHandle(), toHandle(object), _parameters, _parameters.length(), rhResult));
			HNObject hResult = rhResult.getValue();
			try {
				// The result may be null, so the dispose below is guarded; the NValue is disposed
				// as soon as its Java form has been produced.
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
			_parameters.dispose();
		}
	}

	public final Object invoke(NObject object, NPropertyBag parameters) {
		// Checked up front because parameters.getHandle() is needed for the native call.
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		HNObjectByReference rhResult = new HNObjectByReference();
		NResult.check(NMethodDescriptorInvokeWithPropertyBag(getHandle(), toHandle(object), parameters.getHandle(), rhResult));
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
	}

	public final Object invoke(NObject object, String parameters) {
		// The string is wrapped as a native string for the call and disposed afterwards; how its
		// content maps to parameters is decided by the native invoke.
		NStringWrapper _parameters = new NStringWrapper(parameters);
		try {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NMethodDescriptorInvokeWithStringN(getHandle(), toHandle(object), _parameters.getHandle(), rhResult));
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
			_parameters.dispose();
		}
	}

	public final ParameterCollection getParameters() {
		return parameters;
	}

}

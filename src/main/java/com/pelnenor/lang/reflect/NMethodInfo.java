package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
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

/**
 * Represents method information for a class.
 */
public final class NMethodInfo extends NMemberInfo {

	static {
		// Native bindings come first so the type map can query the method-info type.
		Native.register(NMethodInfo.class, NCore.NATIVE_LIBRARY);
		// Registers NMethodInfo with the type map and names NParameterInfo as a related class.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMethodInfoTypeOf(rhValue);
			}
		}, NMethodInfo.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMethodInfo(handle, false);
			}
		}, NParameterInfo.class);
	}

	/**
	 * Read-only view over the method's parameters; it stores nothing and each access asks the
	 * native side.
	 */
	public static final class ParameterCollection extends NObjectReadOnlyCollection<NParameterInfo> {

		protected ParameterCollection(NMethodInfo owner) {
			super(NParameterInfo.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NMethodInfoGetParameter(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NMethodInfoGetParameterCount(handle, rValue);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NParameterInfo> values,
				int valuesLength) {
			// Only the allocate-and-return form is used for bulk reads (supportsGetAllOut returns
			// true), so the caller-buffer form is never needed.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues,
				IntByReference rValueCount) {
			return NMethodInfoGetParameters(handle, rarhValues, rValueCount);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			// Parameter lists never change, so change notifications cannot be subscribed to.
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
			// With caching off, each read goes to the native object, so results always reflect its
			// current state.
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	private static native int NMethodInfoTypeOf(HNObjectByReference rhValue);

	private static native int NMethodInfoGetParameterCount(HNObject handle, IntByReference rValue);

	private static native int NMethodInfoGetParameter(HNObject handle, int index,
			HNObjectByReference rhValue);

	private static native int NMethodInfoGetParameters(HNObject handle,
			PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NMethodInfoGetNativeName(HNObject handle, HNStringByReference rhValue);

	private static native int NMethodInfoGetReturnParameter(HNObject handle,
			HNObjectByReference rhValue);

	private static native int NMethodInfoInvoke(HNObject handle, HNObject object, ObjectArray args,
			int argCount, HNObjectByReference rhResult);

	private static native int NMethodInfoInvokeWithPropertyBag(HNObject handle, HNObject object,
			HNObject parameters, HNObjectByReference rhResult);

	private static native int NMethodInfoInvokeWithStringN(HNObject handle, HNObject object,
			HNString parameters, HNObjectByReference rhResult);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMethodInfoTypeOf(rhValue));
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
	 * Created once per instance and returned by getParameters, so callers share a single
	 * collection object.
	 */
	private final ParameterCollection parameters = new ParameterCollection(this);

	private NMethodInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Gets native name of the method.
	 *
	 * @return Native name of the method.
	 */
	public String getNativeName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NMethodInfoGetNativeName(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Gets information about the return type of the method.
	 *
	 * @return Information about the return type of the method.
	 */
	public NParameterInfo getReturnParameter() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMethodInfoGetReturnParameter(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NParameterInfo value = fromHandle(hValue, NParameterInfo.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Invokes the method reflected by this instance with the parameters.
	 *
	 * @param object The object on which to invoke the method.
	 * @param parameters The parameters for the methods.
	 * @return The return value of the invoked method.
	 */
	public Object invoke(NObject object, Object[] parameters) {
		// The Java arguments are marshalled into a native array that must be disposed after the
		// call, which the outer finally block does.
		ObjectArray array = new ObjectArray(parameters);
		try {
			HNObjectByReference rhResult = new HNObjectByReference();
			// The array's own length is passed as the count, so the native side never reads past
			// the marshalled arguments.
			NResult.check(NMethodInfoInvoke(getHandle(), toHandle(object), array, array.length(),
			    rhResult));
			HNObject hResult = rhResult.getValue();
			try {
				NValue result = fromHandle(hResult, NValue.class);
				try {
					// Cleared before conversion because the NValue now owns the handle; the inner
					// finally disposes it, even when the result is null.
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
			array.dispose();
		}
	}

	/**
	 * Invokes the method reflected by this instance with the parameters.
	 *
	 * @param object The object on which to invoke the method.
	 * @param parameters The parameters for the methods.
	 * @return The return value of the invoked method.
	 */
	public Object invoke(NObject object, NPropertyBag parameters) {
		// A null bag is rejected here, before getHandle would be called on it.
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		HNObjectByReference rhResult = new HNObjectByReference();
		NResult.check(NMethodInfoInvokeWithPropertyBag(getHandle(), toHandle(object),
		    parameters.getHandle(), rhResult));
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

	/**
	 * Invokes the method reflected by this instance with the parameters.
	 *
	 * @param object The object on which to invoke the method.
	 * @param parameters The parameters for the methods.
	 * @return The return value of the invoked method.
	 */
	public Object invoke(NObject object, String parameters) {
		// The string is wrapped as a native string for the call and disposed in the finally block
		// whether or not the call succeeds.
		NStringWrapper wrapper = new NStringWrapper(parameters);
		try {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NMethodInfoInvokeWithStringN(getHandle(), toHandle(object), wrapper.getHandle(),
			    rhResult));
			HNObject hResult = rhResult.getValue();
			try {
				NValue result = fromHandle(hResult, NValue.class);
				try {
					// Ownership passes to the NValue, which is disposed after conversion; the
					// outer finally then releases nothing.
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
			wrapper.dispose();
		}
	}

	/**
	 * Gets method parameters.
	 *
	 * @return Method parameters.
	 */
	public ParameterCollection getParameters() {
		return parameters;
	}
}

/*
 * Reports details of the host processor through static calls into the native library: vendor name
 * and vendor code, model name, and the family, model and stepping numbers. The static initializer
 * registers the native methods and adds the native type to NTypeMap along with NProcessorInfo and
 * NProcessorVendor. Each getter checks the native result code with NResult.check before reading
 * any output. The class cannot be instantiated.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public final class NProcessorInfo {

	/**
	 * Groups the three numbers from one native call; the constructor is private and there are no
	 * setters, so values come only from getModelInfo.
	 */
	public static final class ModelInfo {
		private int family;
		private int model;
		private int stepping;

		private ModelInfo(int family, int model, int stepping) {
			super();
			this.family = family;
			this.model = model;
			this.stepping = stepping;
		}

		public int getFamily() {
			return family;
		}

		public int getModel() {
			return model;
		}

		public int getStepping() {
			return stepping;
		}

	}

	static {
		Native.register(NProcessorInfo.class, NCore.NATIVE_LIBRARY);
		// Links the native type query to this class and to NProcessorVendor in NTypeMap.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NProcessorInfoTypeOf(rhValue);
			}
		}, NProcessorInfo.class, NProcessorVendor.class);
	}

	private static native int NProcessorInfoTypeOf(HNObjectByReference rhValue);

	/**
	 * The returned type handle belongs to the NType once it is built; hValue is cleared so it is
	 * released only if the conversion fails.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NProcessorInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.<NType>fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private static native int NProcessorInfoGetVendorNameN(HNStringByReference rhValue);

	/**
	 * The native call returns a string handle that is converted to a Java String and then freed in
	 * finally, even if the conversion throws.
	 */
	public static String getVendorName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NProcessorInfoGetVendorNameN(rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	private static native int NProcessorInfoGetVendor(IntByReference rValue);

	/**
	 * The native integer code is mapped to an enum constant through NProcessorVendor.get.
	 */
	public static NProcessorVendor getVendor() {
		IntByReference rValue = new IntByReference();
		NResult.check(NProcessorInfoGetVendor(rValue));
		return NProcessorVendor.get(rValue.getValue());
	}

	private static native int NProcessorInfoGetModelInfo(IntByReference rFamily, IntByReference rModel, IntByReference rStepping);
	/**
	 * All three values come from a single native call, so they describe one consistent query.
	 */
	public static ModelInfo getModelInfo() {
		IntByReference rFamily = new IntByReference();
		IntByReference rModel = new IntByReference();
		IntByReference rStepping = new IntByReference();
		NResult.check(NProcessorInfoGetModelInfo(rFamily, rModel, rStepping));
		return new ModelInfo(rFamily.getValue(), rModel.getValue(), rStepping.getValue());
	}

	private static native int NProcessorInfoGetModelNameN(HNStringByReference rhValue);

	/**
	 * Uses the same pattern as getVendorName: convert the native string, then always free it.
	 */
	public static String getModelName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NProcessorInfoGetModelNameN(rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	private NProcessorInfo() {

	}
}

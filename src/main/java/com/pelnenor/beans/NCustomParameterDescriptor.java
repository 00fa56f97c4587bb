/*
 * Creates and reads custom parameter descriptors backed by the native library. The public
 * constructor runs create, which turns its Java arguments into native strings, values and a
 * name/value array, calls the native constructor and frees every temporary. The constructor then
 * takes ownership of the returned handle (claimHandle true). Handles coming from the native side
 * are wrapped by the registered factory without claiming them. getData reads back the data object
 * that was passed at creation.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public final class NCustomParameterDescriptor extends NParameterDescriptor {

	static {
		Native.register(NCustomParameterDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NCustomParameterDescriptorTypeOf(rhValue);
			}
		}, NCustomParameterDescriptor.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NCustomParameterDescriptor(handle, false);
			}
		});
	}

	private static native int NCustomParameterDescriptorTypeOf(HNObjectByReference rhValue);

	private static native int NCustomParameterDescriptorCreate(HNString hName, HNObject hParameterType, int attributes, HNString hFormat,
			HNObject hDefaultValue, HNObject hMinValue, HNObject hMaxValue, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> stdValues, int stdValuesCount, HNObject hData, HNObjectByReference rHandle);

	private static native int NCustomParameterDescriptorGetData(HNObject hDescriptor, HNObjectByReference rhValue);

	private static HNObject create(String name, NType parameterType, EnumSet<NAttribute> attributes, String format, Object defaultValue,
			Object minValue, Object maxValue, Map.Entry<String, Object>[] stdValues, Object data) {
	    // Only parameterType and attributes are checked here; name, format and the value arguments
	    // go to their wrappers as given.
	    if (parameterType == null) {
			throw new NullPointerException("parameterType");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
	    HNObject value;
		// Each temporary is opened in its own try, so the temporaries are disposed in reverse
		// order of creation even when a later conversion or the native call throws. For example,
		// if maxValue fails to convert, minv, dv, hFormat and hName are still disposed.
		NStringWrapper hName = new NStringWrapper(name);
		try {
	    	NStringWrapper hFormat = new NStringWrapper(format);
	    	try {
				NValue dv = NValue.fromObject(defaultValue);
				try {
					NValue minv = NValue.fromObject(minValue);
					try {
						NValue maxv = NValue.fromObject(maxValue);
						try {
							// The Map.Entry class is cast through Class<?> because a class literal
							// cannot carry the generic String/Object arguments. The entries are
							// packed into NNameValuePairData structures for the native call.
							NStructureArray<Map.Entry<String, Object>, NNameValuePairData> sv = new NStructureArray<Map.Entry<String, Object>, NNameValuePairData>((Class<Map.Entry<String, Object>>) (Class<?>) Map.Entry.class, NNameValuePairData.class, stdValues);
							try {
								NValue d = NValue.fromObject(data);
								try {
			    	    	    	HNObjectByReference rHandle = new HNObjectByReference();
			    	    	    	// The attribute set is passed as a single int from
			    	    	    	// NTypes.getValue, and the pair count is taken from the
			    	    	    	// structure array; with two standard values, sv.length() is 2.
			    	    	    	// NValue wrappers that are null are passed through toHandle as
			    	    	    	// they are.
			    	    	    	NResult.check(NCustomParameterDescriptorCreate(hName.getHandle(), parameterType.getHandle(), NTypes.getValue(attributes), hFormat.getHandle(), toHandle(dv), toHandle(minv), toHandle(maxv), sv, sv.length(), toHandle(d), rHandle));
			    	    	    	// The handle is read only after NResult.check passes. It is
			    	    	    	// returned with no release on this path, which is why the
			    	    	    	// public constructor claims it.
			    	    	    	value = rHandle.getValue();
								} finally {
									if (d != null) {
										d.dispose();
									}
								}
							} finally {
								sv.dispose();
							}
						} finally {
							if (maxv != null) {
								maxv.dispose();
							}
						}
					} finally {
						if (minv != null) {
							minv.dispose();
						}
					}
				} finally {
					if (dv != null) {
						dv.dispose();
					}
				}
	    	} finally {
	    		hFormat.dispose();
	    	}
		} finally {
			hName.dispose();
		}
		return value;
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCustomParameterDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NCustomParameterDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NCustomParameterDescriptor(String name, NType parameterType, EnumSet<NAttribute> attributes, String format, Object defaultValue,
									  Object minValue, Object maxValue, Map.Entry<String, Object>[] stdValues, Object data) {
		this(create(name, parameterType, attributes, format, defaultValue, minValue, maxValue, stdValues, data), true);
	}

	public final Object getData() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCustomParameterDescriptorGetData(getHandle(), rhValue));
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
	}

}

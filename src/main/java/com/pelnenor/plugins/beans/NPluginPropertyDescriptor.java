/*
 * Builds a native property descriptor from Java values. The public constructor calls create, which
 * wraps name and format as native strings, converts the default, minimum, maximum and data objects
 * to NValue, and packs the standard name–value pairs into a structure array. It then calls the
 * native create with all of these, and the returned handle is claimed by the new object. The
 * static initializer registers the type so its handles are wrapped as NPluginPropertyDescriptor,
 * and nativeTypeOf returns the native type.
 */
package com.pelnenor.plugins.beans;

import com.pelnenor.beans.NCustomPropertyDescriptor;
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

/**
 * A property that a Java plugin module declares (NPluginModuleImpl.getProperties).
 */
public final class NPluginPropertyDescriptor extends NCustomPropertyDescriptor {

	static {
		Native.register(NPluginPropertyDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NPluginPropertyDescriptorTypeOf(rhValue);
			}
		}, NPluginPropertyDescriptor.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NPluginPropertyDescriptor(handle, false);
			}
		});
	}

	private static native int NPluginPropertyDescriptorTypeOf(HNObjectByReference rhValue);

	/**
	 * stdValuesCount travels apart from the array; create passes sv.length(), so the two always
	 * agree.
	 */
	private static native int NPluginPropertyDescriptorCreate(HNString hName, HNObject hPropertyType, int attributes, HNString hFormat,
			HNObject hDefaultValue, HNObject hMinValue, HNObject hMaxValue, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> stdValues, int stdValuesCount, HNObject hData, HNObjectByReference rHandle);

	/**
	 * Builds the native descriptor and returns its new handle, which the public constructor then
	 * claims. Each wrapper is released in its own finally block.
	 */
	@SuppressWarnings("unchecked")
	private static HNObject create(String name, NType propertyType, EnumSet<NAttribute> attributes, String format, Object defaultValue,
			Object minValue, Object maxValue, Map.Entry<String, Object>[] stdValues, Object data) {
		// Only propertyType and attributes are checked here; the other arguments go to their
		// wrappers as given.
		if (propertyType == null) {
			throw new NullPointerException("propertyType");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// Each wrapper is opened in its own nested try, so a failure at any step disposes exactly
		// the ones already made, in reverse order of creation.
		NStringWrapper hName = new NStringWrapper(name);
		try {
			NStringWrapper hFormat = new NStringWrapper(format);
			try {
				// The null checks before dispose let a null NValue pass through, and toHandle
				// receives each value either way.
				NValue dv = NValue.fromObject(defaultValue);
				try {
					NValue minv = NValue.fromObject(minValue);
					try {
						NValue maxv = NValue.fromObject(maxValue);
						try {
							// The double cast produces a Class<Map.Entry<String, Object>> from
							// Map.Entry.class, which generics cannot name directly; this is the
							// unchecked cast the method suppresses.
							NStructureArray<Map.Entry<String, Object>, NNameValuePairData> sv = new NStructureArray<Map.Entry<String, Object>, NNameValuePairData>(
									(Class<Map.Entry<String, Object>>) (Class<?>) Map.Entry.class, NNameValuePairData.class, stdValues);
							try {
								NValue d = NValue.fromObject(data);
								try {
									HNObjectByReference rHandle = new HNObjectByReference();
									// NTypes.getValue turns the attribute set into its integer
									// form, and NResult.check runs before the handle is read.
									NResult.check(NPluginPropertyDescriptorCreate(hName.getHandle(), propertyType.getHandle(), NTypes.getValue(attributes), hFormat.getHandle(), toHandle(dv),
											toHandle(minv), toHandle(maxv), sv, sv.length(), toHandle(d), rHandle));
									// The handle is returned unclaimed, and the public constructor
									// passes true so that the new object owns it.
									return rHandle.getValue();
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
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPluginPropertyDescriptorTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing the local leaves the finally block to release the handle only when
			// fromHandle threw.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NPluginPropertyDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NPluginPropertyDescriptor(String name, NType propertyType, EnumSet<NAttribute> attributes, String format, Object defaultValue,
			Object minValue, Object maxValue, Map.Entry<String, Object>[] stdValues, Object data) {
		this(create(name, propertyType, attributes, format, defaultValue, minValue, maxValue, stdValues, data), true);
	}

}

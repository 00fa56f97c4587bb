/*
 * Base wrapper for native member metadata, shared by enum constant, constant, method, property,
 * event and object part info. The static block binds the native functions and registers a factory
 * together with those subclasses. Each accessor calls a native getter with an out-parameter,
 * passes the result code to NResult.check, and then converts the output into a Java value.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.EnumSet;

/**
 * Discovers the attributes of a member and provides access to member metadata.
 */
public class NMemberInfo extends NObject {

	static {
		Native.register(NMemberInfo.class, NCore.NATIVE_LIBRARY);
		// Registers the native type query and a factory that wraps handles as plain NMemberInfo;
		// the subclass list after the factory goes into the same registration.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMemberInfoTypeOf(rhValue);
			}
		}, NMemberInfo.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMemberInfo(handle, false);
			}
		}, NEnumConstantInfo.class, NConstantInfo.class, NMethodInfo.class, NPropertyInfo.class,
				NEventInfo.class, NObjectPartInfo.class);
	}

	private static native int NMemberInfoTypeOf(HNObjectByReference rhValue);

	private static native int NMemberInfoGetDeclaringType(HNObject handle, HNObjectByReference rhValue);

	private static native int NMemberInfoGetName(HNObject handle, HNStringByReference rhValue);

	private static native int NMemberInfoGetAttributes(HNObject handle, IntByReference rValue);

	/**
	 * Gets the NType for this native class; clearing hValue after wrapping leaves the finally
	 * block to release the handle only on failure.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMemberInfoTypeOf(rhValue));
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
	 * Protected so that subclasses can pass their handle and claim flag straight through to
	 * NObject.
	 */
	protected NMemberInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Gets the class that declares this member.
	 *
	 * @return The class that declares this member.
	 */
	public final NType getDeclaringType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMemberInfoGetDeclaringType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Uses the two-argument fromHandle, unlike nativeTypeOf; on success hValue is cleared
			// so the wrapper keeps the reference.
			NType value = fromHandle(hValue, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Gets the name of the current member.
	 *
	 * @return The name of the current member.
	 */
	public final String getName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NMemberInfoGetName(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			// The native string is copied into a Java String here, and the finally block frees the
			// native copy even if conversion throws.
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Gets the attributes associated with this member.
	 *
	 * @return The attributes associated with this member.
	 */
	public final EnumSet<NAttribute> getAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NMemberInfoGetAttributes(getHandle(), rValue));
		// The native call yields a single integer, which NAttribute.getSet decodes into the
		// returned EnumSet.
		return NAttribute.getSet(rValue.getValue());
	}
}

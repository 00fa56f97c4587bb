/*
 * Base registration pairing a native type handle with a Java class. The handle is obtained in the
 * constructor by calling the supplied typeOf and checking its status.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;

class NTypeReg {

	private HNObject hType;
	private Class<?> cls;

	/**
	 * Both arguments are required; the native query runs here, at registration time, not at lookup
	 * time.
	 */
	public NTypeReg(NCore.NativeTypeOf typeOf, Class<?> cls) {
		if (typeOf == null) {
			throw new NullPointerException("typeOf");
		}
		if (cls == null) {
			throw new NullPointerException("type");
		}
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(typeOf.typeOf(rhType));
		this.hType = rhType.getValue();
		this.cls = cls;
	}

	public HNObject getTypeHandle() {
		return hType;
	}

	public Class<?> getCls() {
		return cls;
	}

}

/*
 * Type registration for classes built from a short value, keeping their public short constructor
 * for later instantiation.
 */
package com.pelnenor.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

class NShortTypeReg extends NTypeReg {

	private Constructor<? extends NShortType> constructor;

	public NShortTypeReg(NCore.NativeTypeOf typeOf, Class<? extends NShortType> cls) {
		super(typeOf, cls);
		// Abstract classes cannot be instantiated, so for them no constructor is looked up and
		// getConstructor returns null.
		if (!Modifier.isAbstract(cls.getModifiers())) {
			constructor = NTypeMap.getShortTypeConstructor(cls);
		}
	}

	public Constructor<? extends NShortType> getConstructor() {
		return constructor;
	}

}

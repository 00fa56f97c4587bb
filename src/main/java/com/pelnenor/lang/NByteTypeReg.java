/*
 * Registration for a byte-backed type that keeps the constructor NTypeMap supplies; an abstract
 * class gets none, so getConstructor then returns null.
 */
package com.pelnenor.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

class NByteTypeReg extends NTypeReg {

	private Constructor<? extends NByteType> constructor;

	public NByteTypeReg(NCore.NativeTypeOf typeOf, Class<? extends NByteType> cls) {
		super(typeOf, cls);
		if (!Modifier.isAbstract(cls.getModifiers())) {
			constructor = NTypeMap.getByteTypeConstructor(cls);
		}
	}

	public Constructor<? extends NByteType> getConstructor() {
		return constructor;
	}

}

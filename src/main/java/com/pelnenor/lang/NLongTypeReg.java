/*
 * Registration for a long-backed type that keeps the constructor NTypeMap supplies; an abstract
 * class gets none, so getConstructor then returns null.
 */
package com.pelnenor.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

class NLongTypeReg extends NTypeReg {

	private Constructor<? extends NLongType> constructor;

	public NLongTypeReg(NCore.NativeTypeOf typeOf, Class<? extends NLongType> cls) {
		super(typeOf, cls);
		if (!Modifier.isAbstract(cls.getModifiers())) {
			constructor = NTypeMap.getLongTypeConstructor(cls);
		}
	}

	public Constructor<? extends NLongType> getConstructor() {
		return constructor;
	}

}

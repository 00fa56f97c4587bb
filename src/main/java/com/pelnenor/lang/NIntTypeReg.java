/*
 * Registration for an int-backed type that keeps the constructor NTypeMap supplies; an abstract
 * class gets none, so getConstructor returns null.
 */
package com.pelnenor.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

class NIntTypeReg extends NTypeReg {

	private Constructor<? extends NIntType> constructor;

	public NIntTypeReg(NCore.NativeTypeOf typeOf, Class<? extends NIntType> cls) {
		super(typeOf, cls);
		if (!Modifier.isAbstract(cls.getModifiers())) {
			constructor = NTypeMap.getIntTypeConstructor(cls);
		}
	}

	public Constructor<? extends NIntType> getConstructor() {
		return constructor;
	}

}

/*
 * Registration for a native enum that keeps, from NTypeMap, the reflected get method and, when the
 * enum has one, its getSet method.
 */
package com.pelnenor.lang;

import java.lang.reflect.Method;

class NEnumReg extends NTypeReg {

	private Method getMethod;
	private Method getSetMethod;

	public <E extends Enum<E> & NEnum> NEnumReg(NCore.NativeTypeOf typeOf, Class<E> cls) {
		super(typeOf, cls);
		this.getMethod = NTypeMap.getEnumGetMethod(cls);
		// Null when the enum has no getSet method.
		this.getSetMethod = NTypeMap.getEnumGetSetMethod(cls);
	}

	public Method getGetMethod() {
		return getMethod;
	}

	public Method getGetSetMethod() {
		return getSetMethod;
	}

}

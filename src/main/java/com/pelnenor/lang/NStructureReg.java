/*
 * Type registration for value classes that cross the native boundary through an NStructure data
 * class, keeping that class and its optional static dispose(Pointer) method.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.NStructure;

import java.lang.reflect.Method;

class NStructureReg extends NTypeReg {

	private Class<? extends NStructure<?>> dataClass;
	private Method disposeMethod;

	public <E> NStructureReg(NCore.NativeTypeOf typeOf, Class<E> cls, Class<? extends NStructure<E>> dataClass) {
		super(typeOf, cls);
		if (dataClass == null) {
			throw new NullPointerException("dataClass");
		}
		this.dataClass = dataClass;
		// Null when dataClass has no dispose(Pointer) method; a dispose method that is not public
		// static void makes construction throw IllegalArgumentException.
		this.disposeMethod = NTypeMap.getStructureDisposeMethod(dataClass);
	}

	public Class<? extends NStructure<?>> getDataClass() {
		return dataClass;
	}

	public Method getDisposeMethod() {
		return disposeMethod;
	}

}

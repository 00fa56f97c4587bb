/*
 * A registry entry that adds to NTypeReg the factory wrapping native handles of the registered
 * class; a null factory is rejected at construction.
 */
package com.pelnenor.lang;

class NObjectReg extends NTypeReg {

	private NObject.FromHandle fromHandle;

	public NObjectReg(NCore.NativeTypeOf typeOf, Class<?> cls, NObject.FromHandle fromHandle) {
		super(typeOf, cls);
		if (fromHandle == null) {
			throw new NullPointerException("fromHandle");
		}
		this.fromHandle = fromHandle;
	}

	public NObject.FromHandle getFromHandle() {
		return fromHandle;
	}

}

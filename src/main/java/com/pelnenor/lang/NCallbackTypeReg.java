/*
 * A type registration that also holds an NCallback; a null callback fails at construction with
 * NullPointerException.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.NCallback;

class NCallbackTypeReg extends NTypeReg {

	private NCallback callback;

	public NCallbackTypeReg(NCore.NativeTypeOf typeOf, Class<?> cls, NCallback callback) {
		super(typeOf, cls);
		if (callback == null) {
			throw new NullPointerException("callback");
		}
		this.callback = callback;
	}

	public NCallback getCallback() {
		return callback;
	}

}

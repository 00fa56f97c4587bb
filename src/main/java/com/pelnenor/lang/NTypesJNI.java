/*
 * Declares JNI natives to create and delete JNI global references and turn one back into a local
 * object reference.
 */
package com.pelnenor.lang;

final class NTypesJNI {

	private NTypesJNI() {

	}

	static native long newGlobalRef(Object obj);

	static native void deleteGlobalRef(long ptr);

	static native Object newLocalRef(long ptr);

}

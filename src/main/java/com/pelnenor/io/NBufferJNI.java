/*
 * Declares JNI functions that pin and release byte array elements.
 */
package com.pelnenor.io;

final class NBufferJNI {

	static native long getByteArrayElements(byte[] array);

	static native void releaseByteArrayElements(byte[] array, long elems);

	private NBufferJNI() {
	}
}

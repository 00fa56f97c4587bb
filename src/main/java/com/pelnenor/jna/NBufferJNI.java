/*
 * Declares native methods that get and release a byte array's element address.
 */
package com.pelnenor.jna;

final class NBufferJNI {

	native static long getByteArrayElements(byte[] buffer);
	native static void releaseByteArrayElements(byte[] buffer, long handle);

	private NBufferJNI() {
	}

}

/*
 * Declares two JNI methods: one returns the chars of a Java string as a native address held in a
 * long, and the other releases that address for the same string, so each get must be paired with a
 * release.
 */
package com.pelnenor.jna;

final class NStringJNI {
	private NStringJNI() {
	}

	static native long getStringChars(String s);

	static native void releaseStringChars(String s, long c);
}

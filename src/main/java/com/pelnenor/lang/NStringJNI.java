/*
 * Declares JNI natives that build a String or char array from a memory address and length and that
 * get or release a string's chars by address; the private constructor prevents instances.
 */
package com.pelnenor.lang;

final class NStringJNI {

	static native String newString(long memoryAddress, int length);

    static native char[] newCharArray(long memoryAddress, int length);
    
    static native long getStringChars(String string);
    
    static native void releaseStringChars(String string, long stringChars);

	private NStringJNI() {
		
	}

}

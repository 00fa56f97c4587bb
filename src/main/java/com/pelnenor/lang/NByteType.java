/*
 * A type whose value is a single byte, read through getValue.
 */
package com.pelnenor.lang;

public interface NByteType {

	byte getValue();

}

/*
 * A type whose value is a single int, read through getValue.
 */
package com.pelnenor.lang;

public interface NIntType {

	int getValue();

}

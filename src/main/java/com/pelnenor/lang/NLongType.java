/*
 * A type whose value is a single long, read through getValue.
 */
package com.pelnenor.lang;

public interface NLongType {

	long getValue();

}

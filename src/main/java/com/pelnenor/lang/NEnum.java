/*
 * An enum constant that maps to a native int through getValue.
 */
package com.pelnenor.lang;

public interface NEnum {

	int getValue();

}

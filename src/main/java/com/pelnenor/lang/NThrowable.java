/*
 * Exposes a single integer code carried by the implementing type.
 */
package com.pelnenor.lang;

public interface NThrowable {

	int getCode();

}

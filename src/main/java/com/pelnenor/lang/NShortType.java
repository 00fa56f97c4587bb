/*
 * Exposes a single short value held by the implementing type.
 */
package com.pelnenor.lang;

public interface NShortType {

	short getValue();

}

/*
 * Marker interface: a JNA Callback type with no methods of its own.
 */
package com.pelnenor.jna;

import com.sun.jna.Callback;

public interface NCallback extends Callback {
}

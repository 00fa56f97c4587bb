/*
 * Something whose resources are released by dispose and whose state isDisposed reports.
 */
package com.pelnenor.lang;

public interface NDisposable {

	void dispose();

	boolean isDisposed();

}

/*
 * An exception from the native core that also keeps an external error number, set by the
 * constructor and read back through getExternalError.
 */
package com.pelnenor.lang;

public final class ExternalException extends PelnenorExceptionBase {

	private static final long serialVersionUID = 1L;

	private int externalError;

	ExternalException(int code, int externalError, String message, String callStack, Throwable cause) {
		super(code, message, callStack, cause);
		this.externalError = externalError;
	}

	public int getExternalError() {
		return externalError;
	}

}

/*
 * Final public exception type whose constructors all funnel into the package-private four-argument
 * form.
 */
package com.pelnenor.lang;

public final class PelnenorException extends PelnenorExceptionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The shorter constructors pass null for the call stack, and null for any omitted message or
	 * cause.
	 */
	protected PelnenorException(int code) {
		this(code, null, null, null);
	}

	protected PelnenorException(int code, String message) {
		this(code, message, null, null);
	}

	protected PelnenorException(int code, String message, Throwable cause) {
		this(code, message, null, cause);
	}

	PelnenorException(int code, String message, String callStack, Throwable cause) {
		super(code, message, callStack, cause);
	}

}

/*
 * Runtime exception for native error code -200. The public constructors fix that code and pass no
 * native call stack; the protected one lets RuntimeErrorCreator supply all four values.
 */
package com.pelnenor.lang;

public final class NotActivatedException extends PelnenorExceptionBase implements NThrowable {

	private static final long serialVersionUID = 1L;

	public NotActivatedException() {
		this(-200, null, null, null);
	}

	public NotActivatedException(String message) {
		this(-200, message, null, null);
	}

	public NotActivatedException(String message, Throwable cause) {
		this(-200, message, null, cause);
	}

	protected NotActivatedException(int code, String message, String callStack, Throwable cause) {
		super(code, message, callStack, cause);
	}

}

/*
 * Abstract runtime exception that carries a native error code and an optional native call stack
 * next to the Java trace. It falls back to a message derived from the code when none is given.
 */
package com.pelnenor.lang;

import java.io.PrintStream;
import java.io.PrintWriter;

abstract class PelnenorExceptionBase extends RuntimeException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String callStack;

	protected PelnenorExceptionBase(int code, String message, String callStack, Throwable cause) {
		// A null message is replaced by NError.getDefaultMessage(code) before reaching
		// RuntimeException. So a bare new NotActivatedException() gets the default text for -200.
		super(message == null ? NError.getDefaultMessage(code) : message, cause);
		this.code = code;
		this.callStack = callStack;
	}

	@Override
	public final int getCode() {
		return code;
	}

	@Override
	public final void printStackTrace(PrintStream printstream) {
		// The native call stack, if any, is printed before the Java trace; a null call stack
		// prints nothing.
		if (callStack != null) {
			printstream.print(callStack);
		}
		super.printStackTrace(printstream);
	}

	@Override
	public final void printStackTrace(PrintWriter printstream) {
		if (callStack != null) {
			printstream.print(callStack);
		}
		super.printStackTrace(printstream);
	}

}

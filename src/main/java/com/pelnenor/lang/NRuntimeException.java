/*
 * Runtime exception carrying a native status code and a native call stack text. When printed, the
 * call stack text is written before the usual Java stack trace.
 */
package com.pelnenor.lang;

import java.io.PrintStream;
import java.io.PrintWriter;

final class NRuntimeException extends RuntimeException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String callStack;

	NRuntimeException(int code, String message, String callStack, Throwable cause) {
		// Unlike the sibling exception types, the cause goes straight to the superclass
		// constructor, so a null cause is recorded as set.
		super(message, cause);
		this.callStack = callStack;
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public void printStackTrace(PrintStream s) {
		// Output starts with the native frames, then the JVM trace follows.
		s.print(callStack);
		super.printStackTrace(s);
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		s.print(callStack);
		super.printStackTrace(s);
	}

}

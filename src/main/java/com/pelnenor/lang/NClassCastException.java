/*
 * A ClassCastException that also carries a native error code and a native call stack text, which
 * both printStackTrace overloads print before the Java trace.
 */
package com.pelnenor.lang;

import java.io.PrintStream;
import java.io.PrintWriter;

final class NClassCastException extends ClassCastException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String callStack;

	/**
	 * initCause runs only for a non-null cause, so a null cause leaves the cause unset.
	 */
	NClassCastException(int code, String message, String callStack, Throwable cause) {
		super(message);
		if (cause != null) {
			initCause(cause);
		}
		this.callStack = callStack;
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public void printStackTrace(PrintStream s) {
		s.print(callStack);
		super.printStackTrace(s);
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		s.print(callStack);
		super.printStackTrace(s);
	}

}

package com.pelnenor.util.concurrent;

import com.pelnenor.lang.NThrowable;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeoutException;

final class NTimeoutException extends TimeoutException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private String callStack;
	private int code;

	/**
	 * Constructs an <code>NTimeoutException</code> with the specified detail message.
	 *
	 * @param message - The detail message.
	 * @param cause - The specified cause.
	 * @param callStack - The stack trace printed before this exception's own.
	 * @param code - Unmanaged error code.
	 */
	NTimeoutException(int code, String message, String callStack, Throwable cause) {
		super(message);
		// TimeoutException has only a message constructor, so the cause is attached separately.
		initCause(cause);
		this.callStack = callStack;
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public void printStackTrace(PrintStream printstream) {
		// The unmanaged call stack is printed ahead of the Java stack trace.
		printstream.println(callStack);
		super.printStackTrace(printstream);
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		s.println(callStack);
		super.printStackTrace(s);
	}
}

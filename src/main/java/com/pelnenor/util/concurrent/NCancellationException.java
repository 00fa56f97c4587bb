package com.pelnenor.util.concurrent;

import com.pelnenor.lang.NThrowable;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.concurrent.CancellationException;

final class NCancellationException extends CancellationException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private String callStack;
	private int code;

	/**
	 * Constructs an <code>NCancellationException</code> with the specified detail message.
	 *
	 * @param code - Unmanaged error code.
	 * @param message - The detail message.
	 * @param callStack - The unmanaged stack trace.
	 * @param cause - The specified cause.
	 */
	NCancellationException(int code, String message, String callStack, Throwable cause) {
		super(message);
		// CancellationException has only a message constructor, so the cause is attached
		// separately.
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

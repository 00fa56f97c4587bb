package com.pelnenor.lang;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * OutOfMemoryError that also carries a native error code and a native call stack text.
 */
final class NOutOfMemoryError extends OutOfMemoryError implements NThrowable {

	private static final long serialVersionUID = 1L;
	private int code;
	private String callStack;

	NOutOfMemoryError(int code, String message, String callStack, Throwable cause) {
		super(message);
		// initCause is called only when a cause is given, since the message constructor leaves the
		// cause unset.
		if (cause != null) {
			initCause(cause);
		}
		this.callStack = callStack;
		this.code = code;
	}

	/**
	 * Gets Neurotechnology error code.
	 * @return error code.
	 */
	@Override
	public int getCode() {
		return code;
	}

	/**
	 * Prints this <code>Throwable</code> and its backtrace to the specified
	 * print stream. Backtrace is printed both in Java and native ways.
	 *
	 * @param printstream <code>PrintStream</code> to use for output
	 */
	@Override
	public void printStackTrace(PrintStream printstream) {
		// The native call stack is printed ahead of the Java stack trace.
		printstream.print(callStack);
		super.printStackTrace(printstream);
	}

	/**
	 * Prints this <code>Throwable</code> and its backtrace to the specified
	 * <code>PrintWriter</code>. Backtrace is printed both in Java and native ways.
	 *
	 * @param pw <code>PrintWriter</code> to use for output
	 */
	@Override
	public void printStackTrace(PrintWriter pw) {
		pw.print(callStack);
		super.printStackTrace(pw);
	}
}

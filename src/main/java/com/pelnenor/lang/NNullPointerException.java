package com.pelnenor.lang;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * NullPointerException that also carries a native error code and a native call stack text.
 */
final class NNullPointerException extends NullPointerException implements NThrowable {

	private static final long serialVersionUID = 1L;
	private int code;
	private String callStack;

	NNullPointerException(int code, String message, String paramName, String callStack, Throwable cause) {
		// The message is built from message plus a ParamName entry holding paramName.
		super(NError.getMessage(message, "ParamName", paramName));
		// initCause is called only for a non-null cause, so a missing cause stays unset.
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
		// The native call stack is printed before the Java stack trace.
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

/*
 * An EOFException that carries an integer error code and a call-stack text; both printStackTrace
 * overloads print the call stack before the usual Java trace.
 */
package com.pelnenor.io;

import com.pelnenor.lang.NThrowable;

import java.io.EOFException;
import java.io.PrintStream;
import java.io.PrintWriter;

final class NEOFException extends EOFException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String callStack;

	NEOFException(int code, String message, String callStack, Throwable cause) {
		super(message);
		initCause(cause);
		this.callStack = callStack;
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public void printStackTrace(PrintStream printstream) {
		printstream.println(callStack);
		super.printStackTrace(printstream);
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		s.println(callStack);
		super.printStackTrace(s);
	}

}

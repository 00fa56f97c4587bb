/*
 * Socket exception built from native error data. It keeps the native error code and a native
 * call-stack text, which is printed before the usual Java stack trace.
 */
package com.pelnenor.net;

import com.pelnenor.lang.NThrowable;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.SocketException;

final class NSocketException extends SocketException implements NThrowable  {

	private static final long serialVersionUID = 1L;
	private int code;
	private String callStack;

	NSocketException(int code, String message, String callStack, Throwable cause) {
		super(message);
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
		// The native call stack is printed first, then the Java trace.
		printstream.println(callStack);
		super.printStackTrace(printstream);
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		s.println(callStack);
		super.printStackTrace(s);
	}
	
}

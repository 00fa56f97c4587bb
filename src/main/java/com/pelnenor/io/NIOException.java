/*
 * Carries a native error code and call stack text as an IOException, and both print methods write
 * the stored call stack before the ordinary stack trace.
 */
package com.pelnenor.io;

import com.pelnenor.lang.NError;
import com.pelnenor.lang.NThrowable;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

final class NIOException extends IOException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String callStack;

	NIOException(int code, String message, String fileName, String callStack, Throwable cause) {
		super(NError.getMessage(message, "FileName", fileName));
		// initCause is called only for a non-null cause, so a null cause is never passed to it.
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

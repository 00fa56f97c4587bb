/*
 * Link error carrying a native status code and a native call stack text, whose message labels the
 * extra parameter by code.
 */
package com.pelnenor.lang;

import java.io.PrintStream;
import java.io.PrintWriter;

final class NUnsatisfiedLinkError extends UnsatisfiedLinkError implements NThrowable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String callStack;

	NUnsatisfiedLinkError(int code, String message, String param, String callStack, Throwable cause) {
		// Code -28 labels param as a symbol name, and any other code labels it as a file name.
		// NError.getMessage combines the label with message and param.
		super(NError.getMessage(message, code == -28 ? "SymbolName: " : "FileName: ", param));
		if (cause != null) {
			// initCause is used because UnsatisfiedLinkError has no cause constructor, and only a
			// non-null cause is set so it stays assignable.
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

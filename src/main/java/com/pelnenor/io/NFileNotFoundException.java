/*
 * Wraps a native error code, message and call stack text in a FileNotFoundException, keeping the
 * code for getCode and printing the stored call stack before the Java trace.
 */
package com.pelnenor.io;

import com.pelnenor.lang.NError;
import com.pelnenor.lang.NThrowable;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;

final class NFileNotFoundException extends FileNotFoundException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String callStack;

	NFileNotFoundException(int code, String message, String param, String callStack, Throwable cause) {
		// Codes -21 and -22 label the parameter "FileName: " and any other code labels it "Path:
		// ".
		super(NError.getMessage(message, code != -21 && code != -22 ? "Path: " : "FileName: ", param));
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
		printstream.println(callStack);
		super.printStackTrace(printstream);
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		s.println(callStack);
		super.printStackTrace(s);
	}

}

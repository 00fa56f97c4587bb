/*
 * An IllegalArgumentException that also carries a native error code and a native call stack text,
 * which both printStackTrace overloads print first.
 */
package com.pelnenor.lang;

import java.io.PrintStream;
import java.io.PrintWriter;

final class NIllegalArgumentException extends IllegalArgumentException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String callStack;

	NIllegalArgumentException(int code, String message, String paramName, String callStack, Throwable cause) {
		// The parameter name is folded into the message, e.g. "Argument is not valid (ParamName:
		// count)"; a null name leaves the message as it is.
		super(NError.getMessage(message, "ParamName", paramName));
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

/*
 * An aggregate execution exception that also carries a native error code and a native call-stack
 * text. When printed, it writes the call stack on its own line, then the inherited trace with its
 * numbered causes.
 */
package com.pelnenor.util.concurrent;

import com.pelnenor.lang.NThrowable;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;

final class NAggregateExecutionException extends AggregateExecutionException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String callStack;

	NAggregateExecutionException(int code, String message, String callStack, Collection<? extends Throwable> causes) {
		// The superclass throws NullPointerException if any cause is null.
		super(message, causes);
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

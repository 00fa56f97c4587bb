/*
 * Maps native error codes to I/O exception types: two codes give NIOException, five give
 * NFileNotFoundException and one gives NEOFException, each taking the first cause if there is one.
 * Any other code yields null, and only NEOFException receives no param.
 */
package com.pelnenor.io;

import com.pelnenor.lang.ErrorCreator;

import java.util.Collection;

public final class IOErrorCreator extends ErrorCreator {

	@Override
	protected Throwable create(int code, String message, String param, int externalError, String callStack,
			Collection<? extends Throwable> causes) {
		Throwable cause = causes == null || causes.size() == 0 ? null : causes.iterator().next();
		switch (code) {
		case -29:
		case -14:
			return new NIOException(code, message, param, callStack, cause);
		case -23:
		case -22:
		case -21:
		case -20:
		case -19:
			return new NFileNotFoundException(code, message, param, callStack, cause);
		case -15:
			return new NEOFException(code, message, callStack, cause);
		default:
			return null;
		}
	}

}

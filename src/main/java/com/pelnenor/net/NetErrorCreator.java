/*
 * Turns native error code -31 into an NSocketException; any other code yields null.
 */
package com.pelnenor.net;

import com.pelnenor.lang.ErrorCreator;

import java.util.Collection;

public class NetErrorCreator extends ErrorCreator {

	@Override
	protected Throwable create(int code, String message, String param, int externalError, String callStack, Collection<? extends Throwable> causes) {
		// Only the first cause is kept, and a null or empty collection gives none.
		Throwable cause = (causes == null || causes.size() == 0 ? null : causes.iterator().next());
		switch (code) {
		case -31:
			return new NSocketException(code, message, callStack, cause);
		default:
			return null;
		}
	}

}

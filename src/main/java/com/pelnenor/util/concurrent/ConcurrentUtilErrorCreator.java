/*
 * Turns native concurrency error codes into Java exceptions: -34 gives a cancellation, -33 an
 * aggregate holding every cause, and -30 a timeout. The single-cause types take only the first
 * cause. Any other code yields null.
 */
package com.pelnenor.util.concurrent;

import com.pelnenor.lang.ErrorCreator;

import java.util.ArrayList;
import java.util.Collection;

public class ConcurrentUtilErrorCreator extends ErrorCreator {

	@Override
	protected Throwable create(int code, String message, String param, int externalError, String callStack, Collection<? extends Throwable> causes) {
		Throwable cause = null;
		if (causes != null && causes.size() != 0) {
			cause = causes.iterator().next();
		}
		switch (code) {
			case -34:
				return new NCancellationException(code, message, callStack, cause);
			case -33:
				// Null causes become an empty list because the aggregate constructor rejects a
				// null collection.
				return new NAggregateExecutionException(code, message, callStack, causes == null ? new ArrayList<Throwable>() : causes);
			case -30:
				return new NTimeoutException(code, message, callStack, cause);
		}
		return null;
	}

}

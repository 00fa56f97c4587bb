package com.pelnenor.lang;

import java.util.Collection;

/**
 * Builds the Java exception for a native error; returns null for codes the creator does not own.
 */
public abstract class ErrorCreator {

	/**
	 * Null means the code is not this creator's, and the next creator is tried.
	 */
	protected abstract Throwable create(int code, String message, String param, int externalError, String callStack,
			Collection<? extends Throwable> causes);

}

package com.pelnenor.util.concurrent;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * This exception wraps one or more exceptions that occurred during the execution of a task and provides
 * a single exception instance to represent those exceptions.
 */
public class AggregateExecutionException extends ExecutionException {

	private static final long serialVersionUID = 1L;

	/**
	 * Read-only list of causes. Because AbstractList is extended without overriding set, add or
	 * remove, callers of getCauses get UnsupportedOperationException on any change.
	 */
	private static final class CauseCollection extends AbstractList<Throwable> implements Serializable {

		private static final long serialVersionUID = 1L;

		private ArrayList<Throwable> elements;

		public CauseCollection() {
			elements = new ArrayList<>();
		}

		public CauseCollection(Iterable<? extends Throwable> elements) {
			// The backing list is created first so the loop below can fill it.
			this();
			if (elements == null) {
				throw new NullPointerException("elements");
			}
			for (Throwable t : elements) {
				// A single null element makes the whole constructor throw, so no exception is ever
				// built with a partial list. Order of the input is kept.
				if (t == null)
					throw new NullPointerException("One of the elements is null");
				this.elements.add(t);
			}
		}

		public CauseCollection(Throwable[] elements) {
			this();
			if (elements == null) {
				throw new NullPointerException("elements");
			}
			for (Throwable t : elements) {
				if (t == null)
					throw new NullPointerException("One of the elements is null");
				this.elements.add(t);
			}
		}

		public CauseCollection(Throwable element) {
			this();
			if (element == null) {
				throw new NullPointerException("element");
			}
			elements.add(element);
		}

		@Override
		public Throwable get(int index) {
			return elements.get(index);
		}

		@Override
		public int size() {
			return elements.size();
		}

	}

	private CauseCollection causes;

	/**
	 * Initializes a new instance of the {@code AggregateExecutionException} class with empty causes collection.
	 */
	public AggregateExecutionException() {
		super();
		this.causes = new CauseCollection();
		// This relies on no constructor passing a cause to super. Throwable.initCause throws
		// IllegalStateException if the cause is already set.
		initCause();
	}

	/**
	 * Initializes a new instance of the {@code AggregateExecutionException} class with a specified
	 * collection of inner exceptions that are the cause of this exception.
	 * 
	 * @param causes an {@link Iterable} collection of exceptions.
	 * @throws NullPointerException if {@code causes} collection or any of its elements is {@code null}.
	 */
	public AggregateExecutionException(Iterable<? extends Throwable> causes) {
		this.causes = new CauseCollection(causes);
		initCause();
	}

	/**
	 * Initializes a new instance of the {@code AggregateExecutionException} class with a specified
	 * array of inner exceptions that are the cause of this exception.
	 * 
	 * @param causes an array of exceptions.
	 * @throws NullPointerException if {@code causes} array or any of its elements is {@code null}.
	 */
	public AggregateExecutionException(Throwable[] causes) {
		this.causes = new CauseCollection(causes);
		initCause();
	}

	/**
	 * Initializes a new instance of the {@code AggregateExecutionException} class with a specified
	 * exception that is the cause of this exception.
	 * 
	 * @param cause exception, which is the cause.
	 * @throws NullPointerException if {@code cause} is {@code null}.
	 */
	public AggregateExecutionException(Throwable cause) {
		this.causes = new CauseCollection(cause);
		initCause();
	}

	/**
	 * Initializes a new instance of the {@code AggregateExecutionException} class with empty causes collection
	 * and specified {@code message}.
	 * 
	 * @param message the detail message.
	 */
	public AggregateExecutionException(String message) {
		super(message);
		this.causes = new CauseCollection();
		initCause();
	}

	/**
	 * Initializes a new instance of the {@code AggregateExecutionException} class with a specified error message
	 * and a specified collection of inner exceptions that are the cause of this exception.
	 * 
	 * @param message the error message.
	 * @param causes an {@link Iterable} collection of exceptions.
	 * @throws NullPointerException if {@code causes} collection or any of its elements is {@code null}.
	 */
	public AggregateExecutionException(String message, Iterable<? extends Throwable> causes) {
		super(message);
		this.causes = new CauseCollection(causes);
		initCause();
	}

	/**
	 * Initializes a new instance of the {@code AggregateExecutionException} class with a specified error message
	 * and a specified array of inner exceptions that are the cause of this exception.
	 * 
	 * @param message the error message.
	 * @param causes an array of exceptions.
	 * @throws NullPointerException if {@code causes} array or any of its elements is {@code null}.
	 */
	public AggregateExecutionException(String message, Throwable[] causes) {
		super(message);
		this.causes = new CauseCollection(causes);
		initCause();
	}

	/**
	 * Initializes a new instance of the {@code AggregateExecutionException} class with a specified
	 * detail message and an exception that is the cause of this exception.
	 * 
	 * @param message the error message.
	 * @param cause exception, which is the cause.
	 * @throws NullPointerException if {@code cause} is {@code null}.
	 */
	public AggregateExecutionException(String message, Throwable cause) {
		super(message);
		this.causes = new CauseCollection(cause);
		initCause();
	}

	private void initCause() {
		// With no causes, getCause stays null. Otherwise it returns the first cause, for example
		// the first of three.
		if (causes.size() != 0) {
			initCause(causes.get(0));
		}
	}

	/**
	 * Returns list of exceptions that are the cause of the current exception.
	 * <p>
	 * Multiple causes can be obtained only by this method, by calling {@link #getCause()} method will only return
	 * the first cause, or <code>null</code> if there are no causes.
	 * 
	 * @return list of causes.
	 */
	public List<Throwable> getCauses() {
		// Returns the internal list itself. It cannot be modified through this reference.
		return causes;
	}
	
	@Override
	public void printStackTrace(PrintStream s) {
		// Printed by hand so that every cause appears, not just the single getCause chain.
		s.println(this);
		StackTraceElement[] trace = getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			s.println("\tat " + trace[i]);
		}

		for (int i = 0; i < causes.size(); i++) {
			// Numbers each cause, for example "Caused by[2 of 3]: " before the second of three.
			// Each cause then prints its own full trace.
			s.printf("Caused by[%d of %d]: ", i + 1, causes.size());
			causes.get(i).printStackTrace(s);
		}
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		s.println(this);
		StackTraceElement[] trace = getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			s.println("\tat " + trace[i]);
		}

		for (int i = 0; i < causes.size(); i++) {
			// Same layout as the PrintStream overload, so both outputs stay consistent.
			s.printf("Caused by[%d of %d]: ", i + 1, causes.size());
			causes.get(i).printStackTrace(s);
		}
	}

}

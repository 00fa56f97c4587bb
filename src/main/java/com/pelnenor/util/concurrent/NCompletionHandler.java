package com.pelnenor.util.concurrent;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.HNObject;

import java.nio.channels.CompletionHandler;

/**
 * A handler for consuming the result of an asynchronous operation.
 * 
 * <p>The handler's {@link CompletionHandler#completed(Object, Object) completed} method is invoked when the
 * operation completes. If getting the result or invoking {@code completed} throws, the handler's
 * {@link CompletionHandler#failed(Throwable, Object) failed} method is invoked with that exception.</p>
 * 
 * <p>The {@code attachment} parameter of these handler methods is the {@code attachment} parameter of
 * {@code register} method.</p>
 * 
 * @see CompletionHandler
 */
public final class NCompletionHandler {

	/**
	 * Registers the given handler to be called with the result of the asynchronous operation.
	 * The operation is disposed after the handler has been invoked.
	 *
	 * @param <V>
	 *            the result type
	 * @param <A>
	 *            the type of the attachment
	 * @param hAsyncOperation
	 *            the asynchronous operation
	 * @param attachment
	 *            the object passed to the handler; can be {@code null}
	 * @param handler
	 *            the handler to consume the result
	 */
	public static <V, A> void register(HNObject hAsyncOperation, final A attachment,
			final CompletionHandler<V, ? super A> handler) {
		// Checked before the handle is wrapped, so a null handler throws without a listener being
		// added.
		if (handler == null) {
			throw new NullPointerException("handler");
		}
		final NAsyncOperation<V> asyncOperation = NAsyncOperation.fromHandle(hAsyncOperation);
		asyncOperation.addCompletedListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				try {
					// Any Throwable from get() or from completed() goes to failed(), with the same
					// attachment.
					handler.completed(asyncOperation.get(), attachment);
				} catch (Throwable th) {
					handler.failed(th, attachment);
				} finally {
					// Runs after either handler call, even if failed() throws, so the operation is
					// always disposed once the listener has run.
					asyncOperation.dispose();
				}
			}
		});
	}
}

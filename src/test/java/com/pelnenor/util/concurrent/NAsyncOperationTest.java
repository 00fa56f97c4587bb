/*
 * Checks how an asynchronous integer division, started by invoking DivideAsync on one shared
 * NPartsObject instance, reports its status, result, timeouts, cancellation and faults. It also
 * checks how completion listeners and completion handlers are told of the end, and that
 * AggregateExecutionException survives Java serialization. The source object is created once
 * before all tests and disposed once after them. Each test starts its operations through divide,
 * then blocks on get, a latch or a handler to reach the end state.
 */
package com.pelnenor.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.CompletionHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NType;

public class NAsyncOperationTest {

	/**
	 * Shared by every test, so it must not be used after disposeSource has run.
	 */
	private static NObject source;

	@BeforeClass
	public static void createSource() {
		source = (NObject) NType.getType("NPartsObject").createInstance();
	}

	@AfterClass
	public static void disposeSource() {
		source.dispose();
	}

	/** The stand-in's operation source: completes after delay ms with dividend / divisor. */
	@SuppressWarnings("unchecked")
	private static NAsyncOperation<Integer> divide(int delay, int dividend, int divisor) {
		// The arguments are boxed in the order delay, dividend, divisor; the cast is unchecked
		// because invoke returns an untyped result.
		return (NAsyncOperation<Integer>) source.invoke("DivideAsync", new Object[] { delay, dividend, divisor });
	}

	@Test
	public void completes() throws Exception {
		NAsyncOperation<Integer> op = divide(1000, 17, 5);
		assertEquals(NAsyncStatus.STARTED, op.getStatus());
		assertFalse(op.isDone());
		// get blocks until the 1000 ms delay has passed; 17 / 5 truncates to 3.
		assertEquals(3, (int) op.get());
		assertTrue(op.isDone());
		assertFalse(op.isCancelled());
		assertFalse(op.isFaulted());
		assertEquals(NAsyncStatus.COMPLETED, op.getStatus());
		assertNull(op.getError());
		// Division truncates toward zero, so -17 / 5 gives -3 rather than the floored -4.
		assertEquals(-3, (int) divide(0, -17, 5).get(5, TimeUnit.SECONDS));
	}

	@Test
	public void timeoutAndCancel() throws Exception {
		NAsyncOperation<Integer> op = divide(10000, 1, 1);
		// With 50 the call waits, then times out; with 0 it times out at once. The status stays
		// STARTED both times because the 10000 ms delay is far from over.
		for (long timeout : new long[] { 50, 0 }) {
			try {
				op.get(timeout, TimeUnit.MILLISECONDS);
				fail();
			} catch (TimeoutException e) {
				assertEquals(NAsyncStatus.STARTED, op.getStatus());
			}
		}
		// cancel returns true here only because the operation is still running.
		assertTrue(op.cancel(true));
		assertTrue(op.isCancelled());
		assertTrue(op.isDone());
		assertEquals(NAsyncStatus.CANCELED, op.getStatus());
		try {
			op.get();
			fail();
		} catch (CancellationException e) {
			// expected
		}
		// A timeout of zero only looks: an ended operation gives its result.
		NAsyncOperation<Integer> done = divide(0, 6, 3);
		assertEquals(2, (int) done.get());
		assertEquals(2, (int) done.get(0, TimeUnit.MILLISECONDS));
		// Cancelling an ended operation changes nothing.
		assertFalse(done.cancel(false));
		assertEquals(NAsyncStatus.COMPLETED, done.getStatus());
	}

	@Test
	public void faults() throws Exception {
		// A zero divisor makes the operation fault with an IllegalArgumentException that names the
		// divisor, and get wraps that error in ExecutionException.
		NAsyncOperation<Integer> op = divide(10, 1, 0);
		try {
			op.get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
			assertTrue(e.getCause().getMessage().contains("divisor"));
		}
		assertTrue(op.isFaulted());
		assertTrue(op.isDone());
		assertEquals(NAsyncStatus.FAULTED, op.getStatus());
		assertTrue(op.getError() instanceof IllegalArgumentException);
		// A faulted operation has already ended, so cancel returns false.
		assertFalse(op.cancel(true));
		try {
			// The quotient of Integer.MIN_VALUE by -1 would be 2147483648, one above
			// Integer.MAX_VALUE; the operation is expected to fault with an ArithmeticException.
			divide(0, Integer.MIN_VALUE, -1).get(5, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof ArithmeticException);
		}
	}

	@Test
	public void completedListeners() throws Exception {
		// The 2000 ms delay leaves time to add and remove listeners before the operation ends.
		NAsyncOperation<Integer> op = divide(2000, 8, 2);
		final CountDownLatch told = new CountDownLatch(1);
		final AtomicInteger removedCalls = new AtomicInteger();
		final List<Object> sources = new ArrayList<>();
		op.addCompletedListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				sources.add(e.getSource());
				told.countDown();
			}
		});
		ChangeListener removed = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				removedCalls.incrementAndGet();
			}
		};
		op.addCompletedListener(removed);
		op.removeCompletedListener(removed);
		// The bounded wait makes the test fail instead of hanging if the listener is never called.
		assertTrue(told.await(5, TimeUnit.SECONDS));
		assertEquals(4, (int) op.get());
		// One entry proves that the listener ran exactly once.
		assertEquals(1, sources.size());
		assertEquals(0, removedCalls.get());
		// Added after the end: told at once, before add returns.
		final List<NAsyncStatus> late = new ArrayList<>();
		op.addCompletedListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				late.add(((NAsyncOperation<?>) e.getSource()).getStatus());
			}
		});
		assertEquals(1, late.size());
		assertEquals(NAsyncStatus.COMPLETED, late.get(0));
	}

	/**
	 * Records whichever callback ran, along with its attachment; the latch lets the test wait for
	 * it. The fields are written on the callback thread, and the latch makes those writes visible
	 * to the thread that waited.
	 */
	private static final class Handler implements CompletionHandler<Integer, String> {
		final CountDownLatch done = new CountDownLatch(1);
		Integer result;
		Throwable error;
		String attachment;

		@Override
		public void completed(Integer result, String attachment) {
			this.result = result;
			this.attachment = attachment;
			done.countDown();
		}

		@Override
		public void failed(Throwable exc, String attachment) {
			this.error = exc;
			this.attachment = attachment;
			done.countDown();
		}
	}

	@Test
	public void completionHandler() throws Exception {
		NAsyncOperation<Integer> op = divide(100, 21, 7);
		Handler handler = new Handler();
		// register takes over a +1 handle and disposes it after the handler has run.
		NObject.ref(op.getHandle());
		NCompletionHandler.register(op.getHandle(), "a", handler);
		assertTrue(handler.done.await(5, TimeUnit.SECONDS));
		assertEquals(3, (int) handler.result);
		// The attachment is passed through unchanged, so it is the same instance.
		assertSame("a", handler.attachment);
		assertTrue(op.isDone());

		NAsyncOperation<Integer> faulted = divide(0, 21, 0);
		try {
			faulted.get();
			fail();
		} catch (ExecutionException e) {
			// ended
		}
		// Already ended: the handler runs before register returns.
		handler = new Handler();
		NObject.ref(faulted.getHandle());
		NCompletionHandler.register(faulted.getHandle(), "b", handler);
		// The count is already zero without any wait, which shows the call ran synchronously.
		assertEquals(0, handler.done.getCount());
		// failed receives the same ExecutionException wrapping that get throws, not the bare
		// cause.
		assertTrue(handler.error instanceof ExecutionException);
		assertTrue(handler.error.getCause() instanceof IllegalArgumentException);
		assertEquals("b", handler.attachment);
	}

	@Test
	public void aggregateErrorsSerialize() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ObjectOutputStream o = new ObjectOutputStream(out)) {
			// Two causes of different types are written so that both their count and their order
			// can be checked after reading.
			o.writeObject(new AggregateExecutionException("m", new Throwable[] { new IllegalStateException("a"), new TimeoutException("b") }));
		}
		AggregateExecutionException e = (AggregateExecutionException) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
		assertEquals(2, e.getCauses().size());
		// Index 1 holding the TimeoutException shows that the causes keep their order through the
		// round trip.
		assertEquals("b", e.getCauses().get(1).getMessage());
	}
}

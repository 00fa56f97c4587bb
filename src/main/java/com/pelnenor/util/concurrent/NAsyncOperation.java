/*
 * Wraps a native asynchronous operation as a Java Future. Every query, wait and cancel forwards
 * this object's handle to a JNA-registered native function and checks the status it returns.
 * Waiting passes a one-element handle array to the native wait-any calls, and getRaw then converts
 * the native result value into V. Completion listeners are registered by building a native
 * callback from this object and the listener.
 */
package com.pelnenor.util.concurrent;

import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class NAsyncOperation<V> extends NObject implements Future<V> {

	static {
		// Binds the private static native methods of this class to the core native library through
		// JNA direct mapping.
		Native.register(NAsyncOperation.class, NCore.NATIVE_LIBRARY);
		// Registers the native type-of function, this class, a factory that wraps handles without
		// claiming them, and NAsyncStatus.class with the type map.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NAsyncOperationTypeOf(rhValue);
			}
		}, NAsyncOperation.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NAsyncOperation<>(handle, false);
			}
		}, NAsyncStatus.class);
	}

	/*
	 * NIMPL_API NResult NAsyncOperationTypeOf(HNObject *rhValue);
	 */
	private static native int NAsyncOperationTypeOf(HNObjectByReference rhValue);

	/*
	 * NIMPL_API NResult NAsyncOperationCancel(HNObject hAsyncOperation, NBool runSynchronously);
	 */
	private static native int NAsyncOperationCancel(HNObject hAsyncOperation, boolean runSynchronously);

	/*
	 * NIMPL_API NResult NAsyncOperationWaitAny(HNObject *rhAsyncOperations, int count, int *rIndex);
	 */
	private static native int NAsyncOperationWaitAny(HNObjectByReference rhAsyncOperations, int count, IntByReference rIndex);

	/*
	 * NIMPL_API NResult NAsyncOperationWaitAnyTimed(HNObject *rhAsyncOperations, int count, int timeoutMilliseconds, int *rIndex);
	 */
	private static native int NAsyncOperationWaitAnyTimed(HNObjectByReference rhAsyncOperations, int count, int timeoutMilliseconds, IntByReference rIndex);

	/*
	 * NIMPL_API NResult NAsyncOperationGetResult(HNObject hAsyncOperation, HNObject *rhValue);
	 */
	private static native int NAsyncOperationGetResult(HNObject hAsyncOperation, HNObjectByReference rhValue);

	/*
	 * NIMPL_API NResult NAsyncOperationGetStatus(HNObject hAsyncOperation, NAsyncStatus *rValue);
	 */
	private static native int NAsyncOperationGetStatus(HNObject hAsyncOperation, IntByReference rValue);

	/*
	 * NIMPL_API NResult NAsyncOperationIsCompleted(HNObject hAsyncOperation, NBool *rValue);
	 */
	private static native int NAsyncOperationIsCompleted(HNObject hAsyncOperation, BooleanByReference rValue);

	/*
	 * NIMPL_API NResult NAsyncOperationIsCanceled(HNObject hAsyncOperation, NBool *rValue);
	 */
	private static native int NAsyncOperationIsCanceled(HNObject hAsyncOperation, BooleanByReference rValue);

	/*
	 * NIMPL_API NResult NAsyncOperationIsFaulted(HNObject hAsyncOperation, NBool *rValue);
	 */
	private static native int NAsyncOperationIsFaulted(HNObject hAsyncOperation, BooleanByReference rValue);

	/*
	 * NIMPL_API NResult NAsyncOperationGetError(HNObject hAsyncOperation, HNObject *rhValue);
	 */
	private static native int NAsyncOperationGetError(HNObject hAsyncOperation, HNObjectByReference rhValue);

	/*
	 * NIMPL_API NResult NAsyncOperationAddCompleted(HNObject hAsyncOperation, HNCallback hCallback);
	 */
	private static native int NAsyncOperationAddCompleted(HNObject hAsyncOperation, HNCallback hCallback);

	/*
	 * NIMPL_API NResult NAsyncOperationRemoveCompleted(HNObject hAsyncOperation, HNCallback hCallback);
	 */
	private static native int NAsyncOperationRemoveCompleted(HNObject hAsyncOperation, HNCallback hCallback);

	@SuppressWarnings("unchecked")
	public static <V> NAsyncOperation<V> fromHandle(HNObject hAsyncOperation) {
		return fromHandle(hAsyncOperation, NAsyncOperation.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NAsyncOperationTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Once the NType holds the handle, the local is cleared so the finally unrefs it only
			// if wrapping failed.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	NAsyncOperation(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	@SuppressWarnings("unchecked")
	private V getRaw() throws ExecutionException {
		// Checked first, so a canceled operation throws CancellationException without querying a
		// result.
		if (isCancelled()) {
			throw new CancellationException();
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		// The result code passes through checkUnchecked, checkExecution and checkAll in that
		// order, so a failing status throws before the result handle is read.
		NResult.checkAll(NResult.checkExecution(NResult.checkUnchecked(NAsyncOperationGetResult(getHandle(), rhValue))));
		HNObject hValue = rhValue.getValue();
		NValue value = null;
		try {
			value = NObject.fromHandle(hValue, NValue.class);
			// Clearing the local leaves cleanup to the NValue; the wrapper is disposed after
			// conversion whether or not toObject succeeds.
			hValue = null;
			return (V) NValue.toObject(value);
		} finally {
			NObject.unref(hValue);
			if (value != null) {
				value.dispose();
			}
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Requests cancellation with runSynchronously set to true, then returns the canceled flag
		// read back from native.
		NResult.check(NAsyncOperationCancel(getHandle(), true));
		return isCancelled();
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		HNObjectByReference rhThis = new HNObjectByReference();
		rhThis.setValue(getHandle());
		IntByReference rResult = new IntByReference();
		// Waits on a one-element array holding only this handle, so the returned index is not
		// needed.
		NResult.check(NAsyncOperationWaitAny(rhThis, 1, rResult));
		return getRaw();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		HNObjectByReference rhThis = new HNObjectByReference();
		rhThis.setValue(getHandle());
		// A raw timeout of -1 is passed unchanged as -1 with no unit conversion. Any other value
		// is converted to milliseconds and must fit an int. For example, 5 SECONDS gives 5000,
		// while a negative value or one above 2147483647 ms throws.
		int timeoutMilliseconds = -1;
		if (timeout != -1) {
			long ms = unit.toMillis(timeout);
			if (ms < 0 || ms > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("timeout is out of range");
			}
			timeoutMilliseconds = (int) ms;
		}
		IntByReference rResult = new IntByReference();
		NResult.check(NAsyncOperationWaitAnyTimed(rhThis, 1, timeoutMilliseconds, rResult));
		int result = rResult.getValue();
		// Index 0 is this operation, the only element waited on; any other index is reported as
		// TimeoutException.
		if (result == 0) {
			return getRaw();
		}
		throw new TimeoutException();
	}

	public final NAsyncStatus getStatus() {
		IntByReference rValue = new IntByReference();
		NResult.check(NAsyncOperationGetStatus(getHandle(), rValue));
		return NAsyncStatus.get(rValue.getValue());
	}

	@Override
	public boolean isDone() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NAsyncOperationIsCompleted(getHandle(), rValue));
		return rValue.getValue();
	}

	@Override
	public boolean isCancelled() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NAsyncOperationIsCanceled(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isFaulted() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NAsyncOperationIsFaulted(getHandle(), rValue));
		return rValue.getValue();
	}

	public Throwable getError() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NAsyncOperationGetError(getHandle(), rhValue));
		try {
			// NError.get builds the Throwable from the handle before the finally releases the
			// native reference.
			return NError.get(rhValue.getValue());
		} finally {
			NObject.unref(rhValue.getValue());
		}
	}

	public void addCompletedListener(ChangeListener listener) {
		// The callback handle is freed in the finally whether or not the native registration
		// succeeds.
		HNCallback hCompletedCallback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NAsyncOperationAddCompleted(getHandle(), hCompletedCallback));
		} finally {
			NTypes.free(hCompletedCallback);
		}
	}

	public void removeCompletedListener(ChangeListener listener) {
		// Removal builds a new callback from the same callback, this object and the listener to
		// name the registration to drop.
		HNCallback hCompletedCallback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NAsyncOperationRemoveCompleted(getHandle(), hCompletedCallback));
		} finally {
			NTypes.free(hCompletedCallback);
		}
	}
}

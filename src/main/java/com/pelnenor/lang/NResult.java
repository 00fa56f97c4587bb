package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Negative results are errors. The check stages are chained, e.g.
 * checkAll(checkIO(checkUnchecked(r))): each stage throws the error only if it is of its kind,
 * otherwise the error stays pending for the calling thread and the next stage gets it.
 */
public final class NResult {

	/**
	 * An error a check stage let through, tied to the result that produced it.
	 */
	private static final class PendingError {
		final int result;
		final Throwable error;

		PendingError(int result, Throwable error) {
			this.result = result;
			this.error = error;
		}
	}

	/**
	 * Per thread. It holds at most one parked error, and a newer stage replaces it.
	 */
	private static final ThreadLocal<PendingError> pendingError = new ThreadLocal<PendingError>();

	static {
		Native.register(NResult.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NErrorGetLast(HNObjectByReference rhError);

	private static native void NErrorClearLast();

	private static native int NErrorSetLastN(int code, HNString hMessage, HNString hParam, int externalError, Pointer pThrowable, Pointer pThrowableFreeProc);

	private NResult() {
	}

	/**
	 * The pending error of this result, else the thread's native last error (then cleared), else
	 * one built from the code alone.
	 */
	private static Throwable getError(int result) {
		// The pending error is removed whether or not it matches, so a stale one is dropped after
		// one lookup.
		PendingError p = pendingError.get();
		if (p != null) {
			pendingError.remove();
			// It matches by result value only. A different negative result falls through to the
			// native last error.
			if (p.result == result) {
				return p.error;
			}
		}
		HNObjectByReference rhError = new HNObjectByReference();
		// A failing NErrorGetLast counts as no last error, so it does not raise a second error.
		HNObject hError = NErrorGetLast(rhError) < 0 ? HNObject.NULL : rhError.getValue();
		if (HNObject.NULL.equals(hError)) {
			// Built from the code alone, with the default message and no param, external error,
			// call stack or causes.
			return NError.create(result, null, null, 0, null, null);
		}
		// Cleared before conversion, so a later check does not pick up this error again.
		NErrorClearLast();
		try {
			return NError.get(hError);
		} finally {
			// The handle is released even if conversion throws.
			NObject.unref(hError);
		}
	}

	/**
	 * Maps a Java throwable to a negative core code. Subclasses are tested before their
	 * superclasses, so FileNotFoundException and EOFException come before IOException.
	 */
	private static int getCode(Throwable th) {
		// An NThrowable's own code is used only when negative. Zero or positive falls through to
		// the class tests.
		if (th instanceof NThrowable && ((NThrowable) th).getCode() < 0) {
			return ((NThrowable) th).getCode();
		} else if (th instanceof NullPointerException) {
			return -3;
		} else if (th instanceof IllegalArgumentException) {
			return -10;
		} else if (th instanceof IndexOutOfBoundsException) {
			return -9;
		} else if (th instanceof UnsupportedOperationException) {
			return -5;
		} else if (th instanceof CancellationException) {
			// Checked before IllegalStateException, its superclass.
			return -34;
		} else if (th instanceof IllegalStateException) {
			return -7;
		} else if (th instanceof ArithmeticException) {
			return -8;
		} else if (th instanceof ClassCastException) {
			return -18;
		} else if (th instanceof OutOfMemoryError) {
			return -4;
		} else if (th instanceof SecurityException) {
			return -24;
		} else if (th instanceof FileNotFoundException) {
			return -19;
		} else if (th instanceof EOFException) {
			return -15;
		} else if (th instanceof IOException) {
			return -14;
		} else if (th instanceof TimeoutException) {
			return -30;
		} else {
			return -1;
		}
	}

	/**
	 * Throws any error: RuntimeException and Error as they are, a checked exception wrapped in a
	 * PelnenorException.
	 */
	public static int check(int result) {
		// Non-negative results pass through unchanged, e.g. a count of 5.
		if (result < 0) {
			Throwable th = getError(result);
			if (th instanceof RuntimeException) {
				throw (RuntimeException) th;
			}
			if (th instanceof Error) {
				throw (Error) th;
			}
			// It takes the NThrowable's code when there is one, else the raw result.
			throw new PelnenorException(th instanceof NThrowable ? ((NThrowable) th).getCode() : result, th.getMessage(), th);
		}
		return result;
	}

	public static int checkUnchecked(int result) {
		if (result < 0) {
			Throwable th = getError(result);
			if (th instanceof RuntimeException) {
				throw (RuntimeException) th;
			}
			if (th instanceof Error) {
				throw (Error) th;
			}
			// A checked error is parked with this result. The chain must end in checkAll or check,
			// or the error is never thrown.
			pendingError.set(new PendingError(result, th));
		}
		return result;
	}

	public static int checkIO(int result) throws IOException {
		if (result < 0) {
			Throwable th = getError(result);
			if (th instanceof IOException) {
				throw (IOException) th;
			}
			// Every other error, unchecked ones too, is parked for the next stage.
			pendingError.set(new PendingError(result, th));
		}
		return result;
	}

	public static int checkExecution(int result) throws ExecutionException {
		if (result < 0) {
			Throwable th = getError(result);
			if (th instanceof ExecutionException) {
				throw (ExecutionException) th;
			}
			// Every other error, unchecked ones too, is parked for the next stage.
			pendingError.set(new PendingError(result, th));
		}
		return result;
	}

	/**
	 * Ends a chain of check stages; throws whatever error is left as check does.
	 */
	public static int checkAll(int result) {
		return check(result);
	}

	/**
	 * For Java callbacks called from native code: makes th the thread's last error and returns its
	 * (negative) code, which the callback returns. The native call that ran the callback fails
	 * with that code and its check throws th itself. Never throws.
	 */
	public static int setLastError(Throwable th) {
		// Computed first, so the catch below can still return it.
		int code = getCode(th);
		try {
			Pointer pThrowableFreeProc = NTypes.getPointerForCallback(NTypes.getPointerFreeProc());
			HNString hMessage = NTypes.toNativeString(th.getMessage());
			try {
				// The native error owns the global reference from here and frees it through the
				// free proc.
				return NErrorSetLastN(code, hMessage, HNString.NULL, 0, NTypes.getPointerForObject(th), pThrowableFreeProc);
			} finally {
				NTypes.free(hMessage);
			}
		} catch (Throwable e) {
			// Any failure, even an Error, still returns the code. The thread's last error then may
			// not hold th.
			return code;
		}
	}

}

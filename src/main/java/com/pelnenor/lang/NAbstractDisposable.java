package com.pelnenor.lang;

/**
 * Runs dispose(true) once on dispose or close, and dispose(false) from the finalizer if the object
 * was never disposed.
 */
public abstract class NAbstractDisposable implements NDisposable {

	/**
	 * Cleared after the first successful dispose, so dispose(boolean) never runs twice.
	 */
	private boolean needsDispose = true;

	protected abstract void dispose(boolean disposing);

	protected void check() {
		if (isDisposed()) {
			throw new IllegalStateException("Allocated resources were released previously");
		}
	}

	@Override
	protected void finalize() {
		if (!isDisposed()) {
			dispose(false);
			needsDispose = false;
		}
	}

	@Override
	public void dispose() {
		// If dispose(true) throws, the object stays undisposed, and a later dispose or the
		// finalizer tries again.
		if (!isDisposed()) {
			dispose(true);
			needsDispose = false;
		}
	}

	public void close() {
		dispose();
	}

	@Override
	public boolean isDisposed() {
		return !needsDispose;
	}

}

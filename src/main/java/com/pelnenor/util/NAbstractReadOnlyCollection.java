package com.pelnenor.util;

import com.pelnenor.lang.NObject;

import java.util.AbstractCollection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only collection whose items are read by index from the owner's native object.
 *
 * @param <E>
 *            the type of the elements in this collection
 */
public abstract class NAbstractReadOnlyCollection<E> extends AbstractCollection<E> {

	protected final NObject owner;

	protected NAbstractReadOnlyCollection(NObject owner) {
		if (owner == null) {
			throw new NullPointerException("owner");
		}
		this.owner = owner;
	}

	protected abstract E getInternal(int index);

	public E get(int index) {
		// No bounds check here. getInternal decides what an out-of-range index does.
		return getInternal(index);
	}

	/**
	 * Views of a Java-tracked owner return the owner's count so that their iterators fail fast.
	 */
	protected int getModCount() {
		// With the default 0, iterators never throw ConcurrentModificationException.
		return 0;
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			private int index;
			// Read once when the iterator is made. Each later next compares against it.
			private final int expectedModCount = getModCount();

			@Override
			public boolean hasNext() {
				// size() is read on each call, so the bound follows the current item count.
				return index < size();
			}

			@Override
			public E next() {
				if (getModCount() != expectedModCount) {
					throw new ConcurrentModificationException();
				}
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return getInternal(index++);
			}
		};
	}

}

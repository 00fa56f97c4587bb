package com.pelnenor.util;

import com.pelnenor.lang.NObject;

import java.util.AbstractCollection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Collection whose items are kept by index in the owner's native object. Every change goes
 * through touch, so iterators fail fast.
 *
 * @param <E>
 *            the type of the elements in this collection
 */
public abstract class NAbstractCollection<E> extends AbstractCollection<E> {

	protected final NObject owner;
	/**
	 * Counts only changes made through touch. Only inequality is ever tested, so wrapping on
	 * overflow does no harm.
	 */
	private int modCount;

	protected NAbstractCollection(NObject owner) {
		if (owner == null) {
			throw new NullPointerException("owner");
		}
		this.owner = owner;
	}

	protected void touch() {
		modCount++;
	}

	protected int getModCount() {
		return modCount;
	}

	protected abstract E getInternal(int index);

	protected abstract void setInternal(int index, E item);

	/**
	 * Returns the index at which the item was added.
	 */
	protected abstract int addInternal(E item);

	protected abstract void addInternal(int index, E item);

	protected abstract void removeInternal(int index);

	/**
	 * Returns the index the item had, or -1 when it was not found.
	 */
	protected int removeInternal(E item) {
		// Linear search with equals, so only the first equal item is removed.
		int index = indexOf(item);
		if (index != -1) {
			removeInternal(index);
		}
		return index;
	}

	protected abstract void removeRangeInternal(int index, int count);

	protected abstract void clearInternal();

	public int indexOf(Object o) {
		int size = size();
		for (int i = 0; i < size; i++) {
			// Every comparison reads the item through getInternal. A null argument matches only
			// null items.
			E item = getInternal(i);
			if (o == null ? item == null : o.equals(item)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean add(E item) {
		addInternal(item);
		// Counted after addInternal returns, so a failing add does not invalidate open iterators.
		touch();
		return true;
	}

	@Override
	public boolean remove(Object o) {
		return removeEx(o) != -1;
	}

	/**
	 * Returns the index the object had, or -1 when it was not found.
	 */
	@SuppressWarnings("unchecked")
	public int removeEx(Object o) {
		int index = removeInternal((E) o);
		// Only an actual removal counts as a change. A missing object leaves iterators valid.
		if (index != -1) {
			touch();
		}
		return index;
	}

	@Override
	public void clear() {
		clearInternal();
		// Counted even when the collection was already empty.
		touch();
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			private int index;
			private int lastIndex = -1;
			private int expectedModCount = getModCount();

			@Override
			public boolean hasNext() {
				// size() is read on each call, so the bound follows removals made through this
				// iterator.
				return index < size();
			}

			@Override
			public E next() {
				// The change check comes before the end check, so a modified collection reports
				// the modification rather than NoSuchElementException.
				if (getModCount() != expectedModCount) {
					throw new ConcurrentModificationException();
				}
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				lastIndex = index;
				return getInternal(index++);
			}

			@Override
			public void remove() {
				// Only one remove per next. A second call throws until next is called again.
				if (lastIndex == -1) {
					throw new IllegalStateException();
				}
				if (getModCount() != expectedModCount) {
					throw new ConcurrentModificationException();
				}
				removeInternal(lastIndex);
				touch();
				// The following item is expected at the removed slot, so the cursor steps back to
				// it.
				index = lastIndex;
				lastIndex = -1;
				// Takes up its own change so this iterator keeps working. Other open iterators
				// fail on their next call.
				expectedModCount = getModCount();
			}
		};
	}

}

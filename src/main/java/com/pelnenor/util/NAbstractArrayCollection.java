package com.pelnenor.util;

import com.pelnenor.lang.NObject;

/**
 * Items of the arrays kept in the owner's native object, addressed by base index (the array in
 * the base collection) and index (the item in that array).
 *
 * @param <E>
 *            the type of the array items
 * @param <EBase>
 *            the type of the items of the base collection
 */
public abstract class NAbstractArrayCollection<E, EBase> {

	protected final Class<E> cls;
	protected final NObject owner;
	protected final NAbstractCollection<EBase> baseCollection;

	/**
	 * All three arguments are required. A null throws NullPointerException naming the argument.
	 */
	protected NAbstractArrayCollection(Class<E> cls, NObject owner, NAbstractCollection<EBase> baseCollection) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		if (owner == null) {
			throw new NullPointerException("owner");
		}
		if (baseCollection == null) {
			throw new NullPointerException("baseCollection");
		}
		this.cls = cls;
		this.owner = owner;
		this.baseCollection = baseCollection;
	}

	/**
	 * The flags default to equality on and bulk reads off. Subclasses change them by overriding.
	 */
	protected boolean supportsEquality() {
		return true;
	}

	protected boolean supportsGetAll() {
		return false;
	}

	protected boolean supportsGetAllOut() {
		return false;
	}

	/**
	 * baseIndex picks an array through baseCollection, and index picks the item within that array.
	 */
	protected abstract E getInternal(int baseIndex, int index);

	/**
	 * Fills the array and returns the number of items written.
	 */
	protected abstract int getAllInternal(int baseIndex, E[] items);

	protected abstract E[] getAllOutInternal(int baseIndex);

	protected abstract void setInternal(int baseIndex, int index, E item);

	protected abstract void addPlainInternal(int baseIndex, E item);

	/**
	 * Returns the index at which the item was added.
	 */
	protected abstract int addWithOutIndexInternal(int baseIndex, E item);

	protected abstract void addInternal(int baseIndex, int index, E item);

	/**
	 * Returns the index the item had, or -1 when it was not found.
	 */
	protected abstract int removeWithOutIndexInternal(int baseIndex, E item);

}

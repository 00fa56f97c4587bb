/*
 * Carries one collection change to listeners: the action, plus an index and an item list for the
 * new side and for the old side, all fixed at construction and read back through getters.
 */
package com.pelnenor.util.event;

import com.pelnenor.util.NCollectionChangedAction;

import java.util.EventObject;
import java.util.List;

public class NCollectionChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private NCollectionChangedAction action;
	private int newIndex;
	private List<?> newItems;
	private int oldIndex;
	private List<?> oldItems;

	/**
	 * Each index must be -1 or more, or IllegalArgumentException is thrown, and a null action
	 * throws NullPointerException. The item lists are not checked, so either may be null, and they
	 * are stored as given.
	 */
	public NCollectionChangeEvent(Object source, NCollectionChangedAction action, int newIndex, List<?> newItems, int oldIndex, List<?> oldItems) {
		super(source);
		if (action == null) {
			throw new NullPointerException("action");
		}
		if (newIndex < -1) {
			throw new IllegalArgumentException("newIndex is less than -1");
		}
		if (oldIndex < -1) {
			throw new IllegalArgumentException("oldIndex is less than -1");
		}
		this.action = action;
		this.newIndex = newIndex;
		this.newItems = newItems;
		this.oldIndex = oldIndex;
		this.oldItems = oldItems;
	}

	public NCollectionChangedAction getAction() {
		return action;
	}

	public int getNewIndex() {
		return newIndex;
	}

	public List<?> getNewItems() {
		return newItems;
	}

	public int getOldIndex() {
		return oldIndex;
	}

	public List<?> getOldItems() {
		return oldItems;
	}

}

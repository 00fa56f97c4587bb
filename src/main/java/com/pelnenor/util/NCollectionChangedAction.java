package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

/**
 * Describes the action that caused a collection change event.
 */
public enum NCollectionChangedAction implements NEnum {

	/**
	 * An item is added to a collection.
	 */
	ADD(0),
	/**
	 * An item is removed from a collection.
	 */
	REMOVE(1),
	/**
	 * An item is replaced in a collection.
	 */
	REPLACE(2),
	/**
	 * An item is moved within a collection.
	 */
	MOVE(3),
	/**
	 * A collection is reset.
	 */
	RESET(4);

	static {
		// Binds this class's native methods to the core library, so it must run before
		// NCollectionChangedActionTypeOf is first called, including through the callback below.
		Native.register(NCollectionChangedAction.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NCollectionChangedAction.NCollectionChangedActionTypeOf(rhValue);
			}
		}, NCollectionChangedAction.class);
	}

	private int mValue;

	private NCollectionChangedAction(int value) {
		mValue = value;
	}

	@Override
	public int getValue() {
		return mValue;
	}

	private static native int NCollectionChangedActionTypeOf(HNObjectByReference rhValue);

	/**
	 * Retrieves the type of this class.
	 * @return The {@link com.pelnenor.lang.NType} object that represents the
	 *         exact type of this class.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// Throws on a failed native call before the handle is read.
		NResult.check(NCollectionChangedActionTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Ownership passed to the returned object; skip the release below.
			hValue = null;
			return value;
		} finally {
			// Releases the handle only if fromHandle threw, because hValue is cleared once the
			// returned object owns it.
			NObject.unref(hValue);
		}
	}

	private static final Map<Integer, NCollectionChangedAction> lookup = NTypes.getEnumMap(NCollectionChangedAction.class);

	static {
		// Runs after lookup is assigned, since static initializers run in source order. Maps each
		// native code to its constant, so 3 gives MOVE.
		for (NCollectionChangedAction v : EnumSet.allOf(NCollectionChangedAction.class)) {
			lookup.put(v.getValue(), v);
		}
	}

	/**
	 * Returns constant corresponding to the given numeric value.
	 * @param value numeric value.
	 * @return {@link NCollectionChangedAction} constant.
	 */
	public static NCollectionChangedAction get(int value) {
		return NTypes.getEnum(value, lookup);
	}
}

package com.pelnenor.util.concurrent;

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

import java.util.Map;

/**
 * Enumerates the different states in the asynchronous operation life cycle.
 */
public enum NAsyncStatus implements NEnum {
	
	/**
	 * Operation is not started yet.
	 */
	NONE(0),
	
	/**
	 * Operation started.
	 */
	STARTED(1),
	
	/**
	 * Operation completed.
	 */
	COMPLETED(2),
	
	/**
	 * Operation was canceled.
	 */
	CANCELED(3),
	
	/**
	 * Operation faulted.
	 */
	FAULTED(4);
	
	private int value;
	
	private static final Map<Integer, NAsyncStatus> lookup = NTypes.getEnumMap(NAsyncStatus.class);
	
	private static native int NAsyncStatusTypeOf(HNObjectByReference rhType);
	
	private NAsyncStatus(int value) {
		this.value = value;
	}
	
	@Override
	public int getValue() {
		return value;
	}
	
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NAsyncStatusTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Clearing the local hands the handle to the returned wrapper, so the finally block
			// releases it only when fromHandle throws.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
	
	/**
	 * Gets the NAsyncStatus enum value for specified int value.
	 * @param value Integer value of NAsyncStatus enum.
	 * @return The NAsyncStatus enum object that corresponds to the specified parameter.
	 */
	public static NAsyncStatus get(int value) {
		return NTypes.getEnum(value, lookup);
	}
	
	static {
		// Natives must be registered before the type-of callback is added to NTypeMap, because
		// that callback calls NAsyncStatusTypeOf.
		Native.register(NAsyncStatus.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NAsyncStatusTypeOf(rhValue);
			}
		}, NAsyncStatus.class);
	}
}

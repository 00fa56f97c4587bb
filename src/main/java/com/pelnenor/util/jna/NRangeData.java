/*
 * Maps an NRange onto an 8-byte native block of two ints, with from at offset 0 and to at offset
 * 4.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.util.NRange;

public final class NRangeData extends NStructure<NRange> {

	public NRangeData() {
		super(8L);
	}

	@Override
	protected NRange doGetObject() {
		return new NRange(getInt(0L), getInt(4L));
	}

	@Override
	protected void doSetObject(NRange value) {
		setInt(0L, value.from);
		setInt(4L, value.to);
	}
}

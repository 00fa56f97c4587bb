/*
 * Maps an NIndexPair onto an 8-byte native block of two ints, with index1 at offset 0 and index2
 * at offset 4.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.util.NIndexPair;

public final class NIndexPairData extends NStructure<NIndexPair> {

	public NIndexPairData() {
		super(8L);
	}

	@Override
	protected NIndexPair doGetObject() {
		return new NIndexPair(getInt(0L), getInt(4L));
	}

	@Override
	protected void doSetObject(NIndexPair value) {
		setInt(0L, value.index1);
		setInt(4L, value.index2);
	}
}

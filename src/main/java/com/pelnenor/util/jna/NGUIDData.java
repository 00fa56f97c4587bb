/*
 * Maps a UUID onto a 16-byte native block, with the most significant 64 bits at offset 0 and the
 * least significant 64 bits at offset 8.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.NStructure;

import java.util.UUID;

public class NGUIDData extends NStructure<UUID> {

	public NGUIDData() {
		super(16L);
	}

	@Override
	protected UUID doGetObject() {
		return new UUID(getLong(0L), getLong(8L));
	}

	@Override
	protected void doSetObject(UUID value) {
		setLong(0L, value.getMostSignificantBits());
		setLong(8L, value.getLeastSignificantBits());
	}
}

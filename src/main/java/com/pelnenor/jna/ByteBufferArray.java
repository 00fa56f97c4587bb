/*
 * Builds a native array of pointers to the bytes of Java ByteBuffers, plus a parallel native array
 * of their remaining lengths exposed through sizes(). It is write-only: instances come only from a
 * ByteBuffer[] and read throws. Direct buffers point straight at their memory; heap buffers go
 * through NBufferJNI, whose element addresses stay held until dispose releases them.
 */
package com.pelnenor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public final class ByteBufferArray extends NativeArray<ByteBuffer> {

	private final ByteBuffer[] values;
	private final byte[][] arrays;
	/**
	 * Zero marks a slot with no heap elements taken; dispose releases only nonzero entries.
	 */
	private final long[] elems;
	private final NMemory sizes;

	private ByteBufferArray(int count) {
		super(ByteBuffer.class, count, Native.POINTER_SIZE);
		values = new ByteBuffer[count];
		arrays = new byte[count][];
		elems = new long[count];
		sizes = new NMemory(count * NativeSize.SIZE);
	}

	public ByteBufferArray(ByteBuffer[] array) {
		this(array != null ? array.length : 0);
		if (array != null) {
			write(array);
		}
	}

	@Override
	protected void read(ByteBuffer[] values, int count) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void write(ByteBuffer[] values) {
		long p = 0;
		long sp = 0;
		int i = 0;
		for (ByteBuffer value : values) {
			if (value == null) {
				setPointer(p, Pointer.NULL);
			} else {
				this.values[i] = value;
				if (value.isDirect()) {
					// share(position) moves the pointer to the first remaining byte, matching the
					// length stored for this slot.
					setPointer(p, Native.getDirectBufferPointer(value).share(value.position()));
				} else {
					arrays[i] = value.array();
					elems[i] = NBufferJNI.getByteArrayElements(arrays[i]);
					// The address must include the array offset and the position so the pointer
					// starts at the first remaining byte, matching the size below.
					long v = elems[i] + value.arrayOffset() + value.position();
					if (Native.POINTER_SIZE == 4) {
						setInt(p, (int) v);
					} else {
						setLong(p, v);
					}
				}
			}
			// A null buffer gets length 0 while its pointer slot is NULL.
			int s = value != null ? value.remaining() : 0;
			if (NativeSize.SIZE == 4) {
				sizes.setInt(sp, s);
			} else {
				sizes.setLong(sp, s);
			}
			p += Native.POINTER_SIZE;
			sp += NativeSize.SIZE;
			i++;
		}
	}

	@Override
	protected void dispose(boolean disposing) {
		for (int i = 0; i < count; i++) {
			if (elems[i] != 0) {
				NBufferJNI.releaseByteArrayElements(arrays[i], elems[i]);
			}
		}
		if (sizes != null) {
			sizes.dispose();
		}
		super.dispose(disposing);
	}

	public Pointer sizes() {
		return sizes;
	}

}

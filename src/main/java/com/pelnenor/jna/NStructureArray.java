/*
 * Lays out E values in native memory as consecutive copies of a structure S, whose byte size is
 * learned by creating one S. Reading and writing go through one temporary S: each element's bytes
 * are copied between the temporary and the array slot, and getObject or setObject converts them.
 * When values are owned, disposal calls a static dispose method on each slot's address before the
 * memory is freed.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class NStructureArray<E, S extends NStructure<E>> extends NativeArray<E> {

	/**
	 * S must have a public no-argument constructor. The temporary instance is created only to read
	 * its size and is disposed at once.
	 */
	private static <E, S extends NStructure<E>> int elementSize(Class<S> structureClass) {
		if (structureClass == null) {
			throw new NullPointerException("structureClass");
		}

		try {
			S value = structureClass.newInstance();
			try {
				return (int) value.size();
			} finally {
				value.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private final Class<S> structureClass;
	private boolean ownsValues;
	private Method disposeMethod;

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, int count) {
		this(elementClass, structureClass, count, true);
	}

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, int count, boolean ownsValues) {
		this(elementClass, structureClass, count, ownsValues, NTypeMap.getStructureDisposeMethod(structureClass));
	}

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, int count, boolean ownsValues, Method disposeMethod) {
		super(elementClass, count, elementSize(structureClass));
		this.structureClass = structureClass;
		this.ownsValues = ownsValues;
		this.disposeMethod = disposeMethod;
	}

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, E[] array) {
		this(elementClass, structureClass, array, NTypeMap.getStructureDisposeMethod(structureClass));
	}

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, E[] array, Method disposeMethod) {
		// An array built from values always owns them, because write places freshly built content
		// in each slot.
		this(elementClass, structureClass, array != null ? array.length : 0, true, disposeMethod);
		if (array != null) {
			write(array);
		}
	}

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, Pointer ptr, int count) {
		this(elementClass, structureClass, ptr, count, true, true);
	}

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, Pointer ptr, int count, boolean ownsPtr, boolean ownsValues) {
		this(elementClass, structureClass, ptr, count, ownsPtr, ownsValues, NTypeMap.getStructureDisposeMethod(structureClass));
	}

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, Pointer ptr, int count, boolean ownsPtr, boolean ownsValues,
			Method disposeMethod) {
		super(elementClass, ptr, count, ownsPtr, elementSize(structureClass));
		this.structureClass = structureClass;
		this.ownsValues = ownsValues;
		this.disposeMethod = disposeMethod;
	}

	@Override
	protected void read(E[] values, int count) {
		try {
			// A separate cursor pointer is advanced so that the array's own address is never
			// changed.
			Pointer p = new Pointer(Pointer.nativeValue(this));
			S value = structureClass.newInstance();
			// The copied bytes belong to the array, so the temporary must not release them when it
			// is disposed or overwritten.
			value.needsDisposeContent = false;
			try {
				for (int i = 0; i < count; i++) {
					// Each element's bytes are copied into the temporary before conversion. With
					// elementSize 16, for example, the slots start at base, base+16 and base+32.
					NCore.copy(value, p, elementSize);
					values[i] = value.getObject();
					Pointer.nativeValue(p, Pointer.nativeValue(p) + elementSize);
				}
			} finally {
				value.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void write(E[] values) {
		try {
			Pointer p = new Pointer(Pointer.nativeValue(this));
			S value = structureClass.newInstance();
			try {
				for (int i = 0; i < values.length; i++) {
					// setObject first releases nothing, since the flag was cleared after the
					// previous copy, and then builds this element's content in the temporary.
					value.setObject(values[i]);
					// Clearing the flag hands ownership of the content to the array slot it is
					// copied into.
					value.needsDisposeContent = false;
					NCore.copy(p, value, elementSize);
					Pointer.nativeValue(p, Pointer.nativeValue(p) + elementSize);
				}
			} finally {
				value.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void dispose(boolean disposing) {
		// The dispose method is invoked statically with each slot's address, covering count slots
		// spaced elementSize apart.
		if (ownsValues && disposeMethod != null) {
			Pointer p = new Pointer(Pointer.nativeValue(this));
			for (int i = 0; i < count; i++) {
				try {
					disposeMethod.invoke(null, p);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
				Pointer.nativeValue(p, Pointer.nativeValue(p) + elementSize);
			}
		}
		super.dispose(disposing);
	}

}

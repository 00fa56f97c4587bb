package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Provides functionality for using array of objects on native side.
 * 
 * @see NObjectArrayBase
 */
public final class ObjectArray extends NObjectArrayBase<Object> {

    // ==========================================================
    // Constructors
    // ==========================================================

    /**
     * Create native array of objects from array of objects.
     * 
     * @param array Objects array to be used for initialization.
     */
    public ObjectArray(Object[] array) {
        // A null array gives a zero-length array; handles written here are owned by default.
        this(array != null ? array.length : 0, true);
        if (array != null) {
            write(array);
        }
    }

    /**
     * Allocate memory for the array.
     * 
     * @param count Count of objects to be stored in the array.
     */
    public ObjectArray(int count) {
        this(count, true);
    }

    /**
     * Allocate memory for the array.
     * 
     * @param count Count of objects to be stored in the array.
     * @param ownsHandles Indicates whether handles of elements in the array should be freed at array dispose.
     */
    public ObjectArray(int count, boolean ownsHandles) {
        super(Object.class, count, ownsHandles);
    }

    /**
     * Wrap existing native array.
     * 
     * @param ptr Pointer to the native array.
     * @param count Count of objects.
     */
    public ObjectArray(Pointer ptr, int count) {
        this(ptr, count, true, true);
    }

    /**
     * Wrap existing native array.
     * 
     * @param ptr Pointer to the native array.
     * @param count Count of objects.
     * @param ownsPtr {@code true} if this instance owns the native array.
     * @param ownsHandles {@code true} if handles of elements in the array should be freed at array dispose.
     */
    public ObjectArray(Pointer ptr, int count, boolean ownsPtr, boolean ownsHandles) {
        super(Object.class, ptr, count, ownsPtr, ownsHandles);
    }

    // ==========================================================
    // Protected Methods
    // ==========================================================

    @Override
    protected void read(Object[] values, int count) {
        for (int i = 0; i < count; i++) {
            // Slots are pointer-sized, so element i lies at i * Native.POINTER_SIZE.
            HNObject hObject = new HNObject(getPointer(i * Native.POINTER_SIZE));
            if (HNObject.NULL.equals(hObject)) {
                values[i] = null;
            } else {
                // The wrapper is disposed right after conversion, so the converted Java object is
                // what outlives this call.
                NValue obj = NObject.fromHandle(hObject, false, false, NValue.class);
                try {
                    values[i] = NValue.toObject(obj);
                } finally {
                    // The null check guards fromHandle returning no wrapper for a non-null handle.
                    if (obj != null) {
                        obj.dispose();
                    }
                }
            }
        }
    }

    /**
     * Each non-null element gets an extra reference before its wrapper is disposed, so the handle
     * stored in the array stays alive; null values are stored as null pointers.
     */
    @Override
    protected void write(Object[] values) {
        long p = 0;
        for (Object value : values) {
            if (value == null) {
                setPointer(p, Pointer.NULL);
            } else {
                NValue obj = NValue.fromObject(value);
                try {
                    // The reference is taken before the pointer is stored and the wrapper
                    // disposed; dropping it would leave the array pointing at a handle whose
                    // wrapper is gone.
                    NObject.ref(obj.getHandle());
                    setPointer(p, obj.getHandle().getPointer());
                } finally {
                    if (obj != null) {
                        obj.dispose();
                    }
                }
            }
            p += Native.POINTER_SIZE;
        }
    }
}

/*
 * Wraps a native manager of data files, obtained through getInstance. Paths can be added one at a
 * time or from a directory (optionally including subdirectories), removed, or cleared, and
 * getAllFiles returns every managed file as an NDataFile wrapper. String arguments are passed as
 * temporary native strings that are disposed after each call, and every native status goes through
 * NResult.check.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class NDataFileManager extends NObject {

	private static native int NDataFileManagerTypeOf(HNObjectByReference rhValue);

	private static native int NDataFileManagerGetInstance(HNObjectByReference rhValue);

	private static native int NDataFileManagerAddFileN(HNObject handle, HNString hValue);

	private static native int NDataFileManagerAddFromDirectoryN(HNObject handle, HNString hDirectory, boolean searchSubDirectories);

	private static native int NDataFileManagerRemoveFileN(HNObject handle, HNString hValue);

	private static native int NDataFileManagerClear(HNObject handle);

	private static native int NDataFileManagerGetAllFiles(HNObject handle, PointerByReference rarhValues, IntByReference rValues);

	static {
		Native.register(NDataFileManager.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDataFileManagerTypeOf(rhValue);
			}
		}, NDataFileManager.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDataFileManager(handle, false);
			}
		}, NDataFile.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataFileManagerTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Wraps the native instance handle. Once the wrapper owns it, hValue is nulled, so unref in
	 * the finally block receives the handle only if wrapping throws.
	 */
	public static NDataFileManager getInstance() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataFileManagerGetInstance(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NDataFileManager value = NObject.fromHandle(hValue, NDataFileManager.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private NDataFileManager(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The native string wrapper is disposed in the finally block whether or not the native call
	 * succeeds.
	 */
	public void addFile(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NDataFileManagerAddFileN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	public void addFromDirectory(String directory, boolean searchSubDirectories) {
		NStringWrapper hValue = new NStringWrapper(directory);
		try {
			NResult.check(NDataFileManagerAddFromDirectoryN(getHandle(), hValue.getHandle(), searchSubDirectories));
		} finally {
			hValue.dispose();
		}
	}

	public void removeFile(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NDataFileManagerRemoveFileN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Removes all managed files with one native call, checking only its status.
	 */
	public void clear() {
		NResult.check(NDataFileManagerClear(getHandle()));
	}

	/**
	 * Native code returns an array of handles together with its count. These are wrapped in an
	 * NObjectArray, its object array is returned, and the NObjectArray is then disposed.
	 */
	public NDataFile[] getAllFiles() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NDataFileManagerGetAllFiles(getHandle(), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NDataFile> values = new NObjectArray<NDataFile>(NDataFile.class, arhValues, valueCount);
			try {
				// Clearing the pointer and the count hands the array over to values, so the outer
				// finally calls unrefArray with null and zero. If the NObjectArray constructor
				// throws, the original pointer and count reach unrefArray instead.
				arhValues = null;
				valueCount = 0;
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			unrefArray(arhValues, valueCount);
		}
	}
	
}

/*
 * Turns a Java String or char array into a native string handle. With the wide-char API, the
 * native wrapper is built over the string's own chars in a header block of 24 bytes on 4-byte
 * pointers and 32 otherwise, so those chars stay held until dispose. Without it, the text is
 * converted through the configured encoding, and borrowed chars are released at once. On dispose,
 * any held chars are released, then the handle is freed through NTypes, then the header memory.
 */
package com.pelnenor.jna;

import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class NStringWrapper extends NMemory {

	private static final int HEADER_SIZE = Native.POINTER_SIZE == 4 ? 24 : 32;
	
	static {
		// JNA direct mapping binds the native methods below to the core library when the class is
		// first loaded.
		Native.register(NStringWrapper.class, NCore.NATIVE_LIBRARY);
	}
	
	private static native int NStringCreateFromStrOrCharsW(char[] value, int length, HNStringByReference rhValue);

	private static native int NStringCreateWrapperW(Pointer chars, int length, Pointer memory, HNStringByReference rhValue);

	private static native int NEncodingGetStringN(int encoding, Pointer chars, NativeSize size, HNStringByReference rhValue);

	private static native int NEncodingGetStringN(int encoding, char[] chars, NativeSize size, HNStringByReference rhValue);
	
	private String value;
	private HNString hValue;
	private long chars;

	public NStringWrapper(String value) {
		// The header block is allocated only for the wide-char path. Otherwise the size is 0 and
		// no memory is allocated.
		super(value != null && NTypes.WCHAR_API ? HEADER_SIZE : 0);
		
		if (value == null) {
			// A null string maps to the null handle.
			this.hValue = HNString.NULL;
		} else {
			HNStringByReference rhValue = new HNStringByReference();
			chars = NStringJNI.getStringChars(value);
			if (NTypes.WCHAR_API) {
				// The string is kept because releasing its chars later needs the same String
				// object.
				this.value = value;
				NResult.check(NStringCreateWrapperW(new Pointer(chars), value.length(), this, rhValue));
			} else {
				// The chars are converted into a new native string, so they are released at once,
				// before the result is checked. The size is in bytes at 2 per char, for example 5
				// chars gives 10.
				int result = NEncodingGetStringN(NTypes.STRING_ENCODING.getValue(), new Pointer(chars), new NativeSize(value.length() * 2L), rhValue);
				NStringJNI.releaseStringChars(value, chars);
				chars = 0;
				NResult.check(result);
			}
			hValue = rhValue.getValue();
		}
	}
	
	public NStringWrapper(char[] value) {
		super(value != null && NTypes.WCHAR_API ? HEADER_SIZE : 0);
		
		if (value != null) {
			HNStringByReference rhValue = new HNStringByReference();
			if (NTypes.WCHAR_API) {
				// The char array is passed by value, so nothing has to be held or released
				// afterwards.
				NResult.check(NStringCreateFromStrOrCharsW(value, value.length, rhValue));
			} else {
				NResult.check(NEncodingGetStringN(NTypes.STRING_ENCODING.getValue(), value, new NativeSize(value.length * 2L), rhValue));
			}
			hValue = rhValue.getValue();
		}
	}

	@Override
	protected void dispose(boolean disposing) {
		// Chars are still held only on the wide-char String path, because the other path clears
		// the field to 0.
		if (chars != 0) {
			NStringJNI.releaseStringChars(value, chars);
		}
		NTypes.free(hValue);
		super.dispose(disposing);
	}

	public HNString getHandle() {
		return hValue;
	}

}

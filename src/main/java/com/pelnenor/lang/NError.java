/*
 * Turns native error handles into Java exceptions. get reads every field of an error in one native
 * call. If the error holds a Java Throwable, get returns it as it is. Otherwise get converts the
 * strings, and the inner errors recursively into causes, frees the native strings and inner
 * handles, and passes everything to create. create fills a missing message from getDefaultMessage
 * and asks each ErrorCreator in array order, returning the first non-null result.
 */
package com.pelnenor.lang;

import com.pelnenor.io.IOErrorCreator;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.net.NetErrorCreator;
import com.pelnenor.util.concurrent.ConcurrentUtilErrorCreator;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class NError {

	/**
	 * Tried in order; the first non-null result wins. RuntimeErrorCreator never returns null, so it
	 * comes last.
	 */
	private static final ErrorCreator[] errorCreators = new ErrorCreator[] { new IOErrorCreator(), new NetErrorCreator(), new ConcurrentUtilErrorCreator(),
			new RuntimeErrorCreator() };

	static {
		Native.register(NError.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NErrorGetInfoN(HNObject hError, IntByReference rCode, HNStringByReference rhMessage, HNStringByReference rhParam, IntByReference rExternalError,
			HNStringByReference rhCallStack, PointerByReference rpThrowable, PointerByReference rarhInnerErrors, IntByReference rInnerErrorCount);

	private NError() {
	}

	/**
	 * A null message is replaced before any creator sees it; for example code -4 with no message
	 * reaches the creators as "Out of memory".
	 */
	static Throwable create(int code, String message, String param, int externalError, String callStack, Collection<? extends Throwable> causes) {
		if (message == null) {
			message = getDefaultMessage(code);
		}
		for (ErrorCreator errorCreator : errorCreators) {
			Throwable th = errorCreator.create(code, message, param, externalError, callStack, causes);
			if (th != null) {
				return th;
			}
		}
		return null;
	}

	/**
	 * Null for a NULL handle. An error set from a Java Throwable gives back that same Throwable.
	 */
	public static Throwable get(HNObject hError) {
		if (HNObject.NULL.equals(hError)) {
			return null;
		}
		IntByReference rCode = new IntByReference();
		HNStringByReference rhMessage = new HNStringByReference();
		HNStringByReference rhParam = new HNStringByReference();
		IntByReference rExternalError = new IntByReference();
		HNStringByReference rhCallStack = new HNStringByReference();
		PointerByReference rpThrowable = new PointerByReference();
		PointerByReference rarhInnerErrors = new PointerByReference();
		IntByReference rInnerErrorCount = new IntByReference();
		// A negative result throws here, before the try block, so nothing below runs for that
		// call.
		NResult.check(NErrorGetInfoN(hError, rCode, rhMessage, rhParam, rExternalError, rhCallStack, rpThrowable, rarhInnerErrors, rInnerErrorCount));
		HNString hMessage = rhMessage.getValue();
		HNString hParam = rhParam.getValue();
		HNString hCallStack = rhCallStack.getValue();
		Pointer arhInnerErrors = rarhInnerErrors.getValue();
		int innerErrorCount = rInnerErrorCount.getValue();
		String message;
		String param;
		String callStack;
		// Sized to the inner error count; inner errors that come back null are skipped, so the
		// list can end up shorter.
		List<Throwable> causes = new ArrayList<Throwable>(innerErrorCount);
		try {
			// When the native error carries a Java object that is a Throwable, it is returned
			// directly, and the finally block still frees the strings and inner handles.
			Object throwable = NTypes.getObjectFromPointer(rpThrowable.getValue());
			if (throwable instanceof Throwable) {
				return (Throwable) throwable;
			}
			message = NTypes.toString(hMessage);
			param = NTypes.toString(hParam);
			callStack = NTypes.toString(hCallStack);
			for (int i = 0; i < innerErrorCount; i++) {
				// Each inner handle is read at i times the pointer size, so index 2 on a 64-bit
				// JVM is read at byte offset 16; each handle is converted by a recursive call.
				Throwable cause = get(new HNObject(arhInnerErrors.getPointer((long) i * Native.POINTER_SIZE)));
				if (cause != null) {
					causes.add(cause);
				}
			}
		} finally {
			// Runs on both the early return and the normal path, after the inner errors have
			// already been turned into Java exceptions.
			NTypes.free(hMessage);
			NTypes.free(hParam);
			NTypes.free(hCallStack);
			// With no array pointer there are no inner handles to release.
			if (arhInnerErrors != null) {
				NObject.unrefArray(arhInnerErrors, innerErrorCount);
			}
		}
		// Reached only when no Java Throwable was attached to the error.
		return create(rCode.getValue(), message, param, rExternalError.getValue(), callStack, causes);
	}

	/**
	 * Fallback text per native code; several codes share one text, and an unlisted code such as 7
	 * yields "Error 7".
	 */
	public static String getDefaultMessage(int code) {
		switch (code) {
		case -1:
			return "Operation failed";
		case -2:
		case -25:
			return "Internal error";
		case -3:
		case -11:
			return "Value cannot be null";
		case -4:
			return "Out of memory";
		case -5:
			return "Operation is not supported";
		case -6:
			return "Operation is not implemented";
		case -7:
		case -32:
			return "Operation is not valid in the current state";
		case -8:
		case -17:
			return "Arithmetic error";
		case -9:
			return "Index was out of range";
		case -10:
		case -12:
		case -13:
		case -16:
			return "Argument is not valid";
		case -14:
		case -29:
			return "I/O error";
		case -15:
			return "End of stream reached";
		case -18:
			return "Invalid cast";
		case -19:
		case -20:
		case -21:
		case -22:
		case -23:
			return "File or directory not found";
		case -24:
			return "Security error";
		case -26:
		case -27:
			return "Library could not be loaded";
		case -28:
			return "Symbol not found";
		case -30:
			return "Operation timed out";
		case -31:
			return "Socket error";
		case -33:
			return "One or more errors occurred";
		case -34:
			return "Operation was cancelled";
		case -90:
		case -91:
		case -92:
		case -94:
		case -95:
		case -96:
		case -97:
			return "External error";
		case -200:
			return "Not activated";
		default:
			return "Error " + code;
		}
	}

	/**
	 * Appends "label: value" to the message; nothing is appended for a null value. Callers pass
	 * the label with or without a trailing colon ("ParamName", "FileName: ").
	 */
	public static String getMessage(String message, String label, String value) {
		// A null value returns the message unchanged, even when the message is null.
		if (value == null) {
			return message;
		}
		// Example: ("Bad value", "ParamName", "x") gives "Bad value (ParamName: x)"; ("",
		// "FileName: ", "a.txt") trims the label to "FileName" and gives "FileName: a.txt"; a null
		// or blank label yields just the value.
		String name = label == null ? "" : label.trim();
		if (name.endsWith(":")) {
			name = name.substring(0, name.length() - 1).trim();
		}
		String text = name.length() == 0 ? value : name + ": " + value;
		return message == null || message.length() == 0 ? text : message + " (" + text + ")";
	}

}

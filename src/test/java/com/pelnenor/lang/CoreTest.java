package com.pelnenor.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.lang.impl.NModuleImpl;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class CoreTest {

	private static class JavaModule extends NModuleImpl {
		private final RuntimeException failure;

		JavaModule(RuntimeException failure) {
			this.failure = failure;
		}

		@Override
		protected NModule create() {
			if (failure != null) {
				throw failure;
			}
			return new NModule();
		}

		@Override
		protected String getModuleName() {
			return "JavaModule";
		}

		@Override
		protected String getModuleCopyrightYears() {
			return "2026";
		}

		@Override
		protected String getComponentName() {
			return "Java component";
		}

		@Override
		protected String getComponentCompany() {
			return "Acme";
		}

		@Override
		protected int getComponentVersionMajor() {
			return 2;
		}

		@Override
		protected int getComponentVersionMinor() {
			return 3;
		}

		@Override
		protected int getModuleVersionBuild() {
			return 4;
		}

		@Override
		protected int getModuleVersionRevision() {
			return 5;
		}

		/**
		 * Exposes the protected getModule. Calling it twice returns equal modules without adding a
		 * second entry to the loaded list.
		 */
		NModule module() {
			return getModule();
		}
	}

	/**
	 * Linear search of the loaded modules by name, returning null when none matches.
	 */
	private static NModule findModule(String name) {
		for (NModule m : NModule.getLoadedModules()) {
			if (name.equals(m.getName())) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void startListsTheCoreModuleAndModulesWrittenInJava() {
		NModule core = findModule("NCore");
		assertEquals("1.0.0.0", core.getVersion());

		JavaModule impl = new JavaModule(null);
		NModule registered = impl.module();
		// The count is taken after the first getModule call, so the second call is shown not to
		// register again.
		int count = NModule.getLoadedModules().length;
		assertEquals(registered, impl.module());
		assertEquals(count, NModule.getLoadedModules().length);
		NModule listed = findModule("JavaModule");
		assertEquals("Acme", listed.getCompany());
		assertEquals("2.3.4.5", listed.getVersion());
		assertEquals("Copyright (C) 2026 Acme", listed.getCopyright());
	}

	@Test
	public void nativeStringsRoundTrip() {
		// The text mixes accented and non-Latin letters, a symbol, CJK characters and a surrogate
		// pair, so the round trip must keep characters outside the single-char range.
		String text = "Grüße ħ€ 日本 \uD83D\uDE00";
		HNString h = NTypes.toNativeString(text);
		try {
			assertEquals(text, NTypes.toString(h));
			assertArrayEquals(text.toCharArray(), NTypes.toCharArray(h));
		} finally {
			NTypes.free(h);
		}
		h = NTypes.toNativeString(text.toCharArray());
		try {
			assertEquals(text, NTypes.toString(h));
		} finally {
			NTypes.free(h);
		}
		// NStringWrapper gives a handle to the same text, and dispose is called in finally.
		NStringWrapper w = new NStringWrapper(text);
		try {
			assertEquals(text, NTypes.toString(w.getHandle()));
		} finally {
			w.dispose();
		}

		// A null string converts to a handle that reads back as null, while an empty string reads
		// back as empty, so the two stay distinct.
		assertNull(NTypes.toString(NTypes.toNativeString((String) null)));
		h = NTypes.toNativeString("");
		try {
			assertEquals("", NTypes.toString(h));
		} finally {
			NTypes.free(h);
		}
	}

	@Test
	public void failingCallsThrowTheMappedException() {
		// With true, getType throws for an unknown name, and the message carries both the name and
		// the parameter name. Without the flag it returns null.
		NIllegalArgumentException e = assertThrows(NIllegalArgumentException.class, () -> NType.getType("NoSuchType", true));
		assertTrue(e.getMessage(), e.getMessage().contains("NoSuchType") && e.getMessage().contains("ParamName: name"));
		assertNull(NType.getType("NoSuchType"));

		RuntimeException thrown = new IllegalStateException("create failed");
		// The exception thrown by create reaches the caller as the same object, not wrapped.
		assertSame(thrown, assertThrows(IllegalStateException.class, () -> new JavaModule(thrown).module()));
	}

	@Test
	public void typeInformation() {
		// The base-type chain runs from NMemoryStream to NStream to NObject and then ends in null.
		NType memoryStream = NType.getType("NMemoryStream", true);
		NType stream = memoryStream.getBaseType();
		assertEquals("NMemoryStream", memoryStream.getName());
		assertEquals("NStream", stream.getName());
		assertEquals("NObject", stream.getBaseType().getName());
		assertNull(stream.getBaseType().getBaseType());
		assertEquals(NTypeCode.OBJECT, memoryStream.getTypeCode());
		// isSubclassOf and isAssignableFrom point in opposite directions. The derived type is a
		// subclass of its base, and the base is assignable from the derived type.
		assertTrue(memoryStream.isSubclassOf(stream));
		assertFalse(stream.isSubclassOf(memoryStream));
		assertTrue(stream.isAssignableFrom(memoryStream));
		assertFalse(memoryStream.isAssignableFrom(stream));
		assertTrue(NModule.nativeTypeOf().isInstanceOfType(new NModule()));
		assertFalse(stream.isInstanceOfType(new NModule()));

		assertTrue(NTypes.nInt32NativeTypeOf().isPrimitive());
		assertFalse(NTypes.nInt32NativeTypeOf().isEnum());
		assertTrue(NTypeCode.nativeTypeOf().isEnum());
		assertFalse(NTypeCode.nativeTypeOf().isFlagsEnum());
		assertTrue(NAttribute.nativeTypeOf().isFlagsEnum());
		assertTrue(NComplex.nativeTypeOf().isStruct());
		assertTrue(NObject.nObjectCallbackNativeTypeOf().isCallback());
		assertTrue(NObjectPart.nativeTypeOf().isAbstract());
		assertTrue(stream.isObject());
		assertFalse(NTypes.nDoubleNativeTypeOf().isObject());
		// A Java int[] maps to the native NArray type.
		assertEquals(NArray.nativeTypeOf(), NType.toNativeType(int[].class, null, true));
	}

	@Test
	public void eachNativeTypeOfHasItsTypeCode() throws Exception {
		// Each row pairs a type accessor with the code it must report. The char accessor and the
		// wide-char accessor both report WCHAR.
		Object[][] expected = {
				{ (Callable<NType>) NTypes::nUInt8NativeTypeOf, NTypeCode.BYTE }, { (Callable<NType>) NTypes::nInt8NativeTypeOf, NTypeCode.SBYTE },
				{ (Callable<NType>) NTypes::nUInt16NativeTypeOf, NTypeCode.UINT_16 }, { (Callable<NType>) NTypes::nInt16NativeTypeOf, NTypeCode.INT_16 },
				{ (Callable<NType>) NTypes::nUInt32NativeTypeOf, NTypeCode.UINT_32 }, { (Callable<NType>) NTypes::nInt32NativeTypeOf, NTypeCode.INT_32 },
				{ (Callable<NType>) NTypes::nUInt64LongNativeTypeOf, NTypeCode.UINT_64 }, { (Callable<NType>) NTypes::nInt64NativeTypeOf, NTypeCode.INT_64 },
				{ (Callable<NType>) NTypes::nSingleNativeTypeOf, NTypeCode.SINGLE }, { (Callable<NType>) NTypes::nDoubleNativeTypeOf, NTypeCode.DOUBLE },
				{ (Callable<NType>) NTypes::nBooleanNativeTypeOf, NTypeCode.BOOLEAN }, { (Callable<NType>) NTypes::nSizeTypeNativeTypeOf, NTypeCode.SIZE_TYPE },
				{ (Callable<NType>) NTypes::nSSizeTypeNativeTypeOf, NTypeCode.SSIZE_TYPE }, { (Callable<NType>) NTypes::nPointerNativeTypeOf, NTypeCode.POINTER },
				{ (Callable<NType>) NTypes::nResultNativeTypeOf, NTypeCode.RESULT }, { (Callable<NType>) NTypes::nACharNativeTypeOf, NTypeCode.ACHAR },
				{ (Callable<NType>) NTypes::nWCharNativeTypeOf, NTypeCode.WCHAR }, { (Callable<NType>) NTypes::nCharNativeTypeOf, NTypeCode.WCHAR },
				{ (Callable<NType>) NTypes::nStringNativeTypeOf, NTypeCode.STRING }, { (Callable<NType>) NTypes::nCallbackNativeTypeOf, NTypeCode.CALLBACK },
				{ (Callable<NType>) NTypes::nTimeSpanNativeTypeOf, NTypeCode.TIME_SPAN }, { (Callable<NType>) NTypes::nDateTimeNativeTypeOf, NTypeCode.DATE_TIME },
				{ (Callable<NType>) NTypes::nGuidNativeTypeOf, NTypeCode.GUID }, { (Callable<NType>) NRational::nativeTypeOf, NTypeCode.RATIONAL },
				{ (Callable<NType>) NRational::unsignedNativeTypeOf, NTypeCode.URATIONAL }, { (Callable<NType>) NComplex::nativeTypeOf, NTypeCode.COMPLEX } };
		for (Object[] e : expected) {
			@SuppressWarnings("unchecked")
			NType type = ((Callable<NType>) e[0]).call();
			assertEquals(type.getName(), e[1], type.getTypeCode());
			// Calling the accessor again returns the same NType instance.
			assertSame(type, ((Callable<?>) e[0]).call());
		}
	}

	@Test
	public void objectBasics() throws CloneNotSupportedException {
		NBuffer buffer = NBuffer.fromArray(new byte[] { 1, 2 });
		// Cloning a buffer copies its bytes into different memory, so the two pointers differ.
		NBuffer copy = (NBuffer) buffer.clone();
		assertArrayEquals(new byte[] { 1, 2 }, copy.toByteArray());
		assertNotEquals(buffer.ptr(), copy.ptr());
		assertTrue(NBuffer.nativeTypeOf().isCloneable());
		NModule a = new NModule();
		assertFalse(a.getNativeType().isCloneable());
		// NModule's type is not cloneable, so clone throws NIllegalStateException.
		assertThrows(NIllegalStateException.class, () -> a.clone());
		NModule b = new NModule();
		// Two new modules are not equal, while each equals itself and keeps a stable hash code.
		assertEquals(a, a);
		assertNotEquals(a, b);
		assertEquals(a.hashCode(), a.hashCode());
		// toString gives the native type name while the object is live and falls back to the class
		// name plus '@' after dispose.
		assertEquals("NModule", a.toString());
		assertEquals("NModule", a.getNativeType().getName());
		assertNull(a.getOwner());
		a.dispose();
		assertTrue(a.isDisposed());
		assertTrue(a.toString().startsWith(NModule.class.getName() + "@"));
		assertFalse(b.isDisposed());
	}

	@Test
	public void registrationsAreProcessedInOrder() {
		// int maps to the 32-bit type, long to the 64-bit type, byte to the signed 8-bit type and
		// char to the wide-char type.
		assertEquals(NTypes.nInt32NativeTypeOf().getHandle(), NTypeMap.get(int.class).getTypeHandle());
		assertEquals(NTypes.nInt64NativeTypeOf().getHandle(), NTypeMap.get(long.class).getTypeHandle());
		assertEquals(NTypes.nInt8NativeTypeOf().getHandle(), NTypeMap.get(byte.class).getTypeHandle());
		assertEquals(NTypes.nWCharNativeTypeOf().getHandle(), NTypeMap.get(char.class).getTypeHandle());
		assertEquals(NRational.nativeTypeOf().getHandle(), NTypeMap.get(NRational.class).getTypeHandle());
		ChangeListener listener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
			}
		};
		// ChangeListener implementations map to the object callback type, whether anonymous
		// classes or lambdas of a sub-interface. Runnable has no entry.
		assertEquals(NObject.nObjectCallbackNativeTypeOf().getHandle(), NTypeMap.get(listener.getClass()).getTypeHandle());
		NamedListener named = e -> {
		};
		assertEquals(NObject.nObjectCallbackNativeTypeOf().getHandle(), NTypeMap.get(named.getClass()).getTypeHandle());
		assertNull(NTypeMap.get(Runnable.class));
	}

	private interface NamedListener extends ChangeListener {
	}

	@Test
	public void enumMapsAndSets() {
		Map<Integer, NAttribute> map = NTypes.getEnumMap(NAttribute.class);
		// getEnum looks a value up in the map and throws IllegalArgumentException for a value with
		// no constant.
		assertEquals(NAttribute.GLOBAL, NTypes.getEnum(NAttribute.GLOBAL.getValue(), map));
		assertThrows(IllegalArgumentException.class, () -> NTypes.getEnum(0x40000000, map));
		EnumSet<NAttribute> set = EnumSet.of(NAttribute.ARRAY, NAttribute.NO_WRITE);
		// getValue ORs the flags of a set and getEnumSet splits them back. A value of 0 gives the
		// empty set, and any unknown bit makes it throw.
		assertEquals(set, NTypes.getEnumSet(NTypes.getValue(set), map, NAttribute.class));
		assertEquals(EnumSet.noneOf(NAttribute.class), NTypes.getEnumSet(0, map, NAttribute.class));
		assertThrows(IllegalArgumentException.class, () -> NTypes.getEnumSet(NAttribute.ARRAY.getValue() | 0x40000000, map, NAttribute.class));
		Map<Integer, Access> access = NTypes.getEnumMap(Access.class);
		// With values 1, 2 and 3, the value 1 gives only READ. The value 3 gives every constant
		// whose bits all lie within it: READ, WRITE and READ_WRITE.
		assertEquals(EnumSet.of(Access.READ), NTypes.getEnumSet(1, access, Access.class));
		assertEquals(EnumSet.allOf(Access.class), NTypes.getEnumSet(3, access, Access.class));
	}

	private enum Access implements NEnum {
		READ(1), WRITE(2), READ_WRITE(3);

		private final int value;

		Access(int value) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return value;
		}
	}

	@Test
	public void closeableCallbackParamIsReleasedWhenItsCloseFails() throws InterruptedException {
		Closeable param = new Closeable() {
			@Override
			public void close() throws IOException {
				throw new IOException("close");
			}
		};
		WeakReference<Closeable> ref = new WeakReference<Closeable>(param);
		// The IOException from close must not keep the parameter reachable. After the callback is
		// freed, the weak reference shows the Closeable was collected.
		NTypes.free(NTypes.createCallbackWithCloseableParam(NTypes.getPointerFreeProc(), param));
		param = null;
		// Up to 50 rounds of gc with a short sleep are allowed, since a single gc call does not
		// promise collection.
		for (int i = 0; i < 50 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(ref.get());
	}

	@Test
	public void dateAndDurationConversion() {
		// One millisecond is 10000 native units, as toNativeDuration(1) shows. So 5000 units past
		// the epoch value round up to 1 ms, and 4999 round down to 0.
		assertEquals(621355968000000000L, NTypes.toNativeDate(new Date(0), true));
		assertEquals(1, NTypes.toDate(621355968000005000L, true).getTime());
		assertEquals(0, NTypes.toDate(621355968000004999L, true).getTime());
		Date now = new Date(1765000000000L);
		// With false as the flag, a round trip returns the same Date.
		assertEquals(now, NTypes.toDate(NTypes.toNativeDate(now, false), false));
		// A negative native date is rejected. A Date at Long.MAX_VALUE milliseconds is too large
		// to convert and throws ArithmeticException.
		assertThrows(IllegalArgumentException.class, () -> NTypes.toDate(-1, true));
		assertThrows(ArithmeticException.class, () -> NTypes.toNativeDate(new Date(Long.MAX_VALUE), true));
		// -19999 units give -1 ms, so durations truncate toward zero, unlike dates, which round.
		// Long.MAX_VALUE / 1000 ms is too large once scaled by 10000.
		assertEquals(-1, NTypes.toDuration(-19999));
		assertEquals(10000, NTypes.toNativeDuration(1));
		assertThrows(ArithmeticException.class, () -> NTypes.toNativeDuration(Long.MAX_VALUE / 1000));
	}

	@Test
	public void defaultEncodingHelpers() {
		// ASCII text converts to the same bytes as String.getBytes and back, and null gives null.
		assertArrayEquals("abc".getBytes(), NTypes.toDefaultEncoding("abc".toCharArray()));
		assertArrayEquals("abc".toCharArray(), NTypes.fromDefaultEncoding("abc".getBytes()));
		assertNull(NTypes.toDefaultEncoding(null));
		char[] wide = "日".toCharArray();
		// The rejections are checked only when the default charset encodes 'a' in one byte and the
		// CJK character in more than one. In that case both helpers must throw
		// IllegalArgumentException.
		if (NTypes.toDefaultEncoding(new char[] { 'a' }).length == 1 && "日".getBytes().length > 1) {
			assertThrows(IllegalArgumentException.class, () -> NTypes.toDefaultEncoding(wide));
			assertThrows(IllegalArgumentException.class, () -> NTypes.fromDefaultEncoding("日".getBytes()));
		}
	}

	@Test
	public void errorCreatorsMapTheirCodes() {
		// Each row pairs an error code with the simple class name NError.create must produce, and
		// each created throwable also keeps its code.
		Object[][] expected = { { -1, "NRuntimeException" }, { -3, "NNullPointerException" }, { -4, "NOutOfMemoryError" },
				{ -5, "NUnsupportedOperationException" }, { -7, "NIllegalStateException" }, { -8, "NArithmeticException" },
				{ -9, "NIndexOutOfBoundsException" }, { -10, "NIllegalArgumentException" }, { -18, "NClassCastException" },
				{ -24, "NSecurityException" }, { -26, "NUnsatisfiedLinkError" }, { -90, "ExternalException" },
				{ -200, "NotActivatedException" }, { -999, "PelnenorException" }, { -14, "NIOException" },
				{ -15, "NEOFException" }, { -19, "NFileNotFoundException" }, { -23, "NFileNotFoundException" },
				{ -31, "NSocketException" }, { -30, "NTimeoutException" },
				{ -33, "NAggregateExecutionException" }, { -34, "NCancellationException" } };
		for (Object[] e : expected) {
			Throwable th = NError.create((Integer) e[0], "message", "p", 7, null, null);
			assertEquals(Arrays.toString(e), e[1], th.getClass().getSimpleName());
			assertEquals((int) (Integer) e[0], ((NThrowable) th).getCode());
		}
		// The parameter name is appended as " (ParamName: p)", and code -90 keeps the external
		// error number 7. getMessage adds no suffix when the value is null.
		assertEquals("message (ParamName: p)", NError.create(-10, "message", "p", 0, null, null).getMessage());
		assertEquals(7, ((ExternalException) NError.create(-90, "message", null, 7, null, null)).getExternalError());
		assertEquals("m (FileName: f)", NError.getMessage("m", "FileName: ", "f"));
		assertEquals("m", NError.getMessage("m", "Path: ", null));
	}

	private static String printed(Throwable th) {
		// Captures printStackTrace output as text through an auto-flushing PrintStream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		th.printStackTrace(new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void nativeCallStacksPrintAheadOfTheJavaTrace() {
		// For these codes, the native call stack text is printed first, followed by a line break
		// and the usual toString line.
		for (int code : new int[] { -14, -15, -19, -30, -31, -33, -34 }) {
			Throwable th = NError.create(code, "message", null, 0, "native frame", null);
			String text = printed(th);
			assertTrue(text, text.startsWith("native frame" + System.lineSeparator() + th));
		}
		// Without a call stack, the printout starts directly with toString.
		PelnenorException noCallStack = new PelnenorException(-1);
		String text = printed(noCallStack);
		assertTrue(text, text.startsWith(noCallStack.toString()));
	}
}

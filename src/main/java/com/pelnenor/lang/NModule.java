package com.pelnenor.lang;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.plugins.NPluginModule;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;

/**
 * Represents any loaded module in Neurotechnology module system.
 */
public class NModule extends NObject {

	/**
	 * A collection of types defined in the {@link NModule module}.
	 */
	public static final class DefinedTypeCollection extends NObjectReadOnlyCollection<NType> {
		/**
		 * Read-only view over the owner's native defined-type list. Every query goes through the
		 * owner's handle, so nothing is cached here.
		 */
		DefinedTypeCollection(NModule owner) {
			super(NType.class, owner);
		}

		/**
		 * Returning true selects getAllOutNative, where native code allocates and returns the
		 * array. getAllNative, the caller-supplied-buffer variant, is not implemented.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NType> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NModuleGetDefinedTypes(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NModuleGetDefinedType(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NModuleGetDefinedTypeCount(handle, rValue);
		}

		/**
		 * The module's type list raises no change notifications, so subscribing or unsubscribing
		 * throws.
		 */
		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}
	}

	private static final native int NModuleTypeOf(HNObjectByReference rhValue);
	private static final native int NModuleGetLoadedModules(PointerByReference rarhValues, IntByReference rValueCount);
	private static final native int NModuleLoadFromFileN(HNString hFileName, HNObjectByReference rhModule);
	private static final native int NModuleCreate(HNObjectByReference rHandle);
	private static final native int NModuleCheckInit(HNObject hModule, boolean lazy);
	private static final native int NModuleGetOptions(HNObject hModule, IntByReference rValue);
	private static final native int NModuleSetOptions(HNObject hModule, int value);
	private static final native int NModuleGetDependences(HNObject hModule, NObjectArray<NModule> values, int valuesLength);
	private static final native int NModuleGetNameN(HNObject hModule, HNStringByReference rhValue);
	private static final native int NModuleSetNameN(HNObject hModule, HNString hValue);
	private static final native int NModuleGetTitleN(HNObject hModule, HNStringByReference rhValue);
	private static final native int NModuleSetTitleN(HNObject hModule, HNString hValue);
	private static final native int NModuleGetProductN(HNObject hModule, HNStringByReference rhValue);
	private static final native int NModuleSetProductN(HNObject hModule, HNString hValue);
	private static final native int NModuleGetCompanyN(HNObject hModule, HNStringByReference rhValue);
	private static final native int NModuleSetCompanyN(HNObject hModule, HNString hValue);
	private static final native int NModuleGetCopyrightN(HNObject hModule, HNStringByReference rhValue);
	private static final native int NModuleSetCopyrightN(HNObject hModule, HNString hValue);
	private static final native int NModuleGetId(HNObject hModule, HNStringByReference rhValue);
	private static final native int NModuleSetIdN(HNObject hModule, HNString hValue);
	private static final native int NModuleGetNativeId(HNObject hModule, HNStringByReference rhValue);
	private static final native int NModuleSetNativeIdN(HNObject hModule, HNString hValue);
	private static final native int NModuleGetVersionMajor(HNObject hModule, IntByReference rValue);
	private static final native int NModuleSetVersionMajor(HNObject hModule, int value);
	private static final native int NModuleGetVersionMinor(HNObject hModule, IntByReference rValue);
	private static final native int NModuleSetVersionMinor(HNObject hModule, int value);
	private static final native int NModuleGetVersionBuild(HNObject hModule, IntByReference rValue);
	private static final native int NModuleSetVersionBuild(HNObject hModule, int value);
	private static final native int NModuleGetVersionRevision(HNObject hModule, IntByReference rValue);
	private static final native int NModuleSetVersionRevision(HNObject hModule, int value);
	private static final native int NModuleGetFileName(HNObject hModule, HNStringByReference rhValue);
	private static final native int NModuleGetActivatedN(HNObject hModule, HNStringByReference rhValue);
	private static final native int NModuleGetDefinedTypeCount(HNObject hModule, IntByReference rValue);
	private static final native int NModuleGetDefinedType(HNObject hModule, int index, HNObjectByReference rhValue);
	private static final native int NModuleGetDefinedTypes(HNObject hModule, PointerByReference rarhValues, IntByReference rValueCount);
	private static final native int NModuleGetTypeWithNameN(HNObject hModule, HNString hName, boolean mustExist, HNObjectByReference rhValue);
	private static final native int NModuleCreateInstanceN(HNObject hModule, HNString hName, int attributes, HNObjectByReference rhValue);

	static {
		// Natives must be registered before any native method of this class is called.
		// NTypeMap.add then ties the native module type to this class and to the factory below.
		Native.register(NModule.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NModuleTypeOf(rhValue);
			}
		}, NModule.class, new NObject.FromHandle() {
			
			@Override
			public NObject fromHandle(HNObject handle) {
				// The factory passes false for claimHandle. The public constructor passes true for
				// a handle it has just created.
				return new NModule(handle, false);
			}
		}, com.pelnenor.plugins.NPluginModule.class, NModuleOption.class);
	}

	/**
	 * NResult.check throws on a failing result, so a handle is returned only after a successful
	 * create.
	 */
	private static HNObject create() {
		HNObjectByReference rHandle = new HNObjectByReference();
		NResult.check(NModuleCreate(rHandle));
		return rHandle.getValue();
	}

	/**
	 * This method returns the NType corresponding to the module class.
	 * 
	 * @return an NType corresponding to a module.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NModuleTypeOf(rhValue));
		// Once fromHandle succeeds, the wrapper owns the handle. Nulling hValue stops the finally
		// block from releasing it; if wrapping throws, unref releases it.
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * This method returns all loaded NModules.
	 * 
	 * @return all loaded NModules.
	 */
	public static NModule[] getLoadedModules() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NModuleGetLoadedModules(rarhValues, rValueCount));
		// Pointer and count are read before the wrapper is built, so the finally block can release
		// the raw array if that construction throws.
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NModule> values = new NObjectArray<NModule>(NModule.class, arhValues, valueCount, true, true, true);
			// From here on the NObjectArray owns the native array. Clearing both locals makes
			// unrefArray do nothing on the normal path.
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				// The Java array is extracted before the native array is disposed.
				values.dispose();
			}
		} finally {
			unrefArray(arhValues, valueCount);
		}
	}

	/**
	 * This method loads a module from the specified file, returning an
	 * {@link NModule} representing it.
	 * 
	 * @param fileName The name of the file in {@link String}.
	 * @return The {@link NModule} of the loaded module in case of success.
	 */
	public static NModule loadFromFile(String fileName) {
		// The native string wrapper is disposed in the outer finally on every path, including a
		// failed load.
		NStringWrapper fn = new NStringWrapper(fileName);
		try {
			HNObjectByReference rhModule = new HNObjectByReference();
			NResult.check(NModuleLoadFromFileN(fn.getHandle(), rhModule));
			HNObject hModule = rhModule.getValue();
			try {
				NModule module = fromHandle(hModule, true, true, NModule.class);
				hModule = null;
				return module;
			} finally {
				unref(hModule);
			}
		} finally {
			fn.dispose();
		}
	}

	protected NModule(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The collection holds this instance as its owner, so the same object is returned on every
	 * call.
	 */
	private final DefinedTypeCollection definedTypes = new DefinedTypeCollection(this);

	/**
	 * Performs static initializations for the module, if they have not been already performed.
	 * 
	 * @param lazy Specifies, whether module initialization should be postponed.
	 */
	public void checkInit(boolean lazy) {
		NResult.check(NModuleCheckInit(getHandle(), lazy));
	}

	/**
	 * Creates a new module object.
	 */
	public NModule() {
		this(create(), true);
	}

	/**
	 * Gets options set to this module.
	 * 
	 * @return Module options, if any.
	 */
	public EnumSet<NModuleOption> getOptions() {
		IntByReference rValue = new IntByReference();
		NResult.check(NModuleGetOptions(getHandle(), rValue));
		// Options arrive as an int bit set and are turned into an EnumSet.
		return NModuleOption.getSet(rValue.getValue());
	}

	/**
	 * Sets options to this module.
	 * 
	 * @param value Module options.
	 */
	public void setOptions(EnumSet<NModuleOption> value) {
		NResult.check(NModuleSetOptions(getHandle(), NTypes.getValue(value)));
	}

	/**
	 * Gets dependences for this module.
	 * 
	 * @return dependences.
	 */
	public NModule[] getDependences() {
		// Two-pass read. The first call passes a null buffer and length 0 and returns the count,
		// for example 3, which sizes the array.
		NObjectArray<NModule> values = new NObjectArray<NModule>(NModule.class, NResult.check(NModuleGetDependences(getHandle(), null, 0)), true, true);
		try {
			// The second call fills the array and returns how many it wrote. Only that many
			// elements go into the result.
			return values.getObjectArray(NResult.check(NModuleGetDependences(getHandle(), values, values.length())));
		} finally {
			values.dispose();
		}
	}

	/**
	 * Gets module name.
	 * 
	 * @return Module name.
	 */
	public String getName() {
		HNStringByReference rhValue = new HNStringByReference();
		// The returned string handle belongs to this side. It is freed in the finally block even
		// if conversion to a Java String throws. Every string getter below follows this pattern.
		NResult.check(NModuleGetNameN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Sets module name
	 * 
	 * @param value Name.
	 */
	public void setName(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			// The wrapper is disposed after the call whether or not it succeeds. All setters below
			// do the same.
			NResult.check(NModuleSetNameN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Gets module title.
	 * 
	 * @return Module title.
	 */
	public String getTitle() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetTitleN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Sets module title.
	 * 
	 * @param value New title
	 */
	public void setTitle(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetTitleN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Gets product name.
	 * 
	 * @return Name.
	 */
	public String getProduct() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetProductN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Sets product name.
	 * 
	 * @param value New product name.
	 */
	public void setProduct(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetProductN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Gets company name.
	 * 
	 * @return Name.
	 */
	public String getCompany() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetCompanyN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Sets company name.
	 * 
	 * @param value New company name.
	 */
	public void setCompany(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetCompanyN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Gets copyright text.
	 * 
	 * @return Text.
	 */
	public String getCopyright() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetCopyrightN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Sets copyright text.
	 * 
	 * @param value Copyright text.
	 */
	public void setCopyright(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetCopyrightN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Gets module ID.
	 * 
	 * @return ID.
	 */
	public String getId() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetId(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Sets module ID.
	 * 
	 * @param value New ID.
	 */
	public void setId(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetIdN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Gets native module ID.
	 * 
	 * @return NativeID.
	 */
	public String getNativeId() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetNativeId(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Sets native module ID.
	 * 
	 * @param value NativeID.
	 */
	public void setNativeId(String value) {
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetNativeIdN(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	/**
	 * Gets module major version.
	 * 
	 * @return Number.
	 */
	public int getVersionMajor() {
		IntByReference rValue = new IntByReference();
		NResult.check(NModuleGetVersionMajor(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Sets module major version.
	 * 
	 * @param value New version number.
	 */
	public void setVersionMajor(int value) {
		NResult.check(NModuleSetVersionMajor(getHandle(), value));
	}

	/**
	 * Gets module minor version.
	 * 
	 * @return Number.
	 */
	public int getVersionMinor() {
		IntByReference rValue = new IntByReference();
		NResult.check(NModuleGetVersionMinor(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Sets module minor version.
	 * 
	 * @param value New version number.
	 */
	public void setVersionMinor(int value) {
		NResult.check(NModuleSetVersionMinor(getHandle(), value));
	}

	/**
	 * Gets module build version.
	 * 
	 * @return Number.
	 */
	public int getVersionBuild() {
		IntByReference rValue = new IntByReference();
		NResult.check(NModuleGetVersionBuild(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Sets module build version.
	 * 
	 * @param value New version number.
	 */
	public void setVersionBuild(int value) {
		NResult.check(NModuleSetVersionBuild(getHandle(), value));
	}

	/**
	 * Gets module revision version.
	 * 
	 * @return Number.
	 */
	public int getVersionRevision() {
		IntByReference rValue = new IntByReference();
		NResult.check(NModuleGetVersionRevision(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Sets module revision version.
	 * 
	 * @param value New version number.
	 */
	public void setVersionRevision(int value) {
		NResult.check(NModuleSetVersionRevision(getHandle(), value));
	}

	/**
	 * Gets module version in form of major.minor.build.revision.
	 * 
	 * @return Version Number.
	 */
	public String getVersion() {
		return String.format("%s.%s.%s.%s", getVersionMajor(), getVersionMinor(), getVersionBuild(), getVersionRevision());
	}

	/**
	 * Gets the name of the module file.
	 * 
	 * @return The file name of this module.
	 */
	public String getFileName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetFileName(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Functionality activated in the module.
	 * 
	 * @return a list of activated functionality.
	 */
	public String getActivated() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetActivatedN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Gets type with the specified name.
	 * 
	 * @param name The full type name of the type.
	 * @return The {@link NType} corresponding to the specified type.
	 */
	public NType getType(String name) {
		// Same as getType(name, false).
		return getType(name, false);
	}

	/**
	 * Gets type with the specified name.
	 * 
	 * @param name The full type name of the type.
	 * @param mustExist Type instance must exist.
	 * @return The {@link NType} corresponding to the specified type.
	 */
	public NType getType(String name, boolean mustExist) {
		NStringWrapper n = new NStringWrapper(name);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			// mustExist is passed straight to native code.
			NResult.check(NModuleGetTypeWithNameN(getHandle(), n.getHandle(), mustExist, rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NType value = fromHandle(hValue, true, true, NType.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			n.dispose();
		}
	}

	/**
	 * Creates a new instance of type with the specified full name.
	 * 
	 * @param name The full name of type to create.
	 * @return The instance of the created object.
	 */
	public Object createInstance(String name) {
		// Uses an empty attribute set, not null, which the overload rejects.
		return createInstance(name, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Creates a new instance of type with the specified full name and
	 * attributes.
	 * 
	 * @param name The full name of type to create.
	 * @param attributes Type creation attributes.
	 * @return The instance of the created object.
	 * @throws NullPointerException If <i>attributes</i> is {@code null}.
	 */
	public Object createInstance(String name, EnumSet<NAttribute> attributes) {
		NStringWrapper n = new NStringWrapper(name);
		try {
			// The check sits inside the try, so the already-created name wrapper is still disposed
			// when it throws.
			if (attributes == null) {
				throw new NullPointerException("attributes");
			}
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NModuleCreateInstanceN(getHandle(), n.getHandle(), NTypes.getValue(attributes), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				// The NValue takes the handle. It is disposed right after being turned into a
				// plain Java object, so the caller never receives the NValue itself.
				NValue v = fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					return NValue.toObject(v);
				} finally {
					v.dispose();
				}
			} finally {
				unref(hValue);
			}
		} finally {
			n.dispose();
		}
	}

	/**
	 * This collection enumerates types defined in the module.
	 * 
	 * @return A collection of types defined in the module.
	 */
	public DefinedTypeCollection getDefinedTypes() {
		return definedTypes;
	}

}

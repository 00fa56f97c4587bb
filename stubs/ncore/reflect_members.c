/*
 * Stand-in for the native core runtime: the member tables (ncore.h, type->members) that the
 * reflection functions of reflect.c read. Each member does its real work through the exported
 * function its Java wrapper reaches:
 * - NObject: the PropertyChanged event (handlers in the object header, told by
 *   ncore_property_changed when a property is set through the core).
 * - NModule: Options, Name, Title, Product, Company, Copyright, Id, NativeId, VersionMajor,
 *   VersionMinor, VersionBuild, VersionRevision; read-only FileName, Activated and
 *   DefinedTypeCount; methods CheckInit(lazy) and GetType(name, mustExist).
 * - NStream: Position, Length; read-only CanRead, CanWrite, CanSeek; methods Flush(),
 *   Seek(offset, origin) (gives the new position), ReadByte(), WriteByte(value), CopyTo(stream).
 * - NBuffer: read-only Size; method CopyTo(buffer, offset).
 * - NPropertyBag: read-only Count; methods Clear(), Contains(key), Remove(key), ApplyTo(object),
 *   CopyTo(bag).
 * - The integer primitives: constants MinValue and MaxValue.
 * - Every enum type: its constants, named and numbered as the Java enum's constants.
 */
#include "reflect.h"

#include <stdint.h>

/* Exported natives of the areas whose objects the members act on. */
NResult NModuleGetOptions(HNObject, int32_t *);
NResult NModuleSetOptions(HNObject, int32_t);
NResult NModuleGetNameN(HNObject, HNString *);
NResult NModuleSetNameN(HNObject, HNString);
NResult NModuleGetTitleN(HNObject, HNString *);
NResult NModuleSetTitleN(HNObject, HNString);
NResult NModuleGetProductN(HNObject, HNString *);
NResult NModuleSetProductN(HNObject, HNString);
NResult NModuleGetCompanyN(HNObject, HNString *);
NResult NModuleSetCompanyN(HNObject, HNString);
NResult NModuleGetCopyrightN(HNObject, HNString *);
NResult NModuleSetCopyrightN(HNObject, HNString);
NResult NModuleGetId(HNObject, HNString *);
NResult NModuleSetIdN(HNObject, HNString);
NResult NModuleGetNativeId(HNObject, HNString *);
NResult NModuleSetNativeIdN(HNObject, HNString);
NResult NModuleGetVersionMajor(HNObject, int32_t *);
NResult NModuleSetVersionMajor(HNObject, int32_t);
NResult NModuleGetVersionMinor(HNObject, int32_t *);
NResult NModuleSetVersionMinor(HNObject, int32_t);
NResult NModuleGetVersionBuild(HNObject, int32_t *);
NResult NModuleSetVersionBuild(HNObject, int32_t);
NResult NModuleGetVersionRevision(HNObject, int32_t *);
NResult NModuleSetVersionRevision(HNObject, int32_t);
NResult NModuleGetFileName(HNObject, HNString *);
NResult NModuleGetActivatedN(HNObject, HNString *);
NResult NModuleGetDefinedTypeCount(HNObject, int32_t *);
NResult NModuleCheckInit(HNObject, NBool);
NResult NModuleGetTypeWithNameN(HNObject, HNString, NBool, HNObject *);
NResult NStreamFlush(HNObject);
NResult NStreamSetLength(HNObject, int64_t);
NResult NStreamSeek(HNObject, int64_t, int32_t);
NResult NStreamReadByte(HNObject, int32_t *);
NResult NStreamWriteByte(HNObject, uint8_t);
NResult NStreamCopyTo(HNObject, HNObject);
NResult NStreamCanRead(HNObject, NBool *);
NResult NStreamCanWrite(HNObject, NBool *);
NResult NStreamCanSeek(HNObject, NBool *);
NResult NStreamGetLength(HNObject, int64_t *);
NResult NStreamGetPosition(HNObject, int64_t *);
NResult NStreamSetPosition(HNObject, int64_t);
NResult NBufferGetSize(HNObject, size_t *);
NResult NBufferCopyTo(HNObject, HNObject, size_t);
NResult NPropertyBagGetCount(HNObject, int32_t *);
NResult NPropertyBagClear(HNObject);
NResult NPropertyBagContainsN(HNObject, HNString, NBool *);
NResult NPropertyBagRemoveN(HNObject, HNString, NBool *);
NResult NPropertyBagApplyTo(HNObject, HNObject);
NResult NPropertyBagCopyTo(HNObject, HNObject);

/* Values of the arguments (already converted to the parameter types). */
static void *data(HNObject hValue)
{
	return ((NValueObj *)hValue)->data;
}
#define ARG(type, i) (*(type *)data(arhArgs[i]))

static NResult out_value(NResult result, NTypeObj *t, const void *p, HNObject *ph)
{
	if (result < 0) return result;
	*ph = (HNObject)nvalue_new(t, 0, p, nvalue_elem_size(t));
	return *ph ? 0 : ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
}

static NResult out_string(NResult result, HNString hValue, HNObject *ph)
{
	if (result >= 0 && hValue) *ph = nvalue_from_string(hValue); /* NULL for a null string */
	nstr_free(hValue);
	return result;
}

/* Property accessors over a getter and setter pair of exported functions. */
#define STRING_PROPERTY(prefix, getFn, setFn) \
	static NResult prefix##_get(HNObject h, HNObject *ph) { HNString s = NULL; return out_string(getFn(h, &s), s, ph); } \
	static NResult prefix##_set(HNObject h, HNObject v) { return setFn(h, *(HNString *)data(v)); }
#define INT_PROPERTY(prefix, type, ctype, getFn, setFn) \
	static NResult prefix##_get(HNObject h, HNObject *ph) { ctype value = 0; return out_value(getFn(h, &value), type, &value, ph); } \
	static NResult prefix##_set(HNObject h, HNObject v) { return setFn(h, *(ctype *)data(v)); }
#define GETTER(prefix, type, ctype, getFn) \
	static NResult prefix##_get(HNObject h, HNObject *ph) { ctype value = 0; return out_value(getFn(h, &value), type, &value, ph); }

/* NObject */

static const NEventDef objectEvents[] = {
	{ "PropertyChanged", &T_ObjectPropertyChangedCallback, NULL, NULL },
};
static NTypeMembers objectMembers = { .events = objectEvents, .eventCount = NCORE_COUNT(objectEvents) };

/* NModule */

INT_PROPERTY(module_options, &T_ModuleOption, int32_t, NModuleGetOptions, NModuleSetOptions)
STRING_PROPERTY(module_name, NModuleGetNameN, NModuleSetNameN)
STRING_PROPERTY(module_title, NModuleGetTitleN, NModuleSetTitleN)
STRING_PROPERTY(module_product, NModuleGetProductN, NModuleSetProductN)
STRING_PROPERTY(module_company, NModuleGetCompanyN, NModuleSetCompanyN)
STRING_PROPERTY(module_copyright, NModuleGetCopyrightN, NModuleSetCopyrightN)
STRING_PROPERTY(module_id, NModuleGetId, NModuleSetIdN)
STRING_PROPERTY(module_native_id, NModuleGetNativeId, NModuleSetNativeIdN)
INT_PROPERTY(module_major, &T_Int32, int32_t, NModuleGetVersionMajor, NModuleSetVersionMajor)
INT_PROPERTY(module_minor, &T_Int32, int32_t, NModuleGetVersionMinor, NModuleSetVersionMinor)
INT_PROPERTY(module_build, &T_Int32, int32_t, NModuleGetVersionBuild, NModuleSetVersionBuild)
INT_PROPERTY(module_revision, &T_Int32, int32_t, NModuleGetVersionRevision, NModuleSetVersionRevision)
GETTER(module_types, &T_Int32, int32_t, NModuleGetDefinedTypeCount)

static NResult module_file_get(HNObject h, HNObject *ph)
{
	HNString s = NULL;
	return out_string(NModuleGetFileName(h, &s), s, ph);
}

static NResult module_activated_get(HNObject h, HNObject *ph)
{
	HNString s = NULL;
	return out_string(NModuleGetActivatedN(h, &s), s, ph);
}

static NResult module_check_init(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	(void)count; (void)ph;
	return NModuleCheckInit(h, ARG(NBool, 0));
}

static NResult module_get_type(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	HNObject hType = NULL;
	NResult result = NModuleGetTypeWithNameN(h, ARG(HNString, 0), ARG(NBool, 1), &hType);
	(void)count;
	if (result >= 0 && hType) *ph = nvalue_from_object(hType);
	return result;
}

static const NPropertyDef moduleProperties[] = {
	{ "Options", &T_ModuleOption, 0, module_options_get, module_options_set, NULL, NULL, "0", NULL, NULL, NULL },
	{ "Name", &T_String, 0, module_name_get, module_name_set },
	{ "Title", &T_String, 0, module_title_get, module_title_set },
	{ "Product", &T_String, 0, module_product_get, module_product_set },
	{ "Company", &T_String, 0, module_company_get, module_company_set },
	{ "Copyright", &T_String, 0, module_copyright_get, module_copyright_set },
	{ "Id", &T_String, 0, module_id_get, module_id_set },
	{ "NativeId", &T_String, 0, module_native_id_get, module_native_id_set },
	{ "VersionMajor", &T_Int32, 0, module_major_get, module_major_set, NULL, "D", "0", "0", "65535", NULL },
	{ "VersionMinor", &T_Int32, 0, module_minor_get, module_minor_set, NULL, "D", "0", "0", "65535", NULL },
	{ "VersionBuild", &T_Int32, 0, module_build_get, module_build_set, NULL, "D", "0", "0", "65535", NULL },
	{ "VersionRevision", &T_Int32, 0, module_revision_get, module_revision_set, NULL, "D", "0", "0", "65535", NULL },
	{ "FileName", &T_String, NA_NO_WRITE, module_file_get },
	{ "Activated", &T_String, NA_NO_WRITE, module_activated_get },
	{ "DefinedTypeCount", &T_Int32, NA_NO_WRITE, module_types_get },
};
static const NParameterDef moduleCheckInitParameters[] = { { "lazy", &T_Boolean, 0 } };
static const NParameterDef moduleGetTypeParameters[] = { { "name", &T_String, 0 }, { "mustExist", &T_Boolean, 0 } };
static const NMethodDef moduleMethods[] = {
	{ "CheckInit", NULL, moduleCheckInitParameters, 1, module_check_init, 0 },
	{ "GetType", &T_Type, moduleGetTypeParameters, 2, module_get_type, 0 },
};
static NTypeMembers moduleMembers = {
	.properties = moduleProperties, .propertyCount = NCORE_COUNT(moduleProperties),
	.methods = moduleMethods, .methodCount = NCORE_COUNT(moduleMethods),
};

/* NStream */

INT_PROPERTY(stream_position, &T_Int64, int64_t, NStreamGetPosition, NStreamSetPosition)
INT_PROPERTY(stream_length, &T_Int64, int64_t, NStreamGetLength, NStreamSetLength)
GETTER(stream_can_read, &T_Boolean, NBool, NStreamCanRead)
GETTER(stream_can_write, &T_Boolean, NBool, NStreamCanWrite)
GETTER(stream_can_seek, &T_Boolean, NBool, NStreamCanSeek)

static NResult stream_flush(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	(void)arhArgs; (void)count; (void)ph;
	return NStreamFlush(h);
}

static NResult stream_seek(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	int64_t position = 0;
	NResult result = NStreamSeek(h, ARG(int64_t, 0), ARG(int32_t, 1));
	(void)count;
	if (result < 0) return result;
	return out_value(NStreamGetPosition(h, &position), &T_Int64, &position, ph);
}

static NResult stream_read_byte(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	int32_t value = 0;
	(void)arhArgs; (void)count;
	return out_value(NStreamReadByte(h, &value), &T_Int32, &value, ph);
}

static NResult stream_write_byte(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	(void)count; (void)ph;
	return NStreamWriteByte(h, ARG(uint8_t, 0));
}

static NResult stream_copy_to(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	(void)count; (void)ph;
	if (!ARG(HNObject, 0)) return ncore_error_null("destination");
	return NStreamCopyTo(h, ARG(HNObject, 0));
}

static const NPropertyDef streamProperties[] = {
	{ "Position", &T_Int64, 0, stream_position_get, stream_position_set, NULL, NULL, "0", "0", NULL, NULL },
	{ "Length", &T_Int64, 0, stream_length_get, stream_length_set, NULL, NULL, NULL, "0", NULL, NULL },
	{ "CanRead", &T_Boolean, NA_NO_WRITE, stream_can_read_get },
	{ "CanWrite", &T_Boolean, NA_NO_WRITE, stream_can_write_get },
	{ "CanSeek", &T_Boolean, NA_NO_WRITE, stream_can_seek_get },
};
static const NParameterDef streamSeekParameters[] = { { "offset", &T_Int64, 0 }, { "origin", &T_SeekOrigin, 0 } };
static const NParameterDef streamWriteByteParameters[] = { { "value", &T_UInt8, 0 } };
static const NParameterDef streamCopyToParameters[] = { { "destination", &T_Stream, 0 } };
static const NMethodDef streamMethods[] = {
	{ "Flush", NULL, NULL, 0, stream_flush, 0 },
	{ "Seek", &T_Int64, streamSeekParameters, 2, stream_seek, 0 },
	{ "ReadByte", &T_Int32, NULL, 0, stream_read_byte, 0 },
	{ "WriteByte", NULL, streamWriteByteParameters, 1, stream_write_byte, 0 },
	{ "CopyTo", NULL, streamCopyToParameters, 1, stream_copy_to, 0 },
};
static NTypeMembers streamMembers = {
	.properties = streamProperties, .propertyCount = NCORE_COUNT(streamProperties),
	.methods = streamMethods, .methodCount = NCORE_COUNT(streamMethods),
};

/* NBuffer */

GETTER(buffer_size, &T_SizeType, size_t, NBufferGetSize)

static NResult buffer_copy_to(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	(void)count; (void)ph;
	if (!ARG(HNObject, 0)) return ncore_error_null("destination");
	return NBufferCopyTo(h, ARG(HNObject, 0), ARG(size_t, 1));
}

static const NPropertyDef bufferProperties[] = {
	{ "Size", &T_SizeType, NA_NO_WRITE, buffer_size_get },
};
static const NParameterDef bufferCopyToParameters[] = { { "destination", &T_Buffer, 0 }, { "offset", &T_SizeType, 0 } };
static const NMethodDef bufferMethods[] = {
	{ "CopyTo", NULL, bufferCopyToParameters, 2, buffer_copy_to, 0 },
};
static NTypeMembers bufferMembers = {
	.properties = bufferProperties, .propertyCount = NCORE_COUNT(bufferProperties),
	.methods = bufferMethods, .methodCount = NCORE_COUNT(bufferMethods),
};

/* NPropertyBag */

GETTER(bag_count, &T_Int32, int32_t, NPropertyBagGetCount)

static NResult bag_clear(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	(void)arhArgs; (void)count; (void)ph;
	return NPropertyBagClear(h);
}

static NResult bag_contains(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	NBool value = 0;
	(void)count;
	return out_value(NPropertyBagContainsN(h, ARG(HNString, 0), &value), &T_Boolean, &value, ph);
}

static NResult bag_remove(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	NBool value = 0;
	(void)count;
	return out_value(NPropertyBagRemoveN(h, ARG(HNString, 0), &value), &T_Boolean, &value, ph);
}

static NResult bag_apply_to(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	(void)count; (void)ph;
	if (!ARG(HNObject, 0)) return ncore_error_null("target");
	return NPropertyBagApplyTo(h, ARG(HNObject, 0));
}

static NResult bag_copy_to(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)
{
	(void)count; (void)ph;
	if (!ARG(HNObject, 0)) return ncore_error_null("destination");
	return NPropertyBagCopyTo(h, ARG(HNObject, 0));
}

static const NPropertyDef bagProperties[] = {
	{ "Count", &T_Int32, NA_NO_WRITE, bag_count_get },
};
static const NParameterDef bagKeyParameters[] = { { "key", &T_String, 0 } };
static const NParameterDef bagApplyToParameters[] = { { "target", &T_Object, 0 } };
static const NParameterDef bagCopyToParameters[] = { { "destination", &T_PropertyBag, 0 } };
static const NMethodDef bagMethods[] = {
	{ "Clear", NULL, NULL, 0, bag_clear, 0 },
	{ "Contains", &T_Boolean, bagKeyParameters, 1, bag_contains, 0 },
	{ "Remove", &T_Boolean, bagKeyParameters, 1, bag_remove, 0 },
	{ "ApplyTo", NULL, bagApplyToParameters, 1, bag_apply_to, 0 },
	{ "CopyTo", NULL, bagCopyToParameters, 1, bag_copy_to, 0 },
};
static NTypeMembers bagMembers = {
	.properties = bagProperties, .propertyCount = NCORE_COUNT(bagProperties),
	.methods = bagMethods, .methodCount = NCORE_COUNT(bagMethods),
};

/* Integer primitives: MinValue and MaxValue. */

#define LIMITS(id, min, max) \
	static const NConstantDef id##Constants[] = { { "MinValue", &T_##id, (int64_t)(min) }, { "MaxValue", &T_##id, (int64_t)(max) } }; \
	static NTypeMembers id##Members = { .constants = id##Constants, .constantCount = 2 };
LIMITS(UInt8, 0, UINT8_MAX)
LIMITS(Int8, INT8_MIN, INT8_MAX)
LIMITS(UInt16, 0, UINT16_MAX)
LIMITS(Int16, INT16_MIN, INT16_MAX)
LIMITS(UInt32, 0, UINT32_MAX)
LIMITS(Int32, INT32_MIN, INT32_MAX)
LIMITS(UInt64, 0, UINT64_MAX)
LIMITS(Int64, INT64_MIN, INT64_MAX)

/* Enum constants: the Java enums' names and numbers. */

#define ENUM(id, ...) \
	static const NConstantDef id##EnumConstants[] = { __VA_ARGS__ }; \
	static NTypeMembers id##Members = { .enumConstants = id##EnumConstants, .enumConstantCount = NCORE_COUNT(id##EnumConstants) };
#define C(id, name, value) { name, &T_##id, value }

ENUM(TypeCode, C(TypeCode, "NONE", 0), C(TypeCode, "OTHER", 1), C(TypeCode, "BYTE", 2), C(TypeCode, "SBYTE", 3),
	C(TypeCode, "UINT_16", 4), C(TypeCode, "INT_16", 5), C(TypeCode, "UINT_32", 6), C(TypeCode, "INT_32", 7),
	C(TypeCode, "UINT_64", 8), C(TypeCode, "INT_64", 9), C(TypeCode, "SINGLE", 10), C(TypeCode, "DOUBLE", 11),
	C(TypeCode, "BOOLEAN", 12), C(TypeCode, "SIZE_TYPE", 13), C(TypeCode, "SSIZE_TYPE", 14), C(TypeCode, "POINTER", 15),
	C(TypeCode, "RESULT", 16), C(TypeCode, "ACHAR", 17), C(TypeCode, "WCHAR", 18), C(TypeCode, "STRING", 19),
	C(TypeCode, "OBJECT", 20), C(TypeCode, "VALUE", 21), C(TypeCode, "ARRAY", 22), C(TypeCode, "TIME_SPAN", 23),
	C(TypeCode, "DATE_TIME", 24), C(TypeCode, "URATIONAL", 25), C(TypeCode, "RATIONAL", 26), C(TypeCode, "COMPLEX", 27),
	C(TypeCode, "GUID", 28), C(TypeCode, "BUFFER", 29), C(TypeCode, "CALLBACK", 30), C(TypeCode, "ASYNC_OPERATION", 31), C(TypeCode, "OBJECT_PART", 32),
	C(TypeCode, "COLLECTION", 33), C(TypeCode, "DICTIONARY", 34), C(TypeCode, "ARRAY_COLLECTION", 35))
ENUM(Attribute, C(Attribute, "ARRAY", NA_ARRAY), C(Attribute, "CACHE", NA_CACHE), C(Attribute, "GLOBAL", NA_GLOBAL),
	C(Attribute, "LOCAL", NA_LOCAL), C(Attribute, "NO_WRITE", NA_NO_WRITE), C(Attribute, "NULLABLE", NA_NULLABLE),
	C(Attribute, "PROMOTE_VALUE", NA_PROMOTE_VALUE), C(Attribute, "SIGN_NEUTRAL", NA_SIGN_NEUTRAL),
	C(Attribute, "SINGLE_VALUE", NA_SINGLE_VALUE))
ENUM(ModuleOption, C(ModuleOption, "UNICODE", 0x1), C(ModuleOption, "NOUNICODE", 0x2))
ENUM(MemoryType, C(MemoryType, "NONE", 0), C(MemoryType, "CORE", 1), C(MemoryType, "C_RUNTIME", 2))
ENUM(FileAccess, C(FileAccess, "READ", 0x1), C(FileAccess, "WRITE", 0x2), C(FileAccess, "READ_WRITE", 0x3))
ENUM(FileAttributes, C(FileAttributes, "NONE", 0x0), C(FileAttributes, "DIRECTORY", 0x1))
ENUM(FileShare, C(FileShare, "NONE", 0), C(FileShare, "READ", 1), C(FileShare, "WRITE", 2), C(FileShare, "READ_WRITE", 3))
ENUM(FileMode, C(FileMode, "CREATE_NEW", 1), C(FileMode, "CREATE", 2), C(FileMode, "OPEN", 3),
	C(FileMode, "OPEN_OR_CREATE", 4), C(FileMode, "TRUNCATE", 5), C(FileMode, "APPEND", 6))
ENUM(SeekOrigin, C(SeekOrigin, "BEGIN", 0), C(SeekOrigin, "CURRENT", 1), C(SeekOrigin, "END", 2))
ENUM(ByteOrder, C(ByteOrder, "LITTLE_ENDIAN", 0), C(ByteOrder, "BIG_ENDIAN", 1))
ENUM(Encoding, C(Encoding, "DEFAULT", 0), C(Encoding, "UTF_8", 1), C(Encoding, "ASCII", 2), C(Encoding, "UTF_7", 3),
	C(Encoding, "UTF_16_BE", 4), C(Encoding, "UTF_16_LE", 5), C(Encoding, "UTF_32_BE", 6), C(Encoding, "UTF_32_LE", 7))
ENUM(OSFamily, C(OSFamily, "WINDOWS", 0x1), C(OSFamily, "WINDOWS_CE", 0x2), C(OSFamily, "WINDOWS_PHONE", 0x4),
	C(OSFamily, "MAC_OS_X", 0x8), C(OSFamily, "IOS", 0x10), C(OSFamily, "LINUX", 0x20), C(OSFamily, "EMBEDDED_LINUX", 0x40),
	C(OSFamily, "ANDROID", 0x80), C(OSFamily, "UNIX", 0x100), C(OSFamily, "MOBILE", 0x200))
ENUM(ProcessorVendor, C(ProcessorVendor, "UNKNOWN", 0), C(ProcessorVendor, "AMD", 1), C(ProcessorVendor, "CENTAUR", 2),
	C(ProcessorVendor, "CYRIX", 3), C(ProcessorVendor, "INTEL", 4), C(ProcessorVendor, "NATIONAL_SEMICONDUCTOR", 5),
	C(ProcessorVendor, "NEX_GEN", 6), C(ProcessorVendor, "RISE_TECHNOLOGY", 7), C(ProcessorVendor, "SIS", 8),
	C(ProcessorVendor, "TRANSMETA", 9), C(ProcessorVendor, "UMC", 10), C(ProcessorVendor, "VIA", 11))
ENUM(CollectionChangedAction, C(CollectionChangedAction, "ADD", 0), C(CollectionChangedAction, "REMOVE", 1),
	C(CollectionChangedAction, "REPLACE", 2), C(CollectionChangedAction, "MOVE", 3), C(CollectionChangedAction, "RESET", 4))
ENUM(AsyncStatus, C(AsyncStatus, "NONE", 0), C(AsyncStatus, "STARTED", 1), C(AsyncStatus, "COMPLETED", 2),
	C(AsyncStatus, "CANCELED", 3), C(AsyncStatus, "FAULTED", 4))

__attribute__((constructor)) static void reflect_members_init(void)
{
	T_Object.members = &objectMembers;
	T_Module.members = &moduleMembers;
	T_Stream.members = &streamMembers;
	T_Buffer.members = &bufferMembers;
	T_PropertyBag.members = &bagMembers;
	T_UInt8.members = &UInt8Members;
	T_Int8.members = &Int8Members;
	T_UInt16.members = &UInt16Members;
	T_Int16.members = &Int16Members;
	T_UInt32.members = &UInt32Members;
	T_Int32.members = &Int32Members;
	T_UInt64.members = &UInt64Members;
	T_Int64.members = &Int64Members;
	T_TypeCode.members = &TypeCodeMembers;
	T_Attribute.members = &AttributeMembers;
	T_ModuleOption.members = &ModuleOptionMembers;
	T_MemoryType.members = &MemoryTypeMembers;
	T_FileAccess.members = &FileAccessMembers;
	T_FileAttributes.members = &FileAttributesMembers;
	T_FileShare.members = &FileShareMembers;
	T_FileMode.members = &FileModeMembers;
	T_SeekOrigin.members = &SeekOriginMembers;
	T_ByteOrder.members = &ByteOrderMembers;
	T_Encoding.members = &EncodingMembers;
	T_OSFamily.members = &OSFamilyMembers;
	T_ProcessorVendor.members = &ProcessorVendorMembers;
	T_CollectionChangedAction.members = &CollectionChangedActionMembers;
	T_AsyncStatus.members = &AsyncStatusMembers;
}

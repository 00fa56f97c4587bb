/*
 * Stand-in for the native core runtime: the type objects (types.def), their *TypeOf functions,
 * type information and look-up by name.
 */
#include "ncore.h"

#include <stdlib.h>
#include <string.h>

#define T_NULL (*(NTypeObj *)0)
#define NCORE_TYPE(id, base, code, rootCode, flags, size) \
	NTypeObj T_##id = { { &T_Type, 1, 0, NULL, NULL }, "N" #id, &T_##base, code, rootCode, flags, size, { 0 }, NULL, NULL };
#include "types.def"
#undef NCORE_TYPE

#define NCORE_TYPE(id, base, code, rootCode, flags, size) \
	NCORE_API NResult N##id##TypeOf(HNObject *phValue) { return ncore_type_out(&T_##id, phValue); }
#include "types.def"
#undef NCORE_TYPE

#define NCORE_TYPE(id, base, code, rootCode, flags, size) &T_##id,
static NTypeObj *allTypes[] = {
#include "types.def"
};
#undef NCORE_TYPE

NTypeObj *ncore_type_find_a(const char *name)
{
	size_t i;
	for (i = 0; i < sizeof(allTypes) / sizeof(allTypes[0]); i++) {
		if (!strcmp(allTypes[i]->name, name)) return allTypes[i];
	}
	return NULL;
}

NTypeObj *ncore_type_find(const NWChar *name, size_t length)
{
	char *s = nstr_chars_to_a(name, length);
	NTypeObj *type = ncore_type_find_a(s);
	free(s);
	return type;
}

/* The types the core module defines, for NModuleGetDefinedTypes. */
NResult ncore_types_all(NTypeObj ***parTypes, int32_t *pCount)
{
	*parTypes = allTypes;
	*pCount = (int32_t)(sizeof(allTypes) / sizeof(allTypes[0]));
	return 0;
}

static NResult get_type(HNObject h, NTypeObj **pType)
{
	NResult result = ncore_check_type(h, &T_Type, "hType");
	*pType = (NTypeObj *)h;
	return result;
}

#define TYPE_BODY(h, pValue) \
	NTypeObj *type; \
	NResult result = get_type(h, &type); \
	if (result < 0) return result; \
	if (!pValue) return ncore_error_null("pValue");

NResult ncore_type_get_with_name(HNString hName, NBool mustExist, HNObject *phValue)
{
	NTypeObj *type;
	char *s;
	if (!hName) return ncore_error_null("hName");
	if (!phValue) return ncore_error_null("phValue");
	type = ncore_type_find(hName->chars, hName->length);
	*phValue = (HNObject)type;
	if (type || !mustExist) return 0;
	s = nstr_to_a(hName);
	ncore_error_param(N_E_ARGUMENT, "name", "Type '%s' not found", s);
	free(s);
	return N_E_ARGUMENT;
}

NCORE_API NResult NTypeGetTypeWithNameN(HNString hName, NBool mustExist, HNObject *phValue)
{
	return ncore_type_get_with_name(hName, mustExist, phValue);
}

NCORE_API NResult NTypeGetNameN(HNObject h, HNString *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = nstr_from_a(type->name);
	return 0;
}

NCORE_API NResult NTypeGetBaseType(HNObject h, HNObject *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = (HNObject)type->base;
	return 0;
}

NCORE_API NResult NTypeGetTypeCode(HNObject h, int32_t *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = type->typeCode;
	return 0;
}

NCORE_API NResult NTypeGetRootTypeCode(HNObject h, int32_t *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = type->rootTypeCode;
	return 0;
}

/* The root type: the primitive under an enum or integer wrapper, else the type itself. */
NCORE_API NResult NTypeGetRootType(HNObject h, HNObject *pValue)
{
	size_t i;
	TYPE_BODY(h, pValue);
	*pValue = h;
	if (type->rootTypeCode == type->typeCode) return 0;
	for (i = 0; i < sizeof(allTypes) / sizeof(allTypes[0]); i++) {
		if ((allTypes[i]->typeFlags & NTF_PRIMITIVE) && allTypes[i]->typeCode == type->rootTypeCode) {
			*pValue = (HNObject)allTypes[i];
			break;
		}
	}
	return 0;
}

NCORE_API NResult NTypeGetValueSize(HNObject h, size_t *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = type->valueSize;
	return 0;
}

NCORE_API NResult NTypeGetModule(HNObject h, HNObject *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = ncore_ref(type->module ? type->module : ncore_core_module());
	return 0;
}

NCORE_API NResult NTypeGetAttributes(HNObject h, int32_t *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = 0;
	return 0;
}

NCORE_API NResult NTypeHasOwnerType(HNObject h, NBool *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = 0;
	return 0;
}

NCORE_API NResult NTypeGetOwnerType(HNObject h, HNObject *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = NULL;
	return 0;
}

NCORE_API NResult NTypeGetEnumAlternative(HNObject h, HNObject *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = NULL;
	return 0;
}

NCORE_API NResult NTypeGetUseInsteadType(HNObject h, HNObject *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = NULL;
	return 0;
}

#define TYPE_FLAG_QUERY(name, expr) \
	NCORE_API NResult NTypeIs##name(HNObject h, NBool *pValue) \
	{ \
		TYPE_BODY(h, pValue); \
		*pValue = (expr) ? 1 : 0; \
		return 0; \
	}

TYPE_FLAG_QUERY(Abstract, type->typeFlags & NTF_ABSTRACT)
TYPE_FLAG_QUERY(Basic, type->typeFlags & NTF_BASIC)
TYPE_FLAG_QUERY(Callback, type->typeFlags & NTF_CALLBACK)
TYPE_FLAG_QUERY(Cloneable, NCORE_OP(type, clone) != NULL)
TYPE_FLAG_QUERY(Comparable, NCORE_OP(type, compare) != NULL || !(type->typeFlags & NTF_OBJECT))
TYPE_FLAG_QUERY(Deprecated, 0)
TYPE_FLAG_QUERY(Disposable, type->typeFlags & NTF_OBJECT)
TYPE_FLAG_QUERY(Enum, type->typeFlags & NTF_ENUM)
TYPE_FLAG_QUERY(Equatable, NCORE_OP(type, equals) != NULL || !(type->typeFlags & NTF_OBJECT))
TYPE_FLAG_QUERY(FlagsEnum, type->typeFlags & NTF_FLAGS_ENUM)
TYPE_FLAG_QUERY(Handle, type->typeFlags & NTF_HANDLE)
TYPE_FLAG_QUERY(MemorySerializable, NCORE_OP(type, save) != NULL)
TYPE_FLAG_QUERY(Object, type->typeFlags & NTF_OBJECT)
TYPE_FLAG_QUERY(Parsable, type->typeFlags & (NTF_PRIMITIVE | NTF_ENUM))
TYPE_FLAG_QUERY(Primitive, type->typeFlags & NTF_PRIMITIVE)
TYPE_FLAG_QUERY(Public, 1)
TYPE_FLAG_QUERY(Sealed, type->typeFlags & NTF_SEALED)
TYPE_FLAG_QUERY(Serializable, NCORE_OP(type, save) != NULL)
TYPE_FLAG_QUERY(SignNeutral, type->typeFlags & NTF_SIGN_NEUTRAL)
TYPE_FLAG_QUERY(Static, type->typeFlags & NTF_STATIC)
TYPE_FLAG_QUERY(Struct, type->typeFlags & NTF_STRUCT)

NCORE_API NResult NTypeIsSubclassOf(HNObject h, HNObject hType, NBool *pValue)
{
	NTypeObj *other;
	TYPE_BODY(h, pValue);
	result = get_type(hType, &other);
	if (result < 0) return result;
	*pValue = type != other && ncore_is_type(type, other);
	return 0;
}

NCORE_API NResult NTypeIsAssignableFrom(HNObject h, HNObject hType, NBool *pValue)
{
	NTypeObj *other;
	TYPE_BODY(h, pValue);
	result = get_type(hType, &other);
	if (result < 0) return result;
	*pValue = ncore_is_type(other, type);
	return 0;
}

NCORE_API NResult NTypeIsInstanceOfType(HNObject h, HNObject hObject, NBool *pValue)
{
	TYPE_BODY(h, pValue);
	*pValue = ncore_is(hObject, type);
	return 0;
}

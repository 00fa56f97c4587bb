/*
 * Stand-in for the native core runtime: reflection over object parts. The part infos themselves
 * (NCollectionInfo, NDictionaryInfo, NArrayCollectionInfo objects: the declaring type and the
 * NPartDef, the first fields of NMemberInfoObj) are made by util_parts.c, together with
 * NTypeGetDeclaredPart*, NObjectPartInfoGetObjectPart and NObjectPartGetObjectPartInfo. Here:
 * - NObjectPartInfoGetPropertyName (the part's name) and the declared members of a part info,
 *   which are those of its part type (NCollection, NDictionary, NArrayCollection);
 * - the item, key and value types of the collection, dictionary and array-collection infos
 *   (attributes 0, no format, minimum or maximum; the standard values of an enum type are its
 *   constants); an array collection's base collection is the nearest collection part declared
 *   before it;
 * - the Get*Method functions: the method of that name in the part type's table (GetCount, Get,
 *   ToArray, GetCapacity, SetCapacity, Set, Add, Insert, Remove, IndexOf, RemoveAt, RemoveRange,
 *   Clear; dictionaries GetKey, GetValue, ToKeyArray, ToValueArray, Contains), NULL for the ones
 *   the tables lack (AddRange, InsertRange, GetAt, AddPair, TryGet, the CollectionChanged ones);
 * - those member tables, each method calling the exported function of the util area. A
 *   parameter or result of type NValue is any value, passed as it is. NCollection also declares
 *   the CollectionChanged event (NCollectionAdd/RemoveCollectionChanged).
 */
#include "reflect.h"

#include <stdlib.h>
#include <string.h>

NResult NTypeGetDeclaredPart(HNObject hType, int32_t index, HNObject *phValue);
NResult NCollectionGetCount(HNObject, int32_t *);
NResult NCollectionGetCapacity(HNObject, int32_t *);
NResult NCollectionSetCapacity(HNObject, int32_t);
NResult NCollectionGetN(HNObject, int32_t, HNObject *);
NResult NCollectionToItemArray(HNObject, HNObject *);
NResult NCollectionSetN(HNObject, int32_t, HNObject);
NResult NCollectionAddN(HNObject, HNObject, int32_t *);
NResult NCollectionAddCollectionChanged(HNObject, HNCallback);
NResult NCollectionRemoveCollectionChanged(HNObject, HNCallback);
NResult NCollectionInsertN(HNObject, int32_t, HNObject);
NResult NCollectionRemoveN(HNObject, HNObject, int32_t *);
NResult NCollectionRemoveAt(HNObject, int32_t);
NResult NCollectionRemoveRange(HNObject, int32_t, int32_t);
NResult NCollectionClear(HNObject);
NResult NCollectionIndexOfN(HNObject, HNObject, int32_t *);
NResult NDictionaryGetCount(HNObject, int32_t *);
NResult NDictionaryToItemArray(HNObject, HNObject *);
NResult NDictionaryGetKeyN(HNObject, int32_t, HNObject *);
NResult NDictionaryToKeyArray(HNObject, HNObject *);
NResult NDictionaryGetValueN(HNObject, int32_t, HNObject *);
NResult NDictionaryToValueArray(HNObject, HNObject *);
NResult NDictionaryRemoveAt(HNObject, int32_t);
NResult NDictionaryClear(HNObject);
NResult NDictionaryContainsN(HNObject, HNObject, NBool *);
NResult NDictionaryGetN(HNObject, HNObject, HNObject *);
NResult NDictionaryAddN(HNObject, HNObject, HNObject);
NResult NDictionarySetN(HNObject, HNObject, HNObject);
NResult NDictionaryRemoveN(HNObject, HNObject, NBool *);
NResult NArrayCollectionGetCount(HNObject, int32_t, int32_t *);
NResult NArrayCollectionGetN(HNObject, int32_t, int32_t, HNObject *);
NResult NArrayCollectionToItemArray(HNObject, int32_t, HNObject *);
NResult NArrayCollectionSetN(HNObject, int32_t, int32_t, HNObject);
NResult NArrayCollectionAddN(HNObject, int32_t, HNObject, int32_t *);
NResult NArrayCollectionInsertN(HNObject, int32_t, int32_t, HNObject);
NResult NArrayCollectionRemoveN(HNObject, int32_t, HNObject, int32_t *);
NResult NArrayCollectionRemoveAt(HNObject, int32_t, int32_t);
NResult NArrayCollectionRemoveRange(HNObject, int32_t, int32_t, int32_t);
NResult NArrayCollectionClear(HNObject, int32_t);
NResult NArrayCollectionIndexOfN(HNObject, int32_t, HNObject, int32_t *);

/* Generic NType*Declared* functions of reflect.c, reused for the part type. */
NResult NTypeGetDeclaredConstantCount(HNObject, int32_t *);
NResult NTypeGetDeclaredConstant(HNObject, int32_t, HNObject *);
NResult NTypeGetDeclaredConstants(HNObject, HNObject **, int32_t *);
NResult NTypeGetDeclaredConstantWithNameN(HNObject, HNString, HNObject *);
NResult NTypeGetDeclaredMethodCount(HNObject, int32_t *);
NResult NTypeGetDeclaredMethod(HNObject, int32_t, HNObject *);
NResult NTypeGetDeclaredMethods(HNObject, HNObject **, int32_t *);
NResult NTypeGetDeclaredMethodWithNameN(HNObject, HNString, HNObject *);
NResult NTypeGetDeclaredMethodsWithNameN(HNObject, HNString, HNObject **, int32_t *);
NResult NTypeGetDeclaredPropertyCount(HNObject, int32_t *);
NResult NTypeGetDeclaredProperty(HNObject, int32_t, HNObject *);
NResult NTypeGetDeclaredProperties(HNObject, HNObject **, int32_t *);
NResult NTypeGetDeclaredPropertyWithNameN(HNObject, HNString, HNObject *);
NResult NTypeGetDeclaredEventCount(HNObject, int32_t *);
NResult NTypeGetDeclaredEvent(HNObject, int32_t, HNObject *);
NResult NTypeGetDeclaredEvents(HNObject, HNObject **, int32_t *);
NResult NTypeGetDeclaredEventWithNameN(HNObject, HNString, HNObject *);

/* ---- the part types' member tables ---- */

static void *data(HNObject hValue)
{
	return ((NValueObj *)hValue)->data;
}
#define ARG(type, i) (*(type *)data(arhArgs[i]))
#define UNUSED (void)count; (void)ph; (void)arhArgs

static NResult out_int(NResult result, int32_t value, HNObject *ph)
{
	if (result >= 0) *ph = nvalue_from_int32(value);
	return result;
}

static NResult out_bool(NResult result, NBool value, HNObject *ph)
{
	if (result >= 0) *ph = nvalue_from_bool(value);
	return result;
}

#define METHOD(name) static NResult name(HNObject h, HNObject *arhArgs, int32_t count, HNObject *ph)

METHOD(col_get_count) { int32_t v = 0; UNUSED; return out_int(NCollectionGetCount(h, &v), v, ph); }
METHOD(col_get_capacity) { int32_t v = 0; UNUSED; return out_int(NCollectionGetCapacity(h, &v), v, ph); }
METHOD(col_set_capacity) { UNUSED; return NCollectionSetCapacity(h, ARG(int32_t, 0)); }
METHOD(col_get) { UNUSED; return NCollectionGetN(h, ARG(int32_t, 0), ph); }
METHOD(col_to_array) { UNUSED; return NCollectionToItemArray(h, ph); }
METHOD(col_set) { UNUSED; return NCollectionSetN(h, ARG(int32_t, 0), arhArgs[1]); }
METHOD(col_add) { int32_t v = 0; UNUSED; return out_int(NCollectionAddN(h, arhArgs[0], &v), v, ph); }
METHOD(col_insert) { UNUSED; return NCollectionInsertN(h, ARG(int32_t, 0), arhArgs[1]); }
METHOD(col_remove) { int32_t v = 0; UNUSED; return out_int(NCollectionRemoveN(h, arhArgs[0], &v), v, ph); }
METHOD(col_index_of) { int32_t v = 0; UNUSED; return out_int(NCollectionIndexOfN(h, arhArgs[0], &v), v, ph); }
METHOD(col_remove_at) { UNUSED; return NCollectionRemoveAt(h, ARG(int32_t, 0)); }
METHOD(col_remove_range) { UNUSED; return NCollectionRemoveRange(h, ARG(int32_t, 0), ARG(int32_t, 1)); }
METHOD(col_clear) { UNUSED; return NCollectionClear(h); }

static const NParameterDef pIndex[] = { { "index", &T_Int32, 0 } };
static const NParameterDef pValue[] = { { "value", &T_Value, 0 } };
static const NParameterDef pIndexValue[] = { { "index", &T_Int32, 0 }, { "value", &T_Value, 0 } };
static const NParameterDef pIndexCount[] = { { "index", &T_Int32, 0 }, { "count", &T_Int32, 0 } };
static const NParameterDef pCapacity[] = { { "capacity", &T_Int32, 0 } };
static const NParameterDef pKey[] = { { "key", &T_Value, 0 } };
static const NParameterDef pKeyValue[] = { { "key", &T_Value, 0 }, { "value", &T_Value, 0 } };
static const NParameterDef pArray[] = { { "index", &T_Int32, 0 } };
static const NParameterDef pArrayBase[] = { { "index", &T_Int32, 0 }, { "baseIndex", &T_Int32, 0 } };
static const NParameterDef pArrayValue[] = { { "index", &T_Int32, 0 }, { "value", &T_Value, 0 } };
static const NParameterDef pArrayBaseValue[] = { { "index", &T_Int32, 0 }, { "baseIndex", &T_Int32, 0 }, { "value", &T_Value, 0 } };
static const NParameterDef pArrayBaseCount[] = { { "index", &T_Int32, 0 }, { "baseIndex", &T_Int32, 0 }, { "count", &T_Int32, 0 } };

static const NMethodDef collectionMethods[] = {
	{ "GetCount", &T_Int32, NULL, 0, col_get_count, 0 },
	{ "Get", &T_Value, pIndex, 1, col_get, 0 },
	{ "ToArray", &T_Array, NULL, 0, col_to_array, 0 },
	{ "GetCapacity", &T_Int32, NULL, 0, col_get_capacity, 0 },
	{ "SetCapacity", NULL, pCapacity, 1, col_set_capacity, 0 },
	{ "Set", NULL, pIndexValue, 2, col_set, 0 },
	{ "Add", &T_Int32, pValue, 1, col_add, 0 },
	{ "Insert", NULL, pIndexValue, 2, col_insert, 0 },
	{ "Remove", &T_Int32, pValue, 1, col_remove, 0 },
	{ "IndexOf", &T_Int32, pValue, 1, col_index_of, 0 },
	{ "RemoveAt", NULL, pIndex, 1, col_remove_at, 0 },
	{ "RemoveRange", NULL, pIndexCount, 2, col_remove_range, 0 },
	{ "Clear", NULL, NULL, 0, col_clear, 0 },
};
static const NEventDef collectionEvents[] = {
	{ "CollectionChanged", &T_CollectionCollectionChangedCallback, NCollectionAddCollectionChanged, NCollectionRemoveCollectionChanged },
};
static NTypeMembers collectionMembers = {
	.methods = collectionMethods, .methodCount = NCORE_COUNT(collectionMethods),
	.events = collectionEvents, .eventCount = NCORE_COUNT(collectionEvents),
};

METHOD(dic_get_count) { int32_t v = 0; UNUSED; return out_int(NDictionaryGetCount(h, &v), v, ph); }
METHOD(dic_to_array) { UNUSED; return NDictionaryToItemArray(h, ph); }
METHOD(dic_get_key) { UNUSED; return NDictionaryGetKeyN(h, ARG(int32_t, 0), ph); }
METHOD(dic_to_key_array) { UNUSED; return NDictionaryToKeyArray(h, ph); }
METHOD(dic_get_value) { UNUSED; return NDictionaryGetValueN(h, ARG(int32_t, 0), ph); }
METHOD(dic_to_value_array) { UNUSED; return NDictionaryToValueArray(h, ph); }
METHOD(dic_remove_at) { UNUSED; return NDictionaryRemoveAt(h, ARG(int32_t, 0)); }
METHOD(dic_clear) { UNUSED; return NDictionaryClear(h); }
METHOD(dic_contains) { NBool v = 0; UNUSED; return out_bool(NDictionaryContainsN(h, arhArgs[0], &v), v, ph); }
METHOD(dic_get) { UNUSED; return NDictionaryGetN(h, arhArgs[0], ph); }
METHOD(dic_add) { UNUSED; return NDictionaryAddN(h, arhArgs[0], arhArgs[1]); }
METHOD(dic_set) { UNUSED; return NDictionarySetN(h, arhArgs[0], arhArgs[1]); }
METHOD(dic_remove) { NBool v = 0; UNUSED; return out_bool(NDictionaryRemoveN(h, arhArgs[0], &v), v, ph); }

static const NMethodDef dictionaryMethods[] = {
	{ "GetCount", &T_Int32, NULL, 0, dic_get_count, 0 },
	{ "ToArray", &T_Array, NULL, 0, dic_to_array, 0 },
	{ "GetKey", &T_Value, pIndex, 1, dic_get_key, 0 },
	{ "ToKeyArray", &T_Array, NULL, 0, dic_to_key_array, 0 },
	{ "GetValue", &T_Value, pIndex, 1, dic_get_value, 0 },
	{ "ToValueArray", &T_Array, NULL, 0, dic_to_value_array, 0 },
	{ "RemoveAt", NULL, pIndex, 1, dic_remove_at, 0 },
	{ "Clear", NULL, NULL, 0, dic_clear, 0 },
	{ "Contains", &T_Boolean, pKey, 1, dic_contains, 0 },
	{ "Get", &T_Value, pKey, 1, dic_get, 0 },
	{ "Add", NULL, pKeyValue, 2, dic_add, 0 },
	{ "Set", NULL, pKeyValue, 2, dic_set, 0 },
	{ "Remove", &T_Boolean, pKey, 1, dic_remove, 0 },
};
static NTypeMembers dictionaryMembers = { .methods = dictionaryMethods, .methodCount = NCORE_COUNT(dictionaryMethods) };

METHOD(arr_get_count) { int32_t v = 0; UNUSED; return out_int(NArrayCollectionGetCount(h, ARG(int32_t, 0), &v), v, ph); }
METHOD(arr_get) { UNUSED; return NArrayCollectionGetN(h, ARG(int32_t, 0), ARG(int32_t, 1), ph); }
METHOD(arr_to_array) { UNUSED; return NArrayCollectionToItemArray(h, ARG(int32_t, 0), ph); }
METHOD(arr_set) { UNUSED; return NArrayCollectionSetN(h, ARG(int32_t, 0), ARG(int32_t, 1), arhArgs[2]); }
METHOD(arr_add) { int32_t v = 0; UNUSED; return out_int(NArrayCollectionAddN(h, ARG(int32_t, 0), arhArgs[1], &v), v, ph); }
METHOD(arr_insert) { UNUSED; return NArrayCollectionInsertN(h, ARG(int32_t, 0), ARG(int32_t, 1), arhArgs[2]); }
METHOD(arr_remove) { int32_t v = 0; UNUSED; return out_int(NArrayCollectionRemoveN(h, ARG(int32_t, 0), arhArgs[1], &v), v, ph); }
METHOD(arr_index_of) { int32_t v = 0; UNUSED; return out_int(NArrayCollectionIndexOfN(h, ARG(int32_t, 0), arhArgs[1], &v), v, ph); }
METHOD(arr_remove_at) { UNUSED; return NArrayCollectionRemoveAt(h, ARG(int32_t, 0), ARG(int32_t, 1)); }
METHOD(arr_remove_range) { UNUSED; return NArrayCollectionRemoveRange(h, ARG(int32_t, 0), ARG(int32_t, 1), ARG(int32_t, 2)); }
METHOD(arr_clear) { UNUSED; return NArrayCollectionClear(h, ARG(int32_t, 0)); }

static const NMethodDef arrayCollectionMethods[] = {
	{ "GetCount", &T_Int32, pArray, 1, arr_get_count, 0 },
	{ "Get", &T_Value, pArrayBase, 2, arr_get, 0 },
	{ "ToArray", &T_Array, pArray, 1, arr_to_array, 0 },
	{ "Set", NULL, pArrayBaseValue, 3, arr_set, 0 },
	{ "Add", &T_Int32, pArrayValue, 2, arr_add, 0 },
	{ "Insert", NULL, pArrayBaseValue, 3, arr_insert, 0 },
	{ "Remove", &T_Int32, pArrayValue, 2, arr_remove, 0 },
	{ "IndexOf", &T_Int32, pArrayValue, 2, arr_index_of, 0 },
	{ "RemoveAt", NULL, pArrayBase, 2, arr_remove_at, 0 },
	{ "RemoveRange", NULL, pArrayBaseCount, 3, arr_remove_range, 0 },
	{ "Clear", NULL, pArray, 1, arr_clear, 0 },
};
static NTypeMembers arrayCollectionMembers = { .methods = arrayCollectionMethods, .methodCount = NCORE_COUNT(arrayCollectionMethods) };

__attribute__((constructor)) static void reflect_parts_init(void)
{
	T_Collection.members = &collectionMembers;
	T_Dictionary.members = &dictionaryMembers;
	T_ArrayCollection.members = &arrayCollectionMembers;
}

/* ---- part infos ---- */

static NResult get_part(HNObject h, NTypeObj *infoType, NMemberInfoObj **pm, const NPartDef **pp)
{
	NResult result = ncore_check_type(h, infoType, "hObjectPartInfo");
	*pm = (NMemberInfoObj *)h;
	*pp = result < 0 ? NULL : (*pm)->def;
	return result;
}

NCORE_API NResult NObjectPartInfoGetPropertyName(HNObject h, HNString *phValue)
{
	NMemberInfoObj *m;
	const NPartDef *p;
	NResult result = get_part(h, &T_ObjectPartInfo, &m, &p);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = nstr_from_a(p->name);
	return 0;
}

/* The declared members of a part info: those of its part type. */
#define PART_TYPE(h) \
	NMemberInfoObj *m; \
	const NPartDef *p; \
	NResult result = get_part(h, &T_ObjectPartInfo, &m, &p); \
	if (result < 0) return result;
#define PART_MEMBERS(countName, getName, typeCount, typeGet) \
	NCORE_API NResult countName(HNObject h, int32_t *pValue) { PART_TYPE(h); return typeCount((HNObject)p->partType, pValue); } \
	NCORE_API NResult getName(HNObject h, int32_t index, HNObject *phValue) { PART_TYPE(h); return typeGet((HNObject)p->partType, index, phValue); }
#define PART_MEMBERS_ALL(allName, namedName, typeAll, typeNamed) \
	NCORE_API NResult allName(HNObject h, HNObject **parhValues, int32_t *pCount) { PART_TYPE(h); return typeAll((HNObject)p->partType, parhValues, pCount); } \
	NCORE_API NResult namedName(HNObject h, HNString hName, HNObject *phValue) { PART_TYPE(h); return typeNamed((HNObject)p->partType, hName, phValue); }

PART_MEMBERS(NObjectPartInfoGetDeclaredConstantCount, NObjectPartInfoGetDeclaredConstant, NTypeGetDeclaredConstantCount, NTypeGetDeclaredConstant)
PART_MEMBERS_ALL(NObjectPartInfoGetDeclaredConstants, NObjectPartInfoGetDeclaredConstantWithNameN, NTypeGetDeclaredConstants, NTypeGetDeclaredConstantWithNameN)
PART_MEMBERS(NObjectPartInfoGetDeclaredMethodCount, NObjectPartInfoGetDeclaredMethod, NTypeGetDeclaredMethodCount, NTypeGetDeclaredMethod)
PART_MEMBERS_ALL(NObjectPartInfoGetDeclaredMethods, NObjectPartInfoGetDeclaredMethodWithNameN, NTypeGetDeclaredMethods, NTypeGetDeclaredMethodWithNameN)
PART_MEMBERS(NObjectPartInfoGetDeclaredPropertyCount, NObjectPartInfoGetDeclaredProperty, NTypeGetDeclaredPropertyCount, NTypeGetDeclaredProperty)
PART_MEMBERS_ALL(NObjectPartInfoGetDeclaredProperties, NObjectPartInfoGetDeclaredPropertyWithNameN, NTypeGetDeclaredProperties, NTypeGetDeclaredPropertyWithNameN)
PART_MEMBERS(NObjectPartInfoGetDeclaredEventCount, NObjectPartInfoGetDeclaredEvent, NTypeGetDeclaredEventCount, NTypeGetDeclaredEvent)
PART_MEMBERS_ALL(NObjectPartInfoGetDeclaredEvents, NObjectPartInfoGetDeclaredEventWithNameN, NTypeGetDeclaredEvents, NTypeGetDeclaredEventWithNameN)

NCORE_API NResult NObjectPartInfoGetDeclaredMethodsWithNameN(HNObject h, HNString hName, HNObject **parhValues, int32_t *pCount)
{
	PART_TYPE(h);
	return NTypeGetDeclaredMethodsWithNameN((HNObject)p->partType, hName, parhValues, pCount);
}

/* Item, key and value types and their descriptions. */
#define ITEM_TYPE_ITEM 0
#define ITEM_TYPE_KEY 1
#define ITEM_TYPE_VALUE 2

static NResult item_type(HNObject h, NTypeObj *infoType, int32_t which, NTypeObj **pType)
{
	NMemberInfoObj *m;
	const NPartDef *p;
	NResult result = get_part(h, infoType, &m, &p);
	if (result < 0) return result;
	if (which == ITEM_TYPE_KEY) *pType = p->keyType;
	else if (which == ITEM_TYPE_ITEM && p->kind == NPART_DICTIONARY) *pType = &T_KeyValuePair;
	else *pType = p->itemType;
	return 0;
}

static NResult item_get_type(HNObject h, NTypeObj *infoType, int32_t which, HNObject *phValue)
{
	NTypeObj *t;
	NResult result = item_type(h, infoType, which, &t);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = (HNObject)t;
	return 0;
}

static NResult item_get_attributes(HNObject h, NTypeObj *infoType, int32_t which, int32_t *pValue)
{
	NTypeObj *t;
	NResult result = item_type(h, infoType, which, &t);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = 0;
	return 0;
}

static NResult item_get_format(HNObject h, NTypeObj *infoType, int32_t which, HNString *phValue)
{
	NTypeObj *t;
	NResult result = item_type(h, infoType, which, &t);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	return 0;
}

static NResult item_get_limit(HNObject h, NTypeObj *infoType, int32_t which, HNObject *phValue)
{
	NTypeObj *t;
	NResult result = item_type(h, infoType, which, &t);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	return 0;
}

static NResult item_std_count(HNObject h, NTypeObj *infoType, int32_t which, int32_t *pValue)
{
	NTypeObj *t;
	NResult result = item_type(h, infoType, which, &t);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = nreflect_std_count(t, NULL);
	return 0;
}

static NResult item_std_get(HNObject h, NTypeObj *infoType, int32_t which, int32_t index, NReflectNameValue *pValue)
{
	NTypeObj *t;
	NResult result = item_type(h, infoType, which, &t);
	if (result < 0) return result;
	return nreflect_std_get(t, NULL, index, pValue);
}

static NResult item_std_all(HNObject h, NTypeObj *infoType, int32_t which, NReflectNameValue **parValues, int32_t *pCount)
{
	NTypeObj *t;
	NResult result = item_type(h, infoType, which, &t);
	if (result < 0) return result;
	return nreflect_std_all(t, NULL, parValues, pCount);
}

/* NCollectionInfoGetItem* */
NCORE_API NResult NCollectionInfoGetItemType(HNObject h, HNObject *phValue) { return item_get_type(h, &T_CollectionInfo, ITEM_TYPE_ITEM, phValue); }
NCORE_API NResult NCollectionInfoGetItemAttributes(HNObject h, int32_t *pValue) { return item_get_attributes(h, &T_CollectionInfo, ITEM_TYPE_ITEM, pValue); }
NCORE_API NResult NCollectionInfoGetItemFormat(HNObject h, HNString *phValue) { return item_get_format(h, &T_CollectionInfo, ITEM_TYPE_ITEM, phValue); }
NCORE_API NResult NCollectionInfoGetItemMinValue(HNObject h, HNObject *phValue) { return item_get_limit(h, &T_CollectionInfo, ITEM_TYPE_ITEM, phValue); }
NCORE_API NResult NCollectionInfoGetItemMaxValue(HNObject h, HNObject *phValue) { return item_get_limit(h, &T_CollectionInfo, ITEM_TYPE_ITEM, phValue); }
NCORE_API NResult NCollectionInfoGetItemStdValueCount(HNObject h, int32_t *pValue) { return item_std_count(h, &T_CollectionInfo, ITEM_TYPE_ITEM, pValue); }
NCORE_API NResult NCollectionInfoGetItemStdValue(HNObject h, int32_t index, NReflectNameValue *pValue) { return item_std_get(h, &T_CollectionInfo, ITEM_TYPE_ITEM, index, pValue); }
NCORE_API NResult NCollectionInfoGetItemStdValues(HNObject h, NReflectNameValue **parValues, int32_t *pCount) { return item_std_all(h, &T_CollectionInfo, ITEM_TYPE_ITEM, parValues, pCount); }

/* NArrayCollectionInfoGetItem* */
NCORE_API NResult NArrayCollectionInfoGetItemType(HNObject h, HNObject *phValue) { return item_get_type(h, &T_ArrayCollectionInfo, ITEM_TYPE_ITEM, phValue); }
NCORE_API NResult NArrayCollectionInfoGetItemAttributes(HNObject h, int32_t *pValue) { return item_get_attributes(h, &T_ArrayCollectionInfo, ITEM_TYPE_ITEM, pValue); }
NCORE_API NResult NArrayCollectionInfoGetItemFormat(HNObject h, HNString *phValue) { return item_get_format(h, &T_ArrayCollectionInfo, ITEM_TYPE_ITEM, phValue); }
NCORE_API NResult NArrayCollectionInfoGetItemMinValue(HNObject h, HNObject *phValue) { return item_get_limit(h, &T_ArrayCollectionInfo, ITEM_TYPE_ITEM, phValue); }
NCORE_API NResult NArrayCollectionInfoGetItemMaxValue(HNObject h, HNObject *phValue) { return item_get_limit(h, &T_ArrayCollectionInfo, ITEM_TYPE_ITEM, phValue); }
NCORE_API NResult NArrayCollectionInfoGetItemStdValueCount(HNObject h, int32_t *pValue) { return item_std_count(h, &T_ArrayCollectionInfo, ITEM_TYPE_ITEM, pValue); }
NCORE_API NResult NArrayCollectionInfoGetItemStdValue(HNObject h, int32_t index, NReflectNameValue *pValue) { return item_std_get(h, &T_ArrayCollectionInfo, ITEM_TYPE_ITEM, index, pValue); }
NCORE_API NResult NArrayCollectionInfoGetItemStdValues(HNObject h, NReflectNameValue **parValues, int32_t *pCount) { return item_std_all(h, &T_ArrayCollectionInfo, ITEM_TYPE_ITEM, parValues, pCount); }

/* NDictionaryInfoGetKey* */
NCORE_API NResult NDictionaryInfoGetKeyType(HNObject h, HNObject *phValue) { return item_get_type(h, &T_DictionaryInfo, ITEM_TYPE_KEY, phValue); }
NCORE_API NResult NDictionaryInfoGetKeyAttributes(HNObject h, int32_t *pValue) { return item_get_attributes(h, &T_DictionaryInfo, ITEM_TYPE_KEY, pValue); }
NCORE_API NResult NDictionaryInfoGetKeyFormat(HNObject h, HNString *phValue) { return item_get_format(h, &T_DictionaryInfo, ITEM_TYPE_KEY, phValue); }
NCORE_API NResult NDictionaryInfoGetKeyMinValue(HNObject h, HNObject *phValue) { return item_get_limit(h, &T_DictionaryInfo, ITEM_TYPE_KEY, phValue); }
NCORE_API NResult NDictionaryInfoGetKeyMaxValue(HNObject h, HNObject *phValue) { return item_get_limit(h, &T_DictionaryInfo, ITEM_TYPE_KEY, phValue); }
NCORE_API NResult NDictionaryInfoGetKeyStdValueCount(HNObject h, int32_t *pValue) { return item_std_count(h, &T_DictionaryInfo, ITEM_TYPE_KEY, pValue); }
NCORE_API NResult NDictionaryInfoGetKeyStdValue(HNObject h, int32_t index, NReflectNameValue *pValue) { return item_std_get(h, &T_DictionaryInfo, ITEM_TYPE_KEY, index, pValue); }
NCORE_API NResult NDictionaryInfoGetKeyStdValues(HNObject h, NReflectNameValue **parValues, int32_t *pCount) { return item_std_all(h, &T_DictionaryInfo, ITEM_TYPE_KEY, parValues, pCount); }

/* NDictionaryInfoGetValue* */
NCORE_API NResult NDictionaryInfoGetValueType(HNObject h, HNObject *phValue) { return item_get_type(h, &T_DictionaryInfo, ITEM_TYPE_VALUE, phValue); }
NCORE_API NResult NDictionaryInfoGetValueAttributes(HNObject h, int32_t *pValue) { return item_get_attributes(h, &T_DictionaryInfo, ITEM_TYPE_VALUE, pValue); }
NCORE_API NResult NDictionaryInfoGetValueFormat(HNObject h, HNString *phValue) { return item_get_format(h, &T_DictionaryInfo, ITEM_TYPE_VALUE, phValue); }
NCORE_API NResult NDictionaryInfoGetValueMinValue(HNObject h, HNObject *phValue) { return item_get_limit(h, &T_DictionaryInfo, ITEM_TYPE_VALUE, phValue); }
NCORE_API NResult NDictionaryInfoGetValueMaxValue(HNObject h, HNObject *phValue) { return item_get_limit(h, &T_DictionaryInfo, ITEM_TYPE_VALUE, phValue); }
NCORE_API NResult NDictionaryInfoGetValueStdValueCount(HNObject h, int32_t *pValue) { return item_std_count(h, &T_DictionaryInfo, ITEM_TYPE_VALUE, pValue); }
NCORE_API NResult NDictionaryInfoGetValueStdValue(HNObject h, int32_t index, NReflectNameValue *pValue) { return item_std_get(h, &T_DictionaryInfo, ITEM_TYPE_VALUE, index, pValue); }
NCORE_API NResult NDictionaryInfoGetValueStdValues(HNObject h, NReflectNameValue **parValues, int32_t *pCount) { return item_std_all(h, &T_DictionaryInfo, ITEM_TYPE_VALUE, parValues, pCount); }

NCORE_API NResult NDictionaryInfoGetItemType(HNObject h, HNObject *phValue) { return item_get_type(h, &T_DictionaryInfo, ITEM_TYPE_ITEM, phValue); }
NCORE_API NResult NDictionaryInfoGetItemAttributes(HNObject h, int32_t *pValue) { return item_get_attributes(h, &T_DictionaryInfo, ITEM_TYPE_ITEM, pValue); }

/* The base collection of an array collection: the nearest collection part declared before it. */
NCORE_API NResult NArrayCollectionInfoGetBaseCollection(HNObject h, HNObject *phValue)
{
	NMemberInfoObj *m;
	const NPartDef *p;
	int32_t i;
	NResult result = get_part(h, &T_ArrayCollectionInfo, &m, &p);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	for (i = (int32_t)(p - m->declaringType->members->parts) - 1; i >= 0; i--) {
		if (m->declaringType->members->parts[i].kind == NPART_COLLECTION) return NTypeGetDeclaredPart((HNObject)m->declaringType, i, phValue);
	}
	return 0;
}

/* The method of a name in the part type's table, NULL when it has none. */
static NResult part_method(HNObject h, NTypeObj *infoType, const char *name, HNObject *phValue)
{
	NMemberInfoObj *m;
	const NPartDef *p;
	const NTypeMembers *members;
	int32_t i;
	NResult result = get_part(h, infoType, &m, &p);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	members = p->partType->members;
	for (i = 0; name && members && i < members->methodCount; i++) {
		if (!strcmp(members->methods[i].name, name)) {
			*phValue = nreflect_member_new(p->partType, RK_METHOD, &members->methods[i]);
			break;
		}
	}
	return 0;
}


NCORE_API NResult NCollectionInfoGetGetCountMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "GetCount", phValue); }
NCORE_API NResult NCollectionInfoGetGetMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "Get", phValue); }
NCORE_API NResult NCollectionInfoGetToArrayMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "ToArray", phValue); }
NCORE_API NResult NCollectionInfoGetGetCapacityMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "GetCapacity", phValue); }
NCORE_API NResult NCollectionInfoGetSetCapacityMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "SetCapacity", phValue); }
NCORE_API NResult NCollectionInfoGetSetMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "Set", phValue); }
NCORE_API NResult NCollectionInfoGetAddMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "Add", phValue); }
NCORE_API NResult NCollectionInfoGetAddRangeMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "AddRange", phValue); }
NCORE_API NResult NCollectionInfoGetInsertMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "Insert", phValue); }
NCORE_API NResult NCollectionInfoGetInsertRangeMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "InsertRange", phValue); }
NCORE_API NResult NCollectionInfoGetRemoveMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "Remove", phValue); }
NCORE_API NResult NCollectionInfoGetIndexOfMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "IndexOf", phValue); }
NCORE_API NResult NCollectionInfoGetRemoveAtMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "RemoveAt", phValue); }
NCORE_API NResult NCollectionInfoGetRemoveRangeMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "RemoveRange", phValue); }
NCORE_API NResult NCollectionInfoGetClearMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, "Clear", phValue); }
NCORE_API NResult NCollectionInfoGetAddCollectionChangedMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, NULL, phValue); }
NCORE_API NResult NCollectionInfoGetAddCollectionChangedCallbackMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, NULL, phValue); }
NCORE_API NResult NCollectionInfoGetRemoveCollectionChangedMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, NULL, phValue); }
NCORE_API NResult NCollectionInfoGetRemoveCollectionChangedCallbackMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_CollectionInfo, NULL, phValue); }

NCORE_API NResult NArrayCollectionInfoGetGetCountMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "GetCount", phValue); }
NCORE_API NResult NArrayCollectionInfoGetGetMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "Get", phValue); }
NCORE_API NResult NArrayCollectionInfoGetToArrayMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "ToArray", phValue); }
NCORE_API NResult NArrayCollectionInfoGetSetMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "Set", phValue); }
NCORE_API NResult NArrayCollectionInfoGetAddMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "Add", phValue); }
NCORE_API NResult NArrayCollectionInfoGetAddRangeMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "AddRange", phValue); }
NCORE_API NResult NArrayCollectionInfoGetInsertMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "Insert", phValue); }
NCORE_API NResult NArrayCollectionInfoGetInsertRangeMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "InsertRange", phValue); }
NCORE_API NResult NArrayCollectionInfoGetRemoveMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "Remove", phValue); }
NCORE_API NResult NArrayCollectionInfoGetIndexOfMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "IndexOf", phValue); }
NCORE_API NResult NArrayCollectionInfoGetRemoveAtMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "RemoveAt", phValue); }
NCORE_API NResult NArrayCollectionInfoGetRemoveRangeMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "RemoveRange", phValue); }
NCORE_API NResult NArrayCollectionInfoGetClearMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_ArrayCollectionInfo, "Clear", phValue); }

NCORE_API NResult NDictionaryInfoGetGetCountMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "GetCount", phValue); }
NCORE_API NResult NDictionaryInfoGetGetAtMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "GetAt", phValue); }
NCORE_API NResult NDictionaryInfoGetToArrayMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "ToArray", phValue); }
NCORE_API NResult NDictionaryInfoGetGetKeyMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "GetKey", phValue); }
NCORE_API NResult NDictionaryInfoGetToKeyArrayMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "ToKeyArray", phValue); }
NCORE_API NResult NDictionaryInfoGetGetValueMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "GetValue", phValue); }
NCORE_API NResult NDictionaryInfoGetToValueArrayMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "ToValueArray", phValue); }
NCORE_API NResult NDictionaryInfoGetAddPairMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "AddPair", phValue); }
NCORE_API NResult NDictionaryInfoGetRemoveAtMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "RemoveAt", phValue); }
NCORE_API NResult NDictionaryInfoGetClearMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "Clear", phValue); }
NCORE_API NResult NDictionaryInfoGetContainsMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "Contains", phValue); }
NCORE_API NResult NDictionaryInfoGetGetMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "Get", phValue); }
NCORE_API NResult NDictionaryInfoGetTryGetMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "TryGet", phValue); }
NCORE_API NResult NDictionaryInfoGetAddMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "Add", phValue); }
NCORE_API NResult NDictionaryInfoGetSetMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "Set", phValue); }
NCORE_API NResult NDictionaryInfoGetRemoveMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, "Remove", phValue); }
NCORE_API NResult NDictionaryInfoGetAddCollectionChangedMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, NULL, phValue); }
NCORE_API NResult NDictionaryInfoGetAddCollectionChangedCallbackMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, NULL, phValue); }
NCORE_API NResult NDictionaryInfoGetRemoveCollectionChangedMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, NULL, phValue); }
NCORE_API NResult NDictionaryInfoGetRemoveCollectionChangedCallbackMethod(HNObject h, HNObject *phValue) { return part_method(h, &T_DictionaryInfo, NULL, phValue); }

/*
 * Stand-in for the native core runtime: the stand-in's own object type with parts, creating
 * instances of types by name, and object parts with their part infos.
 *
 * NPartsObject (types.def; base NExpandableObject): a plain object that a caller creates by name,
 * NType.getType("NPartsObject").createInstance() or NModule.createInstance("NPartsObject"). It has
 * its own property bag (NExpandableObject.getProperties) and three declared parts, created empty
 * with it and living as long as it (a part handed out keeps working after its object has gone,
 * without an owner):
 *     Items       NCollection       of values (item type NValue: any value)
 *     Entries     NDictionary       values to values (key and item type NValue)
 *     ItemArrays  NArrayCollection  one array of values per item of Items (its base collection)
 * Its members table (nutil_parts_object_members, util.h) declares the parts; other areas add their
 * members (for instance methods) to it from their own files.
 *
 * Creating instances: NTypeCreateInstance / NTypeCreateInstanceWithNameN (and the module's
 * NModuleCreateInstanceN) call the type's create operation, which hands out the new object boxed
 * in a +1 NValue, as the Java callers unbox it; a type without a create operation gives -7.
 *
 * Part infos: NTypeGetDeclaredPart*, NObjectPartInfoGetObjectPart and NObjectPartGetObjectPartInfo
 * are here. A type's part infos are NCollectionInfo, NDictionaryInfo or NArrayCollectionInfo
 * objects (NUPartInfoObj, util.h: the declaring type and the NPartDef of the part), one per part,
 * the same handle each time. The other reflection functions (member names, item types, ...) are
 * in reflect*.c and read the same NUPartInfoObj.
 */
#include "util.h"

#include <stdlib.h>
#include <string.h>

NResult ncore_type_get_with_name(HNString hName, NBool mustExist, HNObject *phValue);

/* NPartsObject */

typedef struct {
	NUExpandableObj base;
	HNObject items, entries, itemArrays;
} NUPartsObj;

static HNObject get_items(HNObject h)
{
	return ((NUPartsObj *)h)->items;
}

static HNObject get_entries(HNObject h)
{
	return ((NUPartsObj *)h)->entries;
}

static HNObject get_item_arrays(HNObject h)
{
	return ((NUPartsObj *)h)->itemArrays;
}

static const NPartDef partsObjectParts[] = {
	{ "Items", NPART_COLLECTION, &T_Collection, &T_Value, NULL, get_items },
	{ "Entries", NPART_DICTIONARY, &T_Dictionary, &T_Value, &T_Value, get_entries },
	{ "ItemArrays", NPART_ARRAY_COLLECTION, &T_ArrayCollection, &T_Value, NULL, get_item_arrays },
};

/* Methods: other areas add their entries here (their procs live in their own files). */
static const NMethodDef partsObjectMethods[] = {
	{ "DivideAsync", &T_AsyncOperation, ncore_divide_async_parameters, 3, ncore_divide_async, 0 }, /* async.c */
};

NTypeMembers nutil_parts_object_members = {
	.parts = partsObjectParts,
	.partCount = NCORE_COUNT(partsObjectParts),
	.methods = partsObjectMethods,
	.methodCount = NCORE_COUNT(partsObjectMethods),
};

static void detach(HNObject *phPart)
{
	if (*phPart) (*phPart)->owner = NULL;
	ncore_unref(*phPart);
	*phPart = NULL;
}

static void parts_object_dispose(HNObject h)
{
	NUPartsObj *p = (NUPartsObj *)h;
	detach(&p->itemArrays);
	detach(&p->entries);
	detach(&p->items);
	nutil_expandable_dispose(h);
}

static NResult parts_object_create(NTypeObj *type, uint32_t attributes, HNObject *phObject)
{
	NUPartsObj *p;
	(void)attributes;
	if (!phObject) return ncore_error_null("phValue");
	p = ncore_obj_new(type, sizeof(NUPartsObj));
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	p->items = nutil_collection_new(&p->base.hdr);
	p->entries = nutil_dictionary_new(&p->base.hdr);
	p->itemArrays = nutil_array_collection_new(&p->base.hdr, p->items);
	*phObject = nvalue_from_object(&p->base.hdr);
	ncore_unref(&p->base.hdr);
	return 0;
}

/* Creating instances */

static NResult create_instance(HNObject hType, int32_t attributes, HNObject *phValue)
{
	NTypeObj *type = (NTypeObj *)hType;
	NResult (*create)(NTypeObj *, uint32_t, HNObject *);
	HNObject hObject = NULL;
	NResult result = ncore_check_type(hType, &T_Type, "hType");
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	create = NCORE_OP(type, create);
	if (!create || (type->typeFlags & (NTF_ABSTRACT | NTF_STATIC)))
		return ncore_error(N_E_INVALID_OPERATION, "Instances of %s can not be created", type->name);
	if ((result = create(type, (uint32_t)attributes, &hObject)) < 0) return result;
	if (hObject && !ncore_is(hObject, &T_Value)) {
		*phValue = nvalue_from_object(hObject);
		ncore_unref(hObject);
	} else {
		*phValue = hObject;
	}
	return 0;
}

NCORE_API NResult NTypeCreateInstance(HNObject hType, int32_t attributes, HNObject *phValue)
{
	return create_instance(hType, attributes, phValue);
}

NCORE_API NResult NTypeCreateInstanceWithNameN(HNString hName, int32_t attributes, HNObject *phValue)
{
	HNObject hType;
	NResult result = ncore_type_get_with_name(hName, 1, &hType);
	if (result < 0) return result;
	return create_instance(hType, attributes, phValue);
}

/* Part infos */

typedef struct {
	const NPartDef *def;
	NUPartInfoObj *info;
} PartInfoEntry;

static PartInfoEntry *partInfos;
static int32_t partInfoCount;

static NTypeObj *part_info_type(const NPartDef *def)
{
	switch (def->kind) {
	case NPART_COLLECTION: return &T_CollectionInfo;
	case NPART_DICTIONARY: return &T_DictionaryInfo;
	case NPART_ARRAY_COLLECTION: return &T_ArrayCollectionInfo;
	default: return &T_ObjectPartInfo;
	}
}

/* The info of a type's index-th declared part, borrowed (kept for the life of the library). */
static HNObject part_info(NTypeObj *type, int32_t index)
{
	const NPartDef *def = &type->members->parts[index];
	NUPartInfoObj *info = NULL;
	int32_t i;
	nutil_lock();
	for (i = 0; i < partInfoCount && !info; i++) if (partInfos[i].def == def) info = partInfos[i].info;
	if (!info && (info = ncore_obj_new(part_info_type(def), sizeof(NUPartInfoObj)))) {
		info->declaringType = type;
		info->def = def;
		partInfos = realloc(partInfos, sizeof(PartInfoEntry) * (size_t)(partInfoCount + 1));
		partInfos[partInfoCount].def = def;
		partInfos[partInfoCount++].info = info;
	}
	nutil_unlock();
	return &info->hdr;
}

static NResult get_parts(HNObject hType, NTypeObj **pType, int32_t *pCount)
{
	NResult result = ncore_check_type(hType, &T_Type, "hType");
	if (result < 0) return result;
	*pType = (NTypeObj *)hType;
	*pCount = (*pType)->members ? (*pType)->members->partCount : 0;
	return 0;
}

NCORE_API NResult NTypeGetDeclaredPartCount(HNObject hType, int32_t *pValue)
{
	NTypeObj *type;
	int32_t count;
	NResult result = get_parts(hType, &type, &count);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = count;
	return 0;
}

NCORE_API NResult NTypeGetDeclaredPart(HNObject hType, int32_t index, HNObject *phValue)
{
	NTypeObj *type;
	int32_t count;
	NResult result = get_parts(hType, &type, &count);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	if (index < 0 || index >= count) return nutil_index_error(index, count);
	*phValue = ncore_ref(part_info(type, index));
	return 0;
}

NCORE_API NResult NTypeGetDeclaredParts(HNObject hType, HNObject **parhValues, int32_t *pCount)
{
	NTypeObj *type;
	int32_t count, i;
	HNObject *ar;
	NResult result = get_parts(hType, &type, &count);
	if (result < 0) return result;
	ar = malloc(sizeof(HNObject) * (size_t)(count ? count : 1));
	for (i = 0; i < count; i++) ar[i] = part_info(type, i);
	result = ncore_out_array(ar, count, parhValues, pCount);
	free(ar);
	return result;
}

NCORE_API NResult NTypeGetDeclaredPartWithNameN(HNObject hType, HNString hName, HNObject *phValue)
{
	NTypeObj *type;
	int32_t count, i;
	NResult result = get_parts(hType, &type, &count);
	if (result < 0) return result;
	if (!hName) return ncore_error_null("hName");
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	for (i = 0; i < count; i++) {
		if (nstr_eq_a(hName, type->members->parts[i].name)) {
			*phValue = ncore_ref(part_info(type, i));
			break;
		}
	}
	return 0;
}

NCORE_API NResult NObjectPartInfoGetObjectPart(HNObject hInfo, HNObject hObject, HNObject *phValue)
{
	NUPartInfoObj *info = (NUPartInfoObj *)hInfo;
	NResult result = ncore_check_type(hInfo, &T_ObjectPartInfo, "hObjectPartInfo");
	if (result < 0) return result;
	if ((result = ncore_check_type(hObject, info->declaringType, "hObject")) < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = ncore_ref(info->def->get(hObject));
	return 0;
}

NCORE_API NResult NObjectPartGetObjectPartInfo(HNObject hPart, HNObject *phValue)
{
	NTypeObj *type;
	int32_t i;
	NResult result = ncore_check_type(hPart, &T_ObjectPart, "hObjectPart");
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	if (!hPart->owner) return 0;
	for (type = hPart->owner->type; type; type = type->base) {
		for (i = 0; type->members && i < type->members->partCount; i++) {
			if (type->members->parts[i].get(hPart->owner) == hPart) {
				*phValue = ncore_ref(part_info(type, i));
				return 0;
			}
		}
	}
	return 0;
}

__attribute__((constructor)) static void util_parts_init(void)
{
	T_PartsObject.ops.dispose = parts_object_dispose;
	T_PartsObject.ops.create = parts_object_create;
	T_PartsObject.members = &nutil_parts_object_members;
}

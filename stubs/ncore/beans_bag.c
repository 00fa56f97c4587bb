/*
 * Stand-in for the native core runtime: NParameterBag, a bag of named values made from parameter
 * descriptors (beans.c).
 *
 * Rules:
 * - The bag has one entry per descriptor, in the order given, keyed by the descriptor's name
 *   (names match exactly; a name given twice fails with -10). An entry starts at the
 *   descriptor's default value converted to its parameter type (NULL when there is none).
 * - Entries are neither added nor removed. Setting a value converts it to the entry's parameter
 *   type (the conversion rules of reflect.c); an unknown key fails with -10 (param "key"), as
 *   does getting one (TryGet reports it not found instead).
 * - Apply (an NPropertyBag) sets every entry the property bag names; an unknown name fails with
 *   -10 unless unknown names are ignored. Nothing is set when it fails.
 * - ToPropertyBag gives a new NPropertyBag with the bag's entries in order.
 */
#include "beans.h"

#include <stdlib.h>

/* Exported natives of util used here. */
NResult NPropertyBagToArray(HNObject h, NReflectNameValue **parValues, int32_t *pCount);
NResult NPropertyBagSetN(HNObject h, HNString hKey, HNObject hValue);
HNObject nutil_property_bag_new(void);

typedef struct {
	NReflectNameValue pair;    /* name owned, value +1 NValue of type or NULL */
	NTypeObj *type;
} BagEntry;

typedef struct {
	NObjectHdr hdr;
	BagEntry *entries;
	int32_t count;
} NParameterBagObj;

static void bag_dispose(HNObject h)
{
	NParameterBagObj *p = (NParameterBagObj *)h;
	int32_t i;
	for (i = 0; i < p->count; i++) {
		nstr_free(p->entries[i].pair.name);
		ncore_unref(p->entries[i].pair.value);
	}
	free(p->entries);
}

__attribute__((constructor)) static void beans_bag_init(void)
{
	T_ParameterBag.ops.dispose = bag_dispose;
}

#define BAG(h) \
	NParameterBagObj *p = (NParameterBagObj *)(h); \
	NResult result = ncore_check_type((h), &T_ParameterBag, "hParameterBag"); \
	if (result < 0) return result;

#define BAG_INDEX(h, index) \
	BAG(h); \
	if ((index) < 0 || (index) >= p->count) return ncore_error_param(N_E_INDEX_OUT_OF_RANGE, "index", "Index %d is out of range", (index));

static BagEntry *bag_find(NParameterBagObj *p, HNString hKey)
{
	int32_t i;
	for (i = 0; i < p->count; i++) {
		if (!nstr_cmp(p->entries[i].pair.name, hKey)) return &p->entries[i];
	}
	return NULL;
}

static NResult unknown_key(HNString hKey)
{
	char *key = nstr_to_a(hKey);
	NResult result = ncore_error_param(N_E_ARGUMENT, "key", "The bag has no parameter named '%s'", key ? key : "");
	free(key);
	return result;
}

/* The entry of hKey, or an error for a null or unknown key. */
static NResult bag_entry(NParameterBagObj *p, HNString hKey, BagEntry **pe)
{
	if (!hKey) return ncore_error_null("hKey");
	*pe = bag_find(p, hKey);
	return *pe ? 0 : unknown_key(hKey);
}

static NResult entry_set(BagEntry *e, HNObject hValue)
{
	HNObject hConverted;
	NResult result = nreflect_convert(e->type, hValue, "hValue", &hConverted);
	if (result < 0) return result;
	ncore_unref(e->pair.value);
	e->pair.value = hConverted;
	return 0;
}

NCORE_API NResult NParameterBagCreate(HNObject *arhParameters, int32_t count, HNObject *phValue)
{
	NParameterBagObj *p;
	NResult result = 0;
	int32_t i;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	if (count < 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "parameterCount", "parameterCount is negative");
	if (count && !arhParameters) return ncore_error_null("arhParameters");
	p = ncore_obj_new(&T_ParameterBag, sizeof(NParameterBagObj));
	p->entries = calloc(count ? count : 1, sizeof(BagEntry));
	for (i = 0; i < count && result >= 0; i++) {
		NBeanDescriptorObj *d = (NBeanDescriptorObj *)arhParameters[i];
		BagEntry *e = &p->entries[i];
		if ((result = ncore_check_type(arhParameters[i], &T_ParameterDescriptor, "arhParameters")) < 0) break;
		if (!d->name) {
			result = ncore_error_param(N_E_ARGUMENT, "arhParameters", "Parameter %d has no name", i);
			break;
		}
		if (bag_find(p, d->name)) {
			char *name = nstr_to_a(d->name);
			result = ncore_error_param(N_E_ARGUMENT, "arhParameters", "Parameter '%s' is given twice", name);
			free(name);
			break;
		}
		e->pair.name = nstr_clone(d->name);
		e->type = d->type;
		p->count++;
		if (d->values[0]) result = entry_set(e, d->values[0]);
	}
	if (result < 0) {
		ncore_unref(&p->hdr);
		return result;
	}
	*phValue = &p->hdr;
	return 0;
}

NCORE_API NResult NParameterBagGetCount(HNObject h, int32_t *pValue)
{
	BAG(h);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->count;
	return 0;
}

NCORE_API NResult NParameterBagGetAt(HNObject h, int32_t index, NReflectNameValue *pValue)
{
	BAG_INDEX(h, index);
	if (!pValue) return ncore_error_null("pValue");
	nbeans_pair_copy(&p->entries[index].pair, pValue);
	return 0;
}

NCORE_API NResult NParameterBagToArray(HNObject h, NReflectNameValue **parValues, int32_t *pCount)
{
	NReflectNameValue *ar;
	int32_t i;
	BAG(h);
	if (!parValues || !pCount) return ncore_error_null("parValues");
	ar = ncore_calloc(sizeof(NReflectNameValue) * (p->count ? p->count : 1));
	for (i = 0; i < p->count; i++) nbeans_pair_copy(&p->entries[i].pair, &ar[i]);
	*parValues = ar;
	*pCount = p->count;
	return 0;
}

NCORE_API NResult NParameterBagGetKey(HNObject h, int32_t index, HNString *phValue)
{
	BAG_INDEX(h, index);
	if (!phValue) return ncore_error_null("phValue");
	return nstr_out(p->entries[index].pair.name, phValue);
}

NCORE_API NResult NParameterBagGetKeys(HNObject h, HNString **parhValues, int32_t *pCount)
{
	HNString *ar;
	int32_t i;
	BAG(h);
	if (!parhValues || !pCount) return ncore_error_null("parhValues");
	ar = ncore_calloc(sizeof(HNString) * (p->count ? p->count : 1));
	for (i = 0; i < p->count; i++) ar[i] = nstr_clone(p->entries[i].pair.name);
	*parhValues = ar;
	*pCount = p->count;
	return 0;
}

NCORE_API NResult NParameterBagGetValue(HNObject h, int32_t index, HNObject *phValue)
{
	BAG_INDEX(h, index);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = ncore_ref(p->entries[index].pair.value);
	return 0;
}

NCORE_API NResult NParameterBagGetValues(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	HNObject *ar;
	int32_t i;
	BAG(h);
	if (!parhValues || !pCount) return ncore_error_null("parhValues");
	ar = ncore_calloc(sizeof(HNObject) * (p->count ? p->count : 1));
	for (i = 0; i < p->count; i++) ar[i] = ncore_ref(p->entries[i].pair.value);
	*parhValues = ar;
	*pCount = p->count;
	return 0;
}

NCORE_API NResult NParameterBagSetValue(HNObject h, int32_t index, HNObject hValue)
{
	BAG_INDEX(h, index);
	return entry_set(&p->entries[index], hValue);
}

NCORE_API NResult NParameterBagContainsN(HNObject h, HNString hKey, NBool *pResult)
{
	BAG(h);
	if (!pResult) return ncore_error_null("pResult");
	*pResult = hKey && bag_find(p, hKey);
	return 0;
}

NCORE_API NResult NParameterBagTryGetN(HNObject h, HNString hKey, HNObject *phValue, NBool *pResult)
{
	BagEntry *e;
	BAG(h);
	if (!phValue || !pResult) return ncore_error_null("phValue");
	e = hKey ? bag_find(p, hKey) : NULL;
	*phValue = e ? ncore_ref(e->pair.value) : NULL;
	*pResult = e != NULL;
	return 0;
}

NCORE_API NResult NParameterBagGetN(HNObject h, HNString hKey, HNObject *phValue)
{
	BagEntry *e;
	BAG(h);
	if (!phValue) return ncore_error_null("phValue");
	if ((result = bag_entry(p, hKey, &e)) < 0) return result;
	*phValue = ncore_ref(e->pair.value);
	return 0;
}

NCORE_API NResult NParameterBagSetN(HNObject h, HNString hKey, HNObject hValue)
{
	BagEntry *e;
	BAG(h);
	if ((result = bag_entry(p, hKey, &e)) < 0) return result;
	return entry_set(e, hValue);
}

NCORE_API NResult NParameterBagApplyPropertyBag(HNObject h, HNObject hPropertyBag, NBool ignoreUnknown)
{
	NReflectNameValue *pairs = NULL;
	BagEntry **targets;
	HNObject *values;
	int32_t count = 0, i;
	BAG(h);
	if ((result = NPropertyBagToArray(hPropertyBag, &pairs, &count)) < 0) return result;
	targets = calloc(count ? count : 1, sizeof(BagEntry *));
	values = calloc(count ? count : 1, sizeof(HNObject));
	/* Everything is found and converted first, so that a failure sets nothing. */
	for (i = 0; i < count && result >= 0; i++) {
		targets[i] = bag_find(p, pairs[i].name);
		if (targets[i]) result = nreflect_convert(targets[i]->type, pairs[i].value, "hPropertyBag", &values[i]);
		else if (!ignoreUnknown) result = unknown_key(pairs[i].name);
	}
	for (i = 0; i < count; i++) {
		if (result >= 0 && targets[i]) {
			ncore_unref(targets[i]->pair.value);
			targets[i]->pair.value = values[i];
		} else {
			ncore_unref(values[i]);
		}
	}
	nbeans_pairs_free(pairs, count);
	free(targets);
	free(values);
	return result;
}

NCORE_API NResult NParameterBagToPropertyBag(HNObject h, HNObject *phValue)
{
	HNObject hBag;
	int32_t i;
	BAG(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	hBag = nutil_property_bag_new();
	for (i = 0; i < p->count && result >= 0; i++) result = NPropertyBagSetN(hBag, p->entries[i].pair.name, p->entries[i].pair.value);
	if (result < 0) {
		ncore_unref(hBag);
		return result;
	}
	*phValue = hBag;
	return 0;
}

/*
 * Stand-in for the native core runtime: NPropertyBag (an insertion-ordered map from string names
 * to values; names match exactly, case counts; a null value is kept as a NULL handle), its text
 * form, and NExpandableObject (an object with its own property bag).
 *
 * Text form, given by NPropertyBag.toString and read by NPropertyBagParseN / TryParseN (the format
 * argument is not used):
 *     name=value;name=value;name
 * - entries are separated by ';' and kept in order; the empty text is the empty bag;
 * - an entry without '=' has a null value; "name=" has the empty string as its value;
 * - in names and values the characters '\', ';' and '=' are written escaped as "\\", "\;", "\=";
 * - values are written as text: strings as they are, integers in decimal, real numbers in the
 *   shortest decimal form that reads back the same, booleans as true / false, a character as
 *   itself, other values by their own text form; parsing gives every value as a string;
 * - parsing fails (-13, format) for an empty name, a name given twice, an unescaped '=' in a
 *   value, or a '\' at the end of the text. TryParse then reports false; Parse returns the error.
 *
 * Change events, as in util.c: items are NNameValuePair structures {HNString name, HNObject
 * value}, borrowed. Setting a name that is there already is a REPLACE.
 */
#define _GNU_SOURCE
#include "util.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

NResult NObjectToStringN(HNObject h, HNString hFormat, HNString *phValue);

typedef struct {
	HNString name;
	HNObject value;
} NNameValuePair;

typedef struct {
	NObjectHdr hdr;
	NNameValuePair *items;     /* names owned, values +1 */
	int32_t count, capacity;
	NListenerList *changed;
} NUBag;

static void bag_clear_items(NNameValuePair *ar, int32_t count)
{
	int32_t i;
	for (i = 0; i < count; i++) {
		nstr_free(ar[i].name);
		ncore_unref(ar[i].value);
	}
}

static void bag_dispose(HNObject h)
{
	NUBag *p = (NUBag *)h;
	bag_clear_items(p->items, p->count);
	free(p->items);
	nlisteners_free(&p->changed);
}

HNObject nutil_property_bag_new(void)
{
	NUBag *p = ncore_obj_new(&T_PropertyBag, sizeof(NUBag));
	return p ? &p->hdr : NULL;
}

#define BAG(h) \
	NUBag *p = (NUBag *)(h); \
	NResult result = ncore_check_type((h), &T_PropertyBag, "hPropertyBag"); \
	if (result < 0) return result;

#define BAG_INDEX(h, index) \
	BAG(h); \
	nutil_lock(); \
	if ((index) < 0 || (index) >= p->count) { \
		result = nutil_index_error((index), p->count); \
		nutil_unlock(); \
		return result; \
	}

static int32_t bag_find(NUBag *p, HNString hName)
{
	int32_t i;
	for (i = 0; hName && i < p->count; i++) if (!nstr_cmp(p->items[i].name, hName)) return i;
	return -1;
}

/* Sets (or with mustBeNew, adds) a name, telling of it. */
static NResult bag_set(NUBag *p, HNString hName, HNObject hValue, NBool mustBeNew)
{
	int32_t index;
	NNameValuePair newPair = { hName, hValue }, oldPair = { NULL, NULL };
	NResult result = 0;
	if (!hName) return ncore_error_null("hKey");
	nutil_lock();
	index = bag_find(p, hName);
	if (index >= 0 && mustBeNew) {
		result = ncore_error_param(N_E_ARGUMENT, "hKey", "An item with the same key has already been added");
	} else if (index >= 0) {
		oldPair.name = nstr_clone(p->items[index].name);
		oldPair.value = p->items[index].value;
		p->items[index].value = ncore_ref(hValue);
	} else {
		if (p->count == p->capacity) {
			int32_t capacity = p->capacity ? p->capacity * 2 : 4;
			NNameValuePair *items = realloc(p->items, sizeof(NNameValuePair) * (size_t)capacity);
			if (!items) result = ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
			else p->items = items, p->capacity = capacity;
		}
		if (result >= 0) {
			index = p->count++;
			p->items[index].name = nstr_clone(hName);
			p->items[index].value = ncore_ref(hValue);
		}
	}
	nutil_unlock();
	if (result < 0) return result;
	if (oldPair.name) {
		result = nutil_fire(p->changed, &p->hdr, NCCA_REPLACE, index, &newPair, 1, index, &oldPair, 1);
		bag_clear_items(&oldPair, 1);
		return result;
	}
	return nutil_fire(p->changed, &p->hdr, NCCA_ADD, index, &newPair, 1, -1, NULL, 0);
}

/* Removes the item at index; called with the lock held, unlocks. */
static NResult bag_remove_at(NUBag *p, int32_t index)
{
	NNameValuePair old = p->items[index];
	NResult result;
	memmove(p->items + index, p->items + index + 1, sizeof(NNameValuePair) * (size_t)(p->count - index - 1));
	p->count--;
	nutil_unlock();
	result = nutil_fire(p->changed, &p->hdr, NCCA_REMOVE, -1, NULL, 0, index, &old, 1);
	bag_clear_items(&old, 1);
	return result;
}

NCORE_API NResult NPropertyBagCreate(HNObject *phValue)
{
	if (!phValue) return ncore_error_null("phValue");
	*phValue = nutil_property_bag_new();
	return *phValue ? 0 : ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
}

NCORE_API NResult NPropertyBagGetCount(HNObject h, int32_t *pValue)
{
	BAG(h);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->count;
	return 0;
}

NCORE_API NResult NPropertyBagGetAt(HNObject h, int32_t index, NNameValuePair *pValue)
{
	BAG_INDEX(h, index);
	if (!pValue) {
		result = ncore_error_null("pValue");
	} else {
		pValue->name = nstr_clone(p->items[index].name);
		pValue->value = ncore_ref(p->items[index].value);
	}
	nutil_unlock();
	return result;
}

NCORE_API NResult NPropertyBagToArray(HNObject h, NNameValuePair **parValues, int32_t *pCount)
{
	int32_t i;
	BAG(h);
	if (!parValues || !pCount) return ncore_error_null("parValues");
	nutil_lock();
	*parValues = ncore_calloc(sizeof(NNameValuePair) * (size_t)(p->count ? p->count : 1));
	*pCount = p->count;
	for (i = 0; i < p->count; i++) {
		(*parValues)[i].name = nstr_clone(p->items[i].name);
		(*parValues)[i].value = ncore_ref(p->items[i].value);
	}
	nutil_unlock();
	return 0;
}

NCORE_API NResult NPropertyBagGetKey(HNObject h, int32_t index, HNString *phValue)
{
	BAG_INDEX(h, index);
	if (!phValue) result = ncore_error_null("phValue");
	else *phValue = nstr_clone(p->items[index].name);
	nutil_unlock();
	return result;
}

NCORE_API NResult NPropertyBagGetKeys(HNObject h, HNString **parhValues, int32_t *pCount)
{
	int32_t i;
	BAG(h);
	if (!parhValues || !pCount) return ncore_error_null("parhValues");
	nutil_lock();
	*parhValues = ncore_calloc(sizeof(HNString) * (size_t)(p->count ? p->count : 1));
	*pCount = p->count;
	for (i = 0; i < p->count; i++) (*parhValues)[i] = nstr_clone(p->items[i].name);
	nutil_unlock();
	return 0;
}

NCORE_API NResult NPropertyBagGetValue(HNObject h, int32_t index, HNObject *phValue)
{
	BAG_INDEX(h, index);
	if (!phValue) result = ncore_error_null("phValue");
	else *phValue = ncore_ref(p->items[index].value);
	nutil_unlock();
	return result;
}

NCORE_API NResult NPropertyBagGetValues(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	int32_t i;
	BAG(h);
	if (!parhValues || !pCount) return ncore_error_null("parhValues");
	nutil_lock();
	*parhValues = ncore_calloc(sizeof(HNObject) * (size_t)(p->count ? p->count : 1));
	*pCount = p->count;
	for (i = 0; i < p->count; i++) (*parhValues)[i] = ncore_ref(p->items[i].value);
	nutil_unlock();
	return 0;
}

NCORE_API NResult NPropertyBagAddPair(HNObject h, NNameValuePair *pValue)
{
	BAG(h);
	if (!pValue) return ncore_error_null("pValue");
	return bag_set(p, pValue->name, pValue->value, 1);
}

NCORE_API NResult NPropertyBagRemoveAt(HNObject h, int32_t index)
{
	BAG_INDEX(h, index);
	return bag_remove_at(p, index);
}

NCORE_API NResult NPropertyBagClear(HNObject h)
{
	NNameValuePair *items;
	int32_t count;
	BAG(h);
	nutil_lock();
	items = p->items;
	count = p->count;
	p->items = NULL;
	p->count = p->capacity = 0;
	nutil_unlock();
	bag_clear_items(items, count);
	free(items);
	return nutil_fire(p->changed, h, NCCA_RESET, -1, NULL, 0, -1, NULL, 0);
}

NCORE_API NResult NPropertyBagContainsN(HNObject h, HNString hKey, NBool *pValue)
{
	BAG(h);
	if (!pValue) return ncore_error_null("pValue");
	nutil_lock();
	*pValue = bag_find(p, hKey) >= 0;
	nutil_unlock();
	return 0;
}

NCORE_API NResult NPropertyBagTryGetN(HNObject h, HNString hKey, HNObject *phValue, NBool *pFound)
{
	int32_t index;
	BAG(h);
	if (!phValue || !pFound) return ncore_error_null("phValue");
	nutil_lock();
	index = bag_find(p, hKey);
	*pFound = index >= 0;
	*phValue = index >= 0 ? ncore_ref(p->items[index].value) : NULL;
	nutil_unlock();
	return 0;
}

NCORE_API NResult NPropertyBagGetN(HNObject h, HNString hKey, HNObject *phValue)
{
	NBool found;
	NResult result = NPropertyBagTryGetN(h, hKey, phValue, &found);
	if (result >= 0 && !found) {
		char *s = nstr_to_a(hKey);
		result = ncore_error_param(N_E_ARGUMENT, "hKey", "The property bag has no value named '%s'", s ? s : "");
		free(s);
	}
	return result;
}

NCORE_API NResult NPropertyBagAddN(HNObject h, HNString hKey, HNObject hValue)
{
	BAG(h);
	return bag_set(p, hKey, hValue, 1);
}

NCORE_API NResult NPropertyBagSetN(HNObject h, HNString hKey, HNObject hValue)
{
	BAG(h);
	return bag_set(p, hKey, hValue, 0);
}

NCORE_API NResult NPropertyBagRemoveN(HNObject h, HNString hKey, NBool *pRemoved)
{
	int32_t index;
	BAG(h);
	nutil_lock();
	index = bag_find(p, hKey);
	if (pRemoved) *pRemoved = index >= 0;
	if (index < 0) {
		nutil_unlock();
		return 0;
	}
	return bag_remove_at(p, index);
}

NCORE_API NResult NPropertyBagCopyTo(HNObject h, HNObject hOther)
{
	NNameValuePair *items;
	int32_t count, i;
	BAG(h);
	if ((result = ncore_check_type(hOther, &T_PropertyBag, "hOtherPropertyBag")) < 0) return result;
	nutil_lock();
	count = p->count;
	items = malloc(sizeof(NNameValuePair) * (size_t)(count ? count : 1));
	for (i = 0; i < count; i++) {
		items[i].name = nstr_clone(p->items[i].name);
		items[i].value = ncore_ref(p->items[i].value);
	}
	nutil_unlock();
	for (i = 0; i < count && result >= 0; i++) result = bag_set((NUBag *)hOther, items[i].name, items[i].value, 0);
	bag_clear_items(items, count);
	free(items);
	return result;
}

NCORE_API NResult NPropertyBagAddCollectionChanged(HNObject h, HNCallback hCallback)
{
	BAG(h);
	return nlisteners_add(&p->changed, hCallback);
}

NCORE_API NResult NPropertyBagRemoveCollectionChanged(HNObject h, HNCallback hCallback)
{
	BAG(h);
	return nlisteners_remove(&p->changed, hCallback);
}

/* Text form */

typedef struct {
	char *s;
	size_t length, capacity;
} Text;

static void text_add(Text *t, const char *s, size_t n)
{
	if (t->length + n + 1 > t->capacity) {
		t->capacity = (t->length + n + 1) * 2;
		t->s = realloc(t->s, t->capacity);
	}
	memcpy(t->s + t->length, s, n);
	t->length += n;
	t->s[t->length] = 0;
}

static void text_add_escaped(Text *t, const char *s)
{
	for (; *s; s++) {
		if (*s == '\\' || *s == ';' || *s == '=') text_add(t, "\\", 1);
		text_add(t, s, 1);
	}
}

static char *real_to_text(double value, NBool single)
{
	char buf[64];
	int precision;
	for (precision = 1; precision <= 17; precision++) {
		snprintf(buf, sizeof(buf), "%.*g", precision, value);
		if (single ? (float)strtod(buf, NULL) == (float)value : strtod(buf, NULL) == value) break;
	}
	return strdup(buf);
}

char *nutil_value_to_text(HNObject hValue)
{
	NValueObj *v = (NValueObj *)hValue;
	HNString hText = NULL;
	char *s, buf[32];
	int32_t code;
	if (!hValue) return NULL;
	if (ncore_is(hValue, &T_Value) && !ncore_is(hValue, &T_Array) && v->valueType) {
		code = v->valueType->rootTypeCode;
		if (v->valueType->typeCode == N_TC_STRING) {
			HNString hString = v->size ? *(HNString *)v->data : NULL;
			return hString ? nstr_to_a(hString) : NULL;
		}
		if (!v->size) return NULL;
		if ((v->valueType->typeFlags & (NTF_PRIMITIVE | NTF_ENUM)) && code != N_TC_POINTER) {
			int64_t i;
			uint64_t u;
			double d;
			if (code == N_TC_BOOLEAN) return strdup(*(NBool *)v->data ? "true" : "false");
			if (code == N_TC_WCHAR) return nstr_chars_to_a((NWChar *)v->data, 1);
			if (code == N_TC_SINGLE) return real_to_text(*(float *)v->data, 1);
			if (code == N_TC_DOUBLE) return real_to_text(*(double *)v->data, 0);
			if (nvalue_to(hValue, &T_Int64, &i) >= 0) snprintf(buf, sizeof(buf), "%lld", (long long)i);
			else if (nvalue_to(hValue, &T_UInt64, &u) >= 0) snprintf(buf, sizeof(buf), "%llu", (unsigned long long)u);
			else if (nvalue_to(hValue, &T_Double, &d) >= 0) return real_to_text(d, 0);
			ncore_error_clear();
			return strdup(buf);
		}
		if (nvalue_kind(v->valueType) == NVK_OBJECT) {
			HNObject hObject = *(HNObject *)v->data;
			if (!hObject) return NULL;
			hValue = hObject;
		}
	}
	if (NObjectToStringN(hValue, NULL, &hText) < 0) {
		ncore_error_clear();
		return strdup(hValue->type->name);
	}
	s = nstr_to_a(hText);
	nstr_free(hText);
	return s;
}

static NResult bag_to_string(HNObject h, const NWChar *format, size_t formatLength, HNString *phValue)
{
	NUBag *p = (NUBag *)h;
	Text t = { NULL, 0, 0 };
	int32_t i;
	(void)format; (void)formatLength;
	if (!phValue) return ncore_error_null("phValue");
	text_add(&t, "", 0);
	nutil_lock();
	for (i = 0; i < p->count; i++) {
		char *name = nstr_to_a(p->items[i].name), *value = nutil_value_to_text(p->items[i].value);
		if (i) text_add(&t, ";", 1);
		text_add_escaped(&t, name);
		if (value) {
			text_add(&t, "=", 1);
			text_add_escaped(&t, value);
		}
		free(name);
		free(value);
	}
	nutil_unlock();
	*phValue = nstr_from_a(t.s);
	free(t.s);
	return 0;
}

/* Parses the text form into a new bag; on bad text returns -13 with the last error set. */
static NResult bag_parse(HNString hValue, HNObject *phBag)
{
	char *s, *c;
	Text name = { NULL, 0, 0 }, value = { NULL, 0, 0 };
	NBool inValue = 0, end;
	HNObject hBag;
	NResult result = 0;
	if (!hValue) return ncore_error_null("hValue");
	if (!phBag) return ncore_error_null("phValue");
	*phBag = NULL;
	s = nstr_to_a(hValue);
	hBag = nutil_property_bag_new();
	text_add(&name, "", 0);
	text_add(&value, "", 0);
	for (c = s; *s && result >= 0; c++) {
		end = !*c || *c == ';';
		if (*c == '\\') {
			if (!*++c) {
				result = ncore_error(N_E_FORMAT, "The property bag text ends with an escape character");
				break;
			}
			text_add(inValue ? &value : &name, c, 1);
		} else if (*c == '=' && !inValue) {
			inValue = 1;
		} else if (*c == '=') {
			result = ncore_error(N_E_FORMAT, "Unescaped '=' in the value of '%s'", name.s);
		} else if (end) {
			HNString hName = nstr_from_a(name.s);
			HNString hText = inValue ? nstr_from_a(value.s) : NULL;
			HNObject hItem = inValue ? nvalue_from_string(hText) : NULL;
			nstr_free(hText);
			if (!name.length) result = ncore_error(N_E_FORMAT, "An entry of the property bag text has no name");
			else if (bag_find((NUBag *)hBag, hName) >= 0) result = ncore_error(N_E_FORMAT, "The name '%s' is given twice", name.s);
			else result = bag_set((NUBag *)hBag, hName, hItem, 1);
			nstr_free(hName);
			ncore_unref(hItem);
			name.length = value.length = 0;
			name.s[0] = value.s[0] = 0;
			inValue = 0;
			if (!*c) break;
		} else {
			text_add(inValue ? &value : &name, c, 1);
		}
	}
	free(name.s);
	free(value.s);
	if (s) free(s);
	if (result < 0) ncore_unref(hBag);
	else *phBag = hBag;
	return result;
}

NCORE_API NResult NPropertyBagParseN(HNString hValue, HNString hFormat, HNObject *phValue)
{
	(void)hFormat;
	return bag_parse(hValue, phValue);
}

NCORE_API NResult NPropertyBagTryParseN(HNString hValue, HNString hFormat, HNObject *phValue, NBool *pResult)
{
	NResult result;
	(void)hFormat;
	if (!pResult) return ncore_error_null("pResult");
	result = bag_parse(hValue, phValue);
	if (result == N_E_FORMAT) {
		ncore_error_clear();
		*pResult = 0;
		return 0;
	}
	*pResult = result >= 0;
	return result;
}

/* NExpandableObject */

void nutil_expandable_dispose(HNObject h)
{
	NUExpandableObj *p = (NUExpandableObj *)h;
	if (p->properties) p->properties->owner = NULL;
	ncore_unref(p->properties);
}

NCORE_API NResult NExpandableObjectGetProperties(HNObject h, HNObject *phValue)
{
	NUExpandableObj *p = (NUExpandableObj *)h;
	NResult result = ncore_check_type(h, &T_ExpandableObject, "hObject");
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	nutil_lock();
	if (!p->properties && (p->properties = nutil_property_bag_new())) p->properties->owner = h;
	*phValue = ncore_ref(p->properties);
	nutil_unlock();
	return *phValue ? 0 : ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
}

__attribute__((constructor)) static void util_bag_init(void)
{
	T_PropertyBag.ops.dispose = bag_dispose;
	T_PropertyBag.ops.toString = bag_to_string;
	T_ExpandableObject.ops.dispose = nutil_expandable_dispose;
}

/*
 * Stand-in for the native core runtime: the ordered containers of util - NCollection (a list of
 * values), NArrayCollection (one list of values per item of a base collection), NDictionary (an
 * insertion-ordered map from values to values) - and the NKeyValuePair, NNameValuePair and
 * NNameStringPair structures. Property bags are in util_bag.c, the object type with parts in
 * util_parts.c.
 *
 * Values are reference-counted NValues compared by content (same value type and the same content;
 * a NULL handle equals a value holding null). Items are kept in the order they were added in, so
 * index reads stay stable until the next change.
 *
 * Change events: each change tells the collection-changed callbacks, after the change and outside
 * the containers' lock, with the NCollectionChangedAction numbers ADD 0, REMOVE 1, REPLACE 2,
 * MOVE 3, RESET 4 and -1 for an unused index, (NULL, 0) for unused items:
 *   add / insert (one or a range)  ADD, newIndex = first index, new items
 *   remove (one or a range)        REMOVE, oldIndex = first index, old items
 *   set of an existing item/key    REPLACE, both indexes, the new and the old item
 *   clear                          RESET, no items
 * Items are borrowed: NValue handles for collections, NKeyValuePair structures for dictionaries
 * (NNameValuePair for property bags).
 *
 * Arrays of an NArrayCollection: the collection's i-th array belongs to its base collection's
 * i-th item; it is born empty with the item and goes with it. The array collection has no events.
 *
 * Item arrays (ToItemArray, AddItemRange): an NArray of one value type when every item is a
 * non-null value of that type, otherwise an NArray of NValue handles; an NArray of any value type
 * is read back item by item. Dictionary items (GetItemAt, ToItemArray, AddItemPair) are values of
 * the NKeyValuePair type whose key and value handles are +1.
 */
#define _GNU_SOURCE
#include "util.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Shared helpers */

static pthread_mutex_t utilLock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

void nutil_lock(void)
{
	pthread_mutex_lock(&utilLock);
}

void nutil_unlock(void)
{
	pthread_mutex_unlock(&utilLock);
}

NResult nutil_index_error(int32_t index, int32_t count)
{
	return ncore_error_param(N_E_INDEX_OUT_OF_RANGE, "index", "Index %d is out of range (count %d)", index, count);
}

static NBool value_is_null(HNObject h)
{
	NValueObj *p = (NValueObj *)h;
	if (!h) return 1;
	if (!ncore_is(h, &T_Value) || ncore_is(h, &T_Array)) return 0;
	if (!p->size || !p->data) return 1;
	return nvalue_kind(p->valueType) != NVK_PLAIN && !*(void **)p->data;
}

static NBool elems_equal(NTypeObj *t, const void *a, const void *b, size_t count)
{
	size_t i;
	NBool eq;
	switch (nvalue_kind(t)) {
	case NVK_STRING:
		for (i = 0; i < count; i++) if (nstr_cmp(((HNString *)a)[i], ((HNString *)b)[i])) return 0;
		return 1;
	case NVK_OBJECT:
		for (i = 0; i < count; i++) {
			if (NObjectEquals(((HNObject *)a)[i], ((HNObject *)b)[i], &eq) < 0 || !eq) return 0;
		}
		return 1;
	case NVK_CALLBACK:
		for (i = 0; i < count; i++) if (!ncb_equals(((HNCallback *)a)[i], ((HNCallback *)b)[i])) return 0;
		return 1;
	default:
		return !memcmp(a, b, nvalue_elem_size(t) * count);
	}
}

NBool nutil_value_equals(HNObject a, HNObject b)
{
	NBool eq;
	if (a == b) return 1;
	if (value_is_null(a) || value_is_null(b)) return value_is_null(a) && value_is_null(b);
	if (ncore_is(a, &T_Array) && ncore_is(b, &T_Array)) {
		NArrayObj *x = (NArrayObj *)a, *y = (NArrayObj *)b;
		return x->valueType == y->valueType && x->count == y->count && elems_equal(x->valueType, x->data, y->data, (size_t)x->count);
	}
	if (ncore_is(a, &T_Value) && ncore_is(b, &T_Value) && !ncore_is(a, &T_Array) && !ncore_is(b, &T_Array)) {
		NValueObj *x = (NValueObj *)a, *y = (NValueObj *)b;
		return x->valueType == y->valueType && x->size == y->size && elems_equal(x->valueType, x->data, y->data, 1);
	}
	return NObjectEquals(a, b, &eq) >= 0 && eq;
}

NResult nuvec_reserve(NUVec *v, int32_t capacity)
{
	HNObject *items;
	if (capacity <= v->capacity) return 0;
	items = realloc(v->items, sizeof(HNObject) * (size_t)capacity);
	if (!items) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	v->items = items;
	v->capacity = capacity;
	return 0;
}

NResult nuvec_insert(NUVec *v, int32_t index, HNObject *ar, int32_t count)
{
	int32_t i;
	NResult result;
	if (v->count + count > v->capacity) {
		int32_t capacity = v->capacity ? v->capacity * 2 : 4;
		if (capacity < v->count + count) capacity = v->count + count;
		if ((result = nuvec_reserve(v, capacity)) < 0) return result;
	}
	memmove(v->items + index + count, v->items + index, sizeof(HNObject) * (size_t)(v->count - index));
	for (i = 0; i < count; i++) v->items[index + i] = ncore_ref(ar[i]);
	v->count += count;
	return 0;
}

void nuvec_remove(NUVec *v, int32_t index, int32_t count)
{
	int32_t i;
	for (i = 0; i < count; i++) ncore_unref(v->items[index + i]);
	memmove(v->items + index, v->items + index + count, sizeof(HNObject) * (size_t)(v->count - index - count));
	v->count -= count;
}

void nuvec_free(NUVec *v)
{
	nuvec_remove(v, 0, v->count);
	free(v->items);
	v->items = NULL;
	v->capacity = 0;
}

int32_t nuvec_index_of(const NUVec *v, HNObject hValue)
{
	int32_t i;
	for (i = 0; i < v->count; i++) if (nutil_value_equals(v->items[i], hValue)) return i;
	return -1;
}

/* A +1 copy of a vector's items, for events and Out arrays taken under the lock. */
static HNObject *vec_copy(const NUVec *v, int32_t index, int32_t count)
{
	HNObject *ar = malloc(sizeof(HNObject) * (size_t)(count > 0 ? count : 1));
	int32_t i;
	for (i = 0; i < count; i++) ar[i] = ncore_ref(v->items[index + i]);
	return ar;
}

static void unref_free(HNObject *ar, int32_t count)
{
	int32_t i;
	for (i = 0; ar && i < count; i++) ncore_unref(ar[i]);
	free(ar);
}

NResult nutil_fire(NListenerList *pList, HNObject hSender, int32_t action, int32_t newIndex, void *arNewItems,
	int32_t newCount, int32_t oldIndex, void *arOldItems, int32_t oldCount)
{
	typedef NResult (*Proc)(HNObject, int32_t, int32_t, void *, int32_t, int32_t, void *, int32_t, void *);
	int32_t count, i;
	NResult result = 0;
	HNCallback *ar = nlisteners_copy(pList, &count);
	if (!newCount) arNewItems = NULL;
	if (!oldCount) arOldItems = NULL;
	for (i = 0; i < count && result >= 0; i++) {
		result = ((Proc)ar[i]->proc)(hSender, action, newIndex, arNewItems, newCount, oldIndex, arOldItems, oldCount, ar[i]->param);
	}
	nlisteners_free_copy(ar, count);
	return result < 0 ? result : 0;
}

/* An NArray of the items (see the top comment). */
static NResult items_to_narray(HNObject *ar, int32_t count, HNObject *phArray)
{
	NTypeObj *t = NULL;
	int32_t i;
	NArrayObj *p;
	for (i = 0; i < count; i++) {
		NValueObj *v = (NValueObj *)ar[i];
		if (value_is_null(ar[i]) || !ncore_is(ar[i], &T_Value) || ncore_is(ar[i], &T_Array)
				|| v->size != nvalue_elem_size(v->valueType) || (t && v->valueType != t)) {
			t = NULL;
			break;
		}
		t = v->valueType;
	}
	if (!phArray) return ncore_error_null("phArray");
	if (t) {
		p = narray_new(t, 0, NULL, count);
		if (p) {
			nvalue_free_elems(t, p->data, (size_t)count);
			for (i = 0; i < count; i++) {
				nvalue_copy_elems(t, (char *)p->data + p->elementSize * (size_t)i, ((NValueObj *)ar[i])->data, 1);
			}
		}
	} else {
		p = narray_new(&T_Value, 0, ar, count);
	}
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	*phArray = &p->hdr;
	return 0;
}

/* The items of an NArray as +1 values (free with unref_free). */
static NResult narray_to_items(HNObject hArray, HNObject **par, int32_t *pCount)
{
	NArrayObj *p = (NArrayObj *)hArray;
	int32_t i;
	NResult result = ncore_check_type(hArray, &T_Array, "hValues");
	if (result < 0) return result;
	*par = malloc(sizeof(HNObject) * (size_t)(p->count > 0 ? p->count : 1));
	*pCount = p->count;
	for (i = 0; i < p->count; i++) {
		void *elem = (char *)p->data + p->elementSize * (size_t)i;
		if (p->valueType && ncore_is_type(p->valueType, &T_Value)) (*par)[i] = ncore_ref(*(HNObject *)elem);
		else (*par)[i] = (HNObject)nvalue_new(p->valueType, 0, elem, p->elementSize);
	}
	return 0;
}

/* NCollection */

typedef struct {
	NObjectHdr hdr;
	NUVec items;
	NUVec *arrays;             /* the array collection's array of each item (arraysCapacity slots) */
	int32_t arraysCapacity;
	NListenerList *changed;
} NUCollection;

static void collection_dispose(HNObject h)
{
	NUCollection *p = (NUCollection *)h;
	int32_t i;
	for (i = 0; i < p->items.count; i++) nuvec_free(&p->arrays[i]);
	free(p->arrays);
	nuvec_free(&p->items);
	nlisteners_free(&p->changed);
}

HNObject nutil_collection_new(HNObject hOwner)
{
	NUCollection *p = ncore_obj_new(&T_Collection, sizeof(NUCollection));
	if (p) p->hdr.owner = hOwner;
	return &p->hdr;
}

#define COLLECTION(h) \
	NUCollection *p = (NUCollection *)(h); \
	NResult result = ncore_check_type((h), &T_Collection, "hCollection"); \
	if (result < 0) return result;

/* Inserts under the lock, keeping an empty array for each new item. */
static NResult coll_insert(NUCollection *p, int32_t index, HNObject *ar, int32_t count)
{
	NResult result;
	if (p->items.count + count > p->arraysCapacity) {
		int32_t capacity = p->items.count + count + 4;
		NUVec *arrays = realloc(p->arrays, sizeof(NUVec) * (size_t)capacity);
		if (!arrays) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
		p->arrays = arrays;
		p->arraysCapacity = capacity;
	}
	if ((result = nuvec_insert(&p->items, index, ar, count)) < 0) return result;
	memmove(p->arrays + index + count, p->arrays + index, sizeof(NUVec) * (size_t)(p->items.count - count - index));
	memset(p->arrays + index, 0, sizeof(NUVec) * (size_t)count);
	return 0;
}

static void coll_remove(NUCollection *p, int32_t index, int32_t count)
{
	int32_t i;
	for (i = 0; i < count; i++) nuvec_free(&p->arrays[index + i]);
	memmove(p->arrays + index, p->arrays + index + count, sizeof(NUVec) * (size_t)(p->items.count - index - count));
	nuvec_remove(&p->items, index, count);
}

/* Inserts count items at index (-1: at the end) and tells of it. */
static NResult coll_add(NUCollection *p, int32_t index, HNObject *ar, int32_t count, int32_t *pIndex)
{
	NResult result = 0;
	if (pIndex) *pIndex = -1;
	if (count < 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "count", "Count is negative");
	if (count && !ar) return ncore_error_null("arhValues");
	nutil_lock();
	if (index == -1) index = p->items.count;
	else if (index < 0 || index > p->items.count) result = nutil_index_error(index, p->items.count);
	if (result >= 0 && count) result = coll_insert(p, index, ar, count);
	nutil_unlock();
	if (result < 0 || !count) return result;
	if (pIndex) *pIndex = index;
	return nutil_fire(p->changed, &p->hdr, NCCA_ADD, index, ar, count, -1, NULL, 0);
}

/* Removes count items at index, or with pIndex the first item equal to hFind, and tells of it. */
static NResult coll_remove_range(NUCollection *p, int32_t index, int32_t count, HNObject hFind, int32_t *pIndex)
{
	HNObject *old = NULL;
	NResult result = 0;
	nutil_lock();
	if (pIndex) {
		index = *pIndex = nuvec_index_of(&p->items, hFind);
		count = index < 0 ? 0 : 1;
	} else if (index < 0 || count < 0 || index > p->items.count - count) {
		result = ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "index", "Range %d, %d is out of range (count %d)", index, count, p->items.count);
	}
	if (result >= 0 && count) {
		old = vec_copy(&p->items, index, count);
		coll_remove(p, index, count);
	}
	nutil_unlock();
	if (result >= 0 && count) result = nutil_fire(p->changed, &p->hdr, NCCA_REMOVE, -1, NULL, 0, index, old, count);
	unref_free(old, count);
	return result;
}

NCORE_API NResult NCollectionIsReadOnly(HNObject h, NBool *pValue)
{
	NResult result = ncore_check_type(h, &T_Collection, "hCollection");
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = 0;
	return 0;
}

NCORE_API NResult NCollectionGetCount(HNObject h, int32_t *pValue)
{
	COLLECTION(h);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->items.count;
	return 0;
}

NCORE_API NResult NCollectionGetCapacity(HNObject h, int32_t *pValue)
{
	COLLECTION(h);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->items.capacity;
	return 0;
}

NCORE_API NResult NCollectionSetCapacity(HNObject h, int32_t value)
{
	HNObject *items;
	COLLECTION(h);
	nutil_lock();
	if (value < p->items.count) {
		result = ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "value", "Capacity %d is less than the count %d", value, p->items.count);
	} else if (value != p->items.capacity) {
		items = realloc(p->items.items, sizeof(HNObject) * (size_t)(value ? value : 1));
		if (!items) {
			result = ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
		} else {
			p->items.items = items;
			p->items.capacity = value;
		}
	}
	nutil_unlock();
	return result;
}

NCORE_API NResult NCollectionGetN(HNObject h, int32_t index, HNObject *phValue)
{
	COLLECTION(h);
	if (!phValue) return ncore_error_null("phValue");
	nutil_lock();
	if (index < 0 || index >= p->items.count) result = nutil_index_error(index, p->items.count);
	else *phValue = ncore_ref(p->items.items[index]);
	nutil_unlock();
	return result;
}

NCORE_API NResult NCollectionToArrayN(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	COLLECTION(h);
	nutil_lock();
	result = ncore_out_array(p->items.items, p->items.count, parhValues, pCount);
	nutil_unlock();
	return result;
}

NCORE_API NResult NCollectionToItemArray(HNObject h, HNObject *phArray)
{
	COLLECTION(h);
	nutil_lock();
	result = items_to_narray(p->items.items, p->items.count, phArray);
	nutil_unlock();
	return result;
}

NCORE_API NResult NCollectionSetN(HNObject h, int32_t index, HNObject hValue)
{
	HNObject old = NULL;
	COLLECTION(h);
	nutil_lock();
	if (index < 0 || index >= p->items.count) {
		result = nutil_index_error(index, p->items.count);
	} else {
		old = p->items.items[index];
		p->items.items[index] = ncore_ref(hValue);
	}
	nutil_unlock();
	if (result >= 0) result = nutil_fire(p->changed, h, NCCA_REPLACE, index, &hValue, 1, index, &old, 1);
	ncore_unref(old);
	return result;
}

NCORE_API NResult NCollectionAddN(HNObject h, HNObject hValue, int32_t *pIndex)
{
	COLLECTION(h);
	return coll_add(p, -1, &hValue, 1, pIndex);
}

NCORE_API NResult NCollectionAddRangeN(HNObject h, HNObject *arhValues, int32_t count, int32_t *pIndex)
{
	COLLECTION(h);
	return coll_add(p, -1, arhValues, count, pIndex);
}

NCORE_API NResult NCollectionAddItemRange(HNObject h, HNObject hValues, int32_t *pIndex)
{
	HNObject *ar;
	int32_t count;
	COLLECTION(h);
	if ((result = narray_to_items(hValues, &ar, &count)) < 0) return result;
	result = coll_add(p, -1, ar, count, pIndex);
	unref_free(ar, count);
	return result;
}

NCORE_API NResult NCollectionInsertN(HNObject h, int32_t index, HNObject hValue)
{
	COLLECTION(h);
	if (index == -1) return nutil_index_error(index, p->items.count);
	return coll_add(p, index, &hValue, 1, NULL);
}

NCORE_API NResult NCollectionInsertRangeN(HNObject h, int32_t index, HNObject *arhValues, int32_t count)
{
	COLLECTION(h);
	if (index == -1) return nutil_index_error(index, p->items.count);
	return coll_add(p, index, arhValues, count, NULL);
}

NCORE_API NResult NCollectionInsertItemRange(HNObject h, int32_t index, HNObject hValues)
{
	HNObject *ar;
	int32_t count;
	COLLECTION(h);
	if (index == -1) return nutil_index_error(index, p->items.count);
	if ((result = narray_to_items(hValues, &ar, &count)) < 0) return result;
	result = coll_add(p, index, ar, count, NULL);
	unref_free(ar, count);
	return result;
}

NCORE_API NResult NCollectionRemoveN(HNObject h, HNObject hValue, int32_t *pIndex)
{
	COLLECTION(h);
	if (!pIndex) return ncore_error_null("pIndex");
	return coll_remove_range(p, 0, 0, hValue, pIndex);
}

NCORE_API NResult NCollectionRemoveAt(HNObject h, int32_t index)
{
	COLLECTION(h);
	if (index < 0 || index >= p->items.count) return nutil_index_error(index, p->items.count);
	return coll_remove_range(p, index, 1, NULL, NULL);
}

NCORE_API NResult NCollectionRemoveRange(HNObject h, int32_t index, int32_t count)
{
	COLLECTION(h);
	return coll_remove_range(p, index, count, NULL, NULL);
}

NCORE_API NResult NCollectionClear(HNObject h)
{
	COLLECTION(h);
	nutil_lock();
	coll_remove(p, 0, p->items.count);
	nutil_unlock();
	return nutil_fire(p->changed, h, NCCA_RESET, -1, NULL, 0, -1, NULL, 0);
}

NCORE_API NResult NCollectionIndexOfN(HNObject h, HNObject hValue, int32_t *pIndex)
{
	COLLECTION(h);
	if (!pIndex) return ncore_error_null("pIndex");
	nutil_lock();
	*pIndex = nuvec_index_of(&p->items, hValue);
	nutil_unlock();
	return 0;
}

NCORE_API NResult NCollectionContainsN(HNObject h, HNObject hValue, NBool *pValue)
{
	int32_t index;
	NResult r = NCollectionIndexOfN(h, hValue, &index);
	if (r < 0) return r;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = index >= 0;
	return 0;
}

NCORE_API NResult NCollectionAddCollectionChanged(HNObject h, HNCallback hCallback)
{
	COLLECTION(h);
	return nlisteners_add(&p->changed, hCallback);
}

NCORE_API NResult NCollectionRemoveCollectionChanged(HNObject h, HNCallback hCallback)
{
	COLLECTION(h);
	return nlisteners_remove(&p->changed, hCallback);
}

/* NArrayCollection: (h, arrayIndex, elementIndex, ...) */

typedef struct {
	NObjectHdr hdr;
	HNObject base;             /* the base NCollection, +1 */
} NUArrayCollection;

static void array_collection_dispose(HNObject h)
{
	ncore_unref(((NUArrayCollection *)h)->base);
}

HNObject nutil_array_collection_new(HNObject hOwner, HNObject hBaseCollection)
{
	NUArrayCollection *p = ncore_obj_new(&T_ArrayCollection, sizeof(NUArrayCollection));
	if (!p) return NULL;
	p->hdr.owner = hOwner;
	p->base = ncore_ref(hBaseCollection);
	return &p->hdr;
}

/* Finds the array under the lock; unlocks again on failure. */
static NResult get_array(HNObject h, int32_t index, NUVec **ppArray)
{
	NUCollection *c;
	NResult result = ncore_check_type(h, &T_ArrayCollection, "hArrayCollection");
	if (result < 0) return result;
	c = (NUCollection *)((NUArrayCollection *)h)->base;
	nutil_lock();
	if (index < 0 || index >= c->items.count) {
		result = nutil_index_error(index, c->items.count);
		nutil_unlock();
		return result;
	}
	*ppArray = &c->arrays[index];
	return 0;
}

#define ARRAY(h, index) \
	NUVec *a; \
	NResult result = get_array((h), (index), &a); \
	if (result < 0) return result;

NCORE_API NResult NArrayCollectionIsReadOnly(HNObject h, NBool *pValue)
{
	NResult result = ncore_check_type(h, &T_ArrayCollection, "hArrayCollection");
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = 0;
	return 0;
}

NCORE_API NResult NArrayCollectionGetBaseCount(HNObject h, int32_t *pValue)
{
	NResult result = ncore_check_type(h, &T_ArrayCollection, "hArrayCollection");
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = ((NUCollection *)((NUArrayCollection *)h)->base)->items.count;
	return 0;
}

NCORE_API NResult NArrayCollectionGetCount(HNObject h, int32_t index, int32_t *pValue)
{
	ARRAY(h, index);
	if (pValue) *pValue = a->count;
	nutil_unlock();
	return pValue ? 0 : ncore_error_null("pValue");
}

NCORE_API NResult NArrayCollectionGetN(HNObject h, int32_t index, int32_t elementIndex, HNObject *phValue)
{
	ARRAY(h, index);
	if (!phValue) result = ncore_error_null("phValue");
	else if (elementIndex < 0 || elementIndex >= a->count) result = nutil_index_error(elementIndex, a->count);
	else *phValue = ncore_ref(a->items[elementIndex]);
	nutil_unlock();
	return result;
}

NCORE_API NResult NArrayCollectionToArrayN(HNObject h, int32_t index, HNObject **parhValues, int32_t *pCount)
{
	ARRAY(h, index);
	result = ncore_out_array(a->items, a->count, parhValues, pCount);
	nutil_unlock();
	return result;
}

NCORE_API NResult NArrayCollectionToItemArray(HNObject h, int32_t index, HNObject *phArray)
{
	ARRAY(h, index);
	result = items_to_narray(a->items, a->count, phArray);
	nutil_unlock();
	return result;
}

NCORE_API NResult NArrayCollectionSetN(HNObject h, int32_t index, int32_t elementIndex, HNObject hValue)
{
	ARRAY(h, index);
	if (elementIndex < 0 || elementIndex >= a->count) result = nutil_index_error(elementIndex, a->count);
	else ncore_set(&a->items[elementIndex], hValue);
	nutil_unlock();
	return result;
}

static NResult array_insert(HNObject h, int32_t index, int32_t elementIndex, HNObject *ar, int32_t count, int32_t *pElementIndex)
{
	ARRAY(h, index);
	if (pElementIndex) *pElementIndex = -1;
	if (elementIndex == -1) elementIndex = a->count;
	if (count < 0) result = ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "count", "Count is negative");
	else if (count && !ar) result = ncore_error_null("arhValues");
	else if (elementIndex < 0 || elementIndex > a->count) result = nutil_index_error(elementIndex, a->count);
	else if (count && (result = nuvec_insert(a, elementIndex, ar, count)) >= 0 && pElementIndex) *pElementIndex = elementIndex;
	nutil_unlock();
	return result;
}

NCORE_API NResult NArrayCollectionAddN(HNObject h, int32_t index, HNObject hValue, int32_t *pElementIndex)
{
	return array_insert(h, index, -1, &hValue, 1, pElementIndex);
}

NCORE_API NResult NArrayCollectionAddRangeN(HNObject h, int32_t index, HNObject *arhValues, int32_t count, int32_t *pElementIndex)
{
	return array_insert(h, index, -1, arhValues, count, pElementIndex);
}

NCORE_API NResult NArrayCollectionAddItemRange(HNObject h, int32_t index, HNObject hValues, int32_t *pElementIndex)
{
	HNObject *ar;
	int32_t count;
	NResult result = narray_to_items(hValues, &ar, &count);
	if (result < 0) return result;
	result = array_insert(h, index, -1, ar, count, pElementIndex);
	unref_free(ar, count);
	return result;
}

NCORE_API NResult NArrayCollectionInsertN(HNObject h, int32_t index, int32_t elementIndex, HNObject hValue)
{
	if (elementIndex == -1) return nutil_index_error(elementIndex, 0);
	return array_insert(h, index, elementIndex, &hValue, 1, NULL);
}

NCORE_API NResult NArrayCollectionInsertRangeN(HNObject h, int32_t index, int32_t elementIndex, HNObject *arhValues, int32_t count)
{
	if (elementIndex == -1) return nutil_index_error(elementIndex, 0);
	return array_insert(h, index, elementIndex, arhValues, count, NULL);
}

NCORE_API NResult NArrayCollectionInsertItemRange(HNObject h, int32_t index, int32_t elementIndex, HNObject hValues)
{
	HNObject *ar;
	int32_t count;
	NResult result;
	if (elementIndex == -1) return nutil_index_error(elementIndex, 0);
	if ((result = narray_to_items(hValues, &ar, &count)) < 0) return result;
	result = array_insert(h, index, elementIndex, ar, count, NULL);
	unref_free(ar, count);
	return result;
}

NCORE_API NResult NArrayCollectionRemoveRange(HNObject h, int32_t index, int32_t elementIndex, int32_t count)
{
	ARRAY(h, index);
	if (elementIndex < 0 || count < 0 || elementIndex > a->count - count) {
		result = ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "index", "Range %d, %d is out of range (count %d)", elementIndex, count, a->count);
	} else {
		nuvec_remove(a, elementIndex, count);
	}
	nutil_unlock();
	return result;
}

NCORE_API NResult NArrayCollectionRemoveAt(HNObject h, int32_t index, int32_t elementIndex)
{
	ARRAY(h, index);
	if (elementIndex < 0 || elementIndex >= a->count) result = nutil_index_error(elementIndex, a->count);
	else nuvec_remove(a, elementIndex, 1);
	nutil_unlock();
	return result;
}

NCORE_API NResult NArrayCollectionRemoveN(HNObject h, int32_t index, HNObject hValue, int32_t *pElementIndex)
{
	int32_t i;
	ARRAY(h, index);
	i = nuvec_index_of(a, hValue);
	if (i >= 0) nuvec_remove(a, i, 1);
	if (pElementIndex) *pElementIndex = i;
	nutil_unlock();
	return 0;
}

NCORE_API NResult NArrayCollectionClear(HNObject h, int32_t index)
{
	ARRAY(h, index);
	nuvec_remove(a, 0, a->count);
	nutil_unlock();
	return 0;
}

NCORE_API NResult NArrayCollectionIndexOfN(HNObject h, int32_t index, HNObject hValue, int32_t *pElementIndex)
{
	ARRAY(h, index);
	if (pElementIndex) *pElementIndex = nuvec_index_of(a, hValue);
	nutil_unlock();
	return pElementIndex ? 0 : ncore_error_null("pElementIndex");
}

NCORE_API NResult NArrayCollectionContainsN(HNObject h, int32_t index, HNObject hValue, NBool *pValue)
{
	ARRAY(h, index);
	if (pValue) *pValue = nuvec_index_of(a, hValue) >= 0;
	nutil_unlock();
	return pValue ? 0 : ncore_error_null("pValue");
}

/* Pairs */

typedef struct {
	HNObject key, value;
} NKeyValuePair;

typedef struct {
	HNString name;
	HNObject value;
} NNameValuePair;

typedef struct {
	HNString name, value;
} NNameStringPair;

NCORE_API NResult NKeyValuePairCreate(HNObject hKey, HNObject hValue, NKeyValuePair *pValue)
{
	if (!pValue) return ncore_error_null("pValue");
	pValue->key = ncore_ref(hKey);
	pValue->value = ncore_ref(hValue);
	return 0;
}

NCORE_API NResult NKeyValuePairDispose(NKeyValuePair *pValue)
{
	if (!pValue) return ncore_error_null("pValue");
	ncore_unref(pValue->key);
	ncore_unref(pValue->value);
	pValue->key = pValue->value = NULL;
	return 0;
}

NCORE_API NResult NNameValuePairCreateN(HNString hName, HNObject hValue, NNameValuePair *pValue)
{
	if (!pValue) return ncore_error_null("pValue");
	pValue->name = nstr_clone(hName);
	pValue->value = ncore_ref(hValue);
	return 0;
}

NCORE_API NResult NNameValuePairDispose(NNameValuePair *pValue)
{
	if (!pValue) return ncore_error_null("pValue");
	nstr_free(pValue->name);
	ncore_unref(pValue->value);
	pValue->name = NULL;
	pValue->value = NULL;
	return 0;
}

NCORE_API NResult NNameStringPairCreateN(HNString hName, HNString hValue, NNameStringPair *pValue)
{
	if (!pValue) return ncore_error_null("pValue");
	pValue->name = nstr_clone(hName);
	pValue->value = nstr_clone(hValue);
	return 0;
}

NCORE_API NResult NNameStringPairDispose(NNameStringPair *pValue)
{
	if (!pValue) return ncore_error_null("pValue");
	nstr_free(pValue->name);
	nstr_free(pValue->value);
	pValue->name = pValue->value = NULL;
	return 0;
}

/* NDictionary */

typedef struct {
	NObjectHdr hdr;
	NUVec keys, values;
	NListenerList *changed;
} NUDictionary;

static void dictionary_dispose(HNObject h)
{
	NUDictionary *p = (NUDictionary *)h;
	nuvec_free(&p->keys);
	nuvec_free(&p->values);
	nlisteners_free(&p->changed);
}

HNObject nutil_dictionary_new(HNObject hOwner)
{
	NUDictionary *p = ncore_obj_new(&T_Dictionary, sizeof(NUDictionary));
	if (p) p->hdr.owner = hOwner;
	return &p->hdr;
}

#define DICTIONARY(h) \
	NUDictionary *p = (NUDictionary *)(h); \
	NResult result = ncore_check_type((h), &T_Dictionary, "hDictionary"); \
	if (result < 0) return result;

#define DICTIONARY_INDEX(h, index) \
	DICTIONARY(h); \
	nutil_lock(); \
	if ((index) < 0 || (index) >= p->keys.count) { \
		result = nutil_index_error((index), p->keys.count); \
		nutil_unlock(); \
		return result; \
	}

/* Sets (or with mustBeNew, adds) a key, telling of it. */
static NResult dict_set(NUDictionary *p, HNObject hKey, HNObject hValue, NBool mustBeNew)
{
	int32_t index;
	HNObject old = NULL;
	NResult result = 0;
	NKeyValuePair newPair = { hKey, hValue }, oldPair = { NULL, NULL };
	if (!hKey) return ncore_error_null("hKey");
	nutil_lock();
	index = nuvec_index_of(&p->keys, hKey);
	if (index >= 0 && mustBeNew) {
		result = ncore_error_param(N_E_ARGUMENT, "hKey", "An item with the same key has already been added");
	} else if (index >= 0) {
		old = p->values.items[index];
		p->values.items[index] = ncore_ref(hValue);
		oldPair.key = ncore_ref(p->keys.items[index]);
	} else {
		index = p->keys.count;
		if ((result = nuvec_insert(&p->keys, index, &hKey, 1)) >= 0
				&& (result = nuvec_insert(&p->values, index, &hValue, 1)) < 0) nuvec_remove(&p->keys, index, 1);
	}
	nutil_unlock();
	if (result < 0) return result;
	if (oldPair.key) {
		oldPair.value = old;
		result = nutil_fire(p->changed, &p->hdr, NCCA_REPLACE, index, &newPair, 1, index, &oldPair, 1);
		ncore_unref(oldPair.key);
		ncore_unref(old);
		return result;
	}
	return nutil_fire(p->changed, &p->hdr, NCCA_ADD, index, &newPair, 1, -1, NULL, 0);
}

static NResult dict_remove_at(NUDictionary *p, int32_t index)
{
	NKeyValuePair old;
	NResult result;
	old.key = p->keys.items[index];
	old.value = p->values.items[index];
	p->keys.items[index] = p->values.items[index] = NULL;
	nuvec_remove(&p->keys, index, 1);
	nuvec_remove(&p->values, index, 1);
	nutil_unlock();
	result = nutil_fire(p->changed, &p->hdr, NCCA_REMOVE, -1, NULL, 0, index, &old, 1);
	ncore_unref(old.key);
	ncore_unref(old.value);
	return result;
}

NCORE_API NResult NDictionaryIsReadOnly(HNObject h, NBool *pValue)
{
	NResult result = ncore_check_type(h, &T_Dictionary, "hDictionary");
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = 0;
	return 0;
}

NCORE_API NResult NDictionaryGetCount(HNObject h, int32_t *pValue)
{
	DICTIONARY(h);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->keys.count;
	return 0;
}

NCORE_API NResult NDictionaryGetAtN(HNObject h, int32_t index, NKeyValuePair *pValue)
{
	DICTIONARY_INDEX(h, index);
	if (!pValue) result = ncore_error_null("pValue");
	else NKeyValuePairCreate(p->keys.items[index], p->values.items[index], pValue);
	nutil_unlock();
	return result;
}

static HNObject pair_value(HNObject hKey, HNObject hValue)
{
	NKeyValuePair pair = { hKey, hValue };
	return (HNObject)nvalue_new(&T_KeyValuePair, 0, &pair, sizeof(pair));
}

NCORE_API NResult NDictionaryGetItemAt(HNObject h, int32_t index, HNObject *phValue)
{
	DICTIONARY_INDEX(h, index);
	if (!phValue) result = ncore_error_null("phValue");
	else *phValue = pair_value(p->keys.items[index], p->values.items[index]);
	nutil_unlock();
	return result;
}

NCORE_API NResult NDictionaryToArrayN(HNObject h, NKeyValuePair **parValues, int32_t *pCount)
{
	int32_t i;
	DICTIONARY(h);
	if (!parValues || !pCount) return ncore_error_null("parValues");
	nutil_lock();
	*parValues = ncore_calloc(sizeof(NKeyValuePair) * (size_t)(p->keys.count ? p->keys.count : 1));
	*pCount = p->keys.count;
	for (i = 0; i < p->keys.count; i++) NKeyValuePairCreate(p->keys.items[i], p->values.items[i], &(*parValues)[i]);
	nutil_unlock();
	return 0;
}

NCORE_API NResult NDictionaryToItemArray(HNObject h, HNObject *phArray)
{
	NArrayObj *a;
	int32_t i;
	DICTIONARY(h);
	if (!phArray) return ncore_error_null("phArray");
	nutil_lock();
	a = narray_new(&T_KeyValuePair, 0, NULL, p->keys.count);
	for (i = 0; a && i < p->keys.count; i++) NKeyValuePairCreate(p->keys.items[i], p->values.items[i], &((NKeyValuePair *)a->data)[i]);
	nutil_unlock();
	if (!a) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	*phArray = &a->hdr;
	return 0;
}

static NResult dict_get_one(HNObject h, int32_t index, NBool value, HNObject *phValue)
{
	DICTIONARY_INDEX(h, index);
	if (!phValue) result = ncore_error_null("phValue");
	else *phValue = ncore_ref((value ? &p->values : &p->keys)->items[index]);
	nutil_unlock();
	return result;
}

static NResult dict_get_all(HNObject h, NBool value, HNObject **parhValues, int32_t *pCount)
{
	DICTIONARY(h);
	nutil_lock();
	result = ncore_out_array((value ? &p->values : &p->keys)->items, p->keys.count, parhValues, pCount);
	nutil_unlock();
	return result;
}

static NResult dict_to_array(HNObject h, NBool value, HNObject *phArray)
{
	DICTIONARY(h);
	nutil_lock();
	result = items_to_narray((value ? &p->values : &p->keys)->items, p->keys.count, phArray);
	nutil_unlock();
	return result;
}

NCORE_API NResult NDictionaryGetKeyN(HNObject h, int32_t index, HNObject *phValue)
{
	return dict_get_one(h, index, 0, phValue);
}

NCORE_API NResult NDictionaryGetValueN(HNObject h, int32_t index, HNObject *phValue)
{
	return dict_get_one(h, index, 1, phValue);
}

NCORE_API NResult NDictionaryGetKeysN(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	return dict_get_all(h, 0, parhValues, pCount);
}

NCORE_API NResult NDictionaryGetValuesN(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	return dict_get_all(h, 1, parhValues, pCount);
}

NCORE_API NResult NDictionaryToKeyArray(HNObject h, HNObject *phArray)
{
	return dict_to_array(h, 0, phArray);
}

NCORE_API NResult NDictionaryToValueArray(HNObject h, HNObject *phArray)
{
	return dict_to_array(h, 1, phArray);
}

NCORE_API NResult NDictionaryAddPairN(HNObject h, NKeyValuePair *pValue)
{
	DICTIONARY(h);
	if (!pValue) return ncore_error_null("pValue");
	return dict_set(p, pValue->key, pValue->value, 1);
}

NCORE_API NResult NDictionaryAddItemPair(HNObject h, HNObject hItem)
{
	NValueObj *v = (NValueObj *)hItem;
	DICTIONARY(h);
	if ((result = ncore_check_type(hItem, &T_Value, "hItem")) < 0) return result;
	if (v->valueType != &T_KeyValuePair || v->size != sizeof(NKeyValuePair))
		return ncore_error_param(N_E_INVALID_CAST, "hItem", "The item is not a key and value pair");
	return dict_set(p, ((NKeyValuePair *)v->data)->key, ((NKeyValuePair *)v->data)->value, 1);
}

NCORE_API NResult NDictionaryRemoveAt(HNObject h, int32_t index)
{
	DICTIONARY_INDEX(h, index);
	return dict_remove_at(p, index);
}

NCORE_API NResult NDictionaryClear(HNObject h)
{
	DICTIONARY(h);
	nutil_lock();
	nuvec_remove(&p->keys, 0, p->keys.count);
	nuvec_remove(&p->values, 0, p->values.count);
	nutil_unlock();
	return nutil_fire(p->changed, h, NCCA_RESET, -1, NULL, 0, -1, NULL, 0);
}

/* Finds a key under the lock (the caller unlocks); -1 when absent. */
static NResult dict_find(HNObject h, HNObject hKey, NUDictionary **pp, int32_t *pIndex)
{
	NResult result = ncore_check_type(h, &T_Dictionary, "hDictionary");
	if (result < 0) return result;
	if (!hKey) return ncore_error_null("hKey");
	*pp = (NUDictionary *)h;
	nutil_lock();
	*pIndex = nuvec_index_of(&(*pp)->keys, hKey);
	return 0;
}

NCORE_API NResult NDictionaryContainsN(HNObject h, HNObject hKey, NBool *pValue)
{
	NUDictionary *p;
	int32_t index;
	NResult result = dict_find(h, hKey, &p, &index);
	if (result < 0) return result;
	nutil_unlock();
	if (!pValue) return ncore_error_null("pValue");
	*pValue = index >= 0;
	return 0;
}

NCORE_API NResult NDictionaryGetN(HNObject h, HNObject hKey, HNObject *phValue)
{
	NUDictionary *p;
	int32_t index;
	NResult result = dict_find(h, hKey, &p, &index);
	if (result < 0) return result;
	if (!phValue) result = ncore_error_null("phValue");
	else if (index < 0) result = ncore_error_param(N_E_ARGUMENT, "hKey", "The key is not in the dictionary");
	else *phValue = ncore_ref(p->values.items[index]);
	nutil_unlock();
	return result;
}

NCORE_API NResult NDictionaryTryGetN(HNObject h, HNObject hKey, HNObject *phValue, NBool *pFound)
{
	NUDictionary *p;
	int32_t index;
	NResult result = dict_find(h, hKey, &p, &index);
	if (result < 0) return result;
	if (!phValue || !pFound) result = ncore_error_null("phValue");
	else {
		*phValue = index >= 0 ? ncore_ref(p->values.items[index]) : NULL;
		*pFound = index >= 0;
	}
	nutil_unlock();
	return result;
}

NCORE_API NResult NDictionaryAddN(HNObject h, HNObject hKey, HNObject hValue)
{
	DICTIONARY(h);
	return dict_set(p, hKey, hValue, 1);
}

NCORE_API NResult NDictionarySetN(HNObject h, HNObject hKey, HNObject hValue)
{
	DICTIONARY(h);
	return dict_set(p, hKey, hValue, 0);
}

NCORE_API NResult NDictionaryRemoveN(HNObject h, HNObject hKey, NBool *pRemoved)
{
	NUDictionary *p;
	int32_t index;
	NResult result = dict_find(h, hKey, &p, &index);
	if (result < 0) return result;
	if (pRemoved) *pRemoved = index >= 0;
	if (index < 0) {
		nutil_unlock();
		return 0;
	}
	return dict_remove_at(p, index);
}

NCORE_API NResult NDictionaryAddCollectionChanged(HNObject h, HNCallback hCallback)
{
	DICTIONARY(h);
	return nlisteners_add(&p->changed, hCallback);
}

NCORE_API NResult NDictionaryRemoveCollectionChanged(HNObject h, HNCallback hCallback)
{
	DICTIONARY(h);
	return nlisteners_remove(&p->changed, hCallback);
}

__attribute__((constructor)) static void util_init(void)
{
	T_Collection.ops.dispose = collection_dispose;
	T_ArrayCollection.ops.dispose = array_collection_dispose;
	T_Dictionary.ops.dispose = dictionary_dispose;
}

/*
 * Stand-in for the native core runtime: objects, reference counting, the allocator, callbacks
 * and listener lists, and the NObject and NCore functions.
 */
#include "ncore.h"

#include <stdlib.h>
#include <string.h>
#include <pthread.h>

/* Memory */

void *ncore_alloc(size_t size)
{
	return malloc(size ? size : 1);
}

void *ncore_calloc(size_t size)
{
	return calloc(1, size ? size : 1);
}

void ncore_free(void *p)
{
	free(p);
}

NCORE_API void *NCoreAlloc(size_t size)
{
	return ncore_alloc(size);
}

NCORE_API void *NCoreCAlloc(size_t size)
{
	return ncore_calloc(size);
}

NCORE_API void NCoreFree(void *p)
{
	ncore_free(p);
}

NCORE_API void NCoreClear(void *p, size_t size)
{
	if (p) memset(p, 0, size);
}

NCORE_API void NCoreCopy(void *dst, const void *src, size_t size)
{
	if (size) memmove(dst, src, size);
}

/* Objects */

void *ncore_obj_new(NTypeObj *type, size_t size)
{
	NObjectHdr *p = calloc(1, size);
	if (!p) return NULL;
	p->type = type;
	p->refCount = 1;
	return p;
}

void *ncore_type_op_(NTypeObj *type, size_t offset)
{
	for (; type; type = type->base) {
		void *op = *(void **)((char *)&type->ops + offset);
		if (op) return op;
	}
	return NULL;
}

static NBool is_type_obj(HNObject h)
{
	return h->type == &T_Type;
}

HNObject ncore_ref(HNObject h)
{
	if (h && !is_type_obj(h)) __atomic_add_fetch(&h->refCount, 1, __ATOMIC_SEQ_CST);
	return h;
}

void ncore_unref(HNObject h)
{
	if (!h || is_type_obj(h)) return;
	if (__atomic_sub_fetch(&h->refCount, 1, __ATOMIC_SEQ_CST) == 0) {
		void (*dispose)(HNObject) = NCORE_OP(h->type, dispose);
		if (dispose) dispose(h);
		nlisteners_free(&h->propertyChanged);
		free(h);
	}
}

void ncore_set(HNObject *phDst, HNObject hValue)
{
	HNObject old = *phDst;
	*phDst = ncore_ref(hValue);
	ncore_unref(old);
}

NBool ncore_is_type(NTypeObj *type, NTypeObj *base)
{
	for (; type; type = type->base) {
		if (type == base) return 1;
	}
	return 0;
}

NBool ncore_is(HNObject h, NTypeObj *base)
{
	return h && ncore_is_type(h->type, base);
}

NResult ncore_check_type(HNObject h, NTypeObj *base, const char *paramName)
{
	if (!h) return ncore_error_null(paramName);
	if (!ncore_is_type(h->type, base))
		return ncore_error_param(N_E_INVALID_CAST, paramName, "%s is not of type %s", h->type->name, base->name);
	return 0;
}

NResult ncore_type_out(NTypeObj *type, HNObject *phValue)
{
	if (!phValue) return ncore_error_null("phValue");
	*phValue = (HNObject)type;
	return 0;
}

NResult ncore_out_array(HNObject *arhValues, int32_t count, HNObject **parhValues, int32_t *pCount)
{
	HNObject *ar;
	int32_t i;
	if (!parhValues || !pCount) return ncore_error_null("parhValues");
	ar = ncore_calloc(sizeof(HNObject) * (count > 0 ? count : 1));
	if (!ar) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	for (i = 0; i < count; i++) ar[i] = ncore_ref(arhValues[i]);
	*parhValues = ar;
	*pCount = count;
	return 0;
}

/* Callbacks */

NCORE_API NResult NCallbackCreateCustomRaw(void *proc, void *param, void *freeProc, void *hashProc, void *equalsProc, HNCallback *phCallback)
{
	HNCallback p;
	if (!phCallback) return ncore_error_null("phCallback");
	*phCallback = NULL;
	if (!proc) return 0;
	p = calloc(1, sizeof(*p));
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	p->refCount = 1;
	p->proc = proc;
	p->param = param;
	p->freeProc = freeProc;
	p->hashProc = hashProc;
	p->equalsProc = equalsProc;
	*phCallback = p;
	return 0;
}

NCORE_API NResult NCallbackCreateRaw(void *proc, void *param, HNCallback *phCallback)
{
	return NCallbackCreateCustomRaw(proc, param, NULL, NULL, NULL, phCallback);
}

HNCallback ncb_clone(HNCallback h)
{
	if (h) __atomic_add_fetch(&h->refCount, 1, __ATOMIC_SEQ_CST);
	return h;
}

void ncb_free(HNCallback h)
{
	if (h && __atomic_sub_fetch(&h->refCount, 1, __ATOMIC_SEQ_CST) == 0) {
		if (h->freeProc) h->freeProc(h->param, NULL);
		free(h);
	}
}

NBool ncb_equals(HNCallback a, HNCallback b)
{
	NBool result = 0;
	if (a == b) return 1;
	if (!a || !b || a->proc != b->proc) return 0;
	if (a->param == b->param) return 1;
	if (!a->equalsProc || !a->param || !b->param) return 0;
	if (a->equalsProc(a->param, b->param, &result, NULL) < 0) return 0;
	return result != 0;
}

int32_t ncb_hash(HNCallback h)
{
	int32_t value = 0;
	if (!h) return 0;
	if (h->hashProc && h->param && h->hashProc(h->param, &value, NULL) >= 0) return value ^ (int32_t)(intptr_t)h->proc;
	return (int32_t)((intptr_t)h->proc ^ (intptr_t)h->param);
}

NCORE_API NResult NCallbackFree(HNCallback h)
{
	ncb_free(h);
	return 0;
}

NCORE_API NResult NCallbackClone(HNCallback h, HNCallback *phResult)
{
	if (!phResult) return ncore_error_null("phResult");
	*phResult = ncb_clone(h);
	return 0;
}

NCORE_API void *NCallbackGetProcRaw(HNCallback h)
{
	return h ? h->proc : NULL;
}

NCORE_API void *NTypesGetPointer(void *function)
{
	return function;
}

/* Listener lists */

static pthread_mutex_t listenersLock = PTHREAD_MUTEX_INITIALIZER;

NResult nlisteners_add(NListenerList **ppList, HNCallback h)
{
	NListenerList *p;
	if (!h) return ncore_error_null("hCallback");
	pthread_mutex_lock(&listenersLock);
	p = *ppList;
	if (!p) p = *ppList = calloc(1, sizeof(NListenerList));
	if (p->count == p->capacity) {
		int32_t capacity = p->capacity ? p->capacity * 2 : 4;
		p->items = realloc(p->items, sizeof(HNCallback) * capacity);
		p->capacity = capacity;
	}
	p->items[p->count++] = ncb_clone(h);
	pthread_mutex_unlock(&listenersLock);
	return 0;
}

NResult nlisteners_remove(NListenerList **ppList, HNCallback h)
{
	NListenerList *p;
	HNCallback removed = NULL;
	int32_t i;
	pthread_mutex_lock(&listenersLock);
	p = *ppList;
	for (i = p ? p->count - 1 : -1; i >= 0; i--) {
		if (ncb_equals(p->items[i], h)) {
			removed = p->items[i];
			memmove(p->items + i, p->items + i + 1, sizeof(HNCallback) * (p->count - i - 1));
			p->count--;
			break;
		}
	}
	pthread_mutex_unlock(&listenersLock);
	ncb_free(removed);
	return 0;
}

void nlisteners_free(NListenerList **ppList)
{
	NListenerList *p = *ppList;
	int32_t i;
	if (!p) return;
	*ppList = NULL;
	for (i = 0; i < p->count; i++) ncb_free(p->items[i]);
	free(p->items);
	free(p);
}

HNCallback *nlisteners_copy(NListenerList *p, int32_t *pCount)
{
	HNCallback *ar = NULL;
	int32_t i;
	pthread_mutex_lock(&listenersLock);
	*pCount = p ? p->count : 0;
	if (*pCount) {
		ar = malloc(sizeof(HNCallback) * *pCount);
		for (i = 0; i < *pCount; i++) ar[i] = ncb_clone(p->items[i]);
	}
	pthread_mutex_unlock(&listenersLock);
	return ar;
}

void nlisteners_free_copy(HNCallback *ar, int32_t count)
{
	int32_t i;
	for (i = 0; i < count; i++) ncb_free(ar[i]);
	free(ar);
}

NResult ncore_property_changed(HNObject hObject, const char *name)
{
	int32_t count, i;
	NResult result = 0;
	HNCallback *ar = nlisteners_copy(hObject->propertyChanged, &count);
	HNString hName;
	if (!count) return 0;
	hName = nstr_from_a(name);
	for (i = 0; i < count && result >= 0; i++) {
		result = ((NResult (*)(HNObject, HNString, void *))ar[i]->proc)(hObject, hName, ar[i]->param);
	}
	nstr_free(hName);
	nlisteners_free_copy(ar, count);
	return result;
}

/* NObject */

NCORE_API NResult NObjectRef(HNObject h)
{
	if (!h) return ncore_error_null("hObject");
	ncore_ref(h);
	return 0;
}

NCORE_API NResult NObjectUnref(HNObject h)
{
	ncore_unref(h);
	return 0;
}

NCORE_API NResult NObjectUnrefElements(HNObject *ar, int32_t count)
{
	int32_t i;
	for (i = 0; ar && i < count; i++) {
		ncore_unref(ar[i]);
		ar[i] = NULL;
	}
	return 0;
}

NCORE_API NResult NObjectUnrefArray(HNObject *ar, int32_t count)
{
	NObjectUnrefElements(ar, count);
	ncore_free(ar);
	return 0;
}

NCORE_API NResult NObjectGetType(HNObject h, HNObject *phType)
{
	if (!h) return ncore_error_null("hObject");
	return ncore_type_out(h->type, phType);
}

NCORE_API NResult NObjectGetOwnerEx(HNObject h, HNObject *phOwner)
{
	if (!h) return ncore_error_null("hObject");
	if (!phOwner) return ncore_error_null("phOwner");
	*phOwner = ncore_ref(h->owner);
	return 0;
}

NCORE_API NResult NObjectGetFlags(HNObject h, int32_t *pValue)
{
	if (!h) return ncore_error_null("hObject");
	*pValue = h->flags;
	return 0;
}

NCORE_API NResult NObjectSetFlags(HNObject h, int32_t value)
{
	if (!h) return ncore_error_null("hObject");
	h->flags = value;
	return 0;
}

NCORE_API NResult NObjectEquals(HNObject h, HNObject hOther, NBool *pResult)
{
	NResult (*equals)(HNObject, HNObject, NBool *);
	if (!pResult) return ncore_error_null("pResult");
	if (h == hOther) {
		*pResult = 1;
		return 0;
	}
	if (!h || !hOther) {
		*pResult = 0;
		return 0;
	}
	equals = NCORE_OP(h->type, equals);
	if (!equals || h->type != hOther->type) {
		*pResult = 0;
		return 0;
	}
	return equals(h, hOther, pResult);
}

NCORE_API NResult NObjectCompareTo(HNObject h, HNObject hOther, int32_t *pResult)
{
	NResult (*compare)(HNObject, HNObject, int32_t *);
	if (!pResult) return ncore_error_null("pResult");
	if (h == hOther) {
		*pResult = 0;
		return 0;
	}
	if (!h || !hOther) {
		*pResult = h ? 1 : -1;
		return 0;
	}
	compare = NCORE_OP(h->type, compare);
	if (compare && h->type == hOther->type) return compare(h, hOther, pResult);
	*pResult = h < hOther ? -1 : 1;
	return 0;
}

NCORE_API NResult NObjectGetHashCode(HNObject h, int32_t *pValue)
{
	NResult (*hash)(HNObject, int32_t *);
	if (!h) return ncore_error_null("hObject");
	hash = NCORE_OP(h->type, hash);
	if (hash) return hash(h, pValue);
	*pValue = (int32_t)((uintptr_t)h >> 4);
	return 0;
}

NCORE_API NResult NObjectToStringN(HNObject h, HNString hFormat, HNString *phValue)
{
	NResult (*toString)(HNObject, const NWChar *, size_t, HNString *);
	if (!h) return ncore_error_null("hObject");
	if (!phValue) return ncore_error_null("phValue");
	toString = NCORE_OP(h->type, toString);
	if (toString) return toString(h, nstr_chars(hFormat), nstr_len(hFormat), phValue);
	*phValue = nstr_from_a(h->type->name);
	return 0;
}

NCORE_API NResult NObjectClone(HNObject h, HNObject *phClone)
{
	NResult (*clone)(HNObject, HNObject *);
	if (!h) return ncore_error_null("hObject");
	clone = NCORE_OP(h->type, clone);
	if (!clone) return ncore_error(N_E_INVALID_OPERATION, "Objects of type %s can not be cloned", h->type->name);
	return clone(h, phClone);
}

NCORE_API NResult NObjectReset(HNObject h)
{
	NResult (*reset)(HNObject);
	if (!h) return ncore_error_null("hObject");
	reset = NCORE_OP(h->type, reset);
	if (!reset) return ncore_error(N_E_INVALID_OPERATION, "Objects of type %s can not be reset", h->type->name);
	return reset(h);
}

NCORE_API NResult NObjectAddPropertyChanged(HNObject h, HNCallback hCallback)
{
	if (!h) return ncore_error_null("hObject");
	return nlisteners_add(&h->propertyChanged, hCallback);
}

NCORE_API NResult NObjectRemovePropertyChanged(HNObject h, HNCallback hCallback)
{
	if (!h) return ncore_error_null("hObject");
	return nlisteners_remove(&h->propertyChanged, hCallback);
}

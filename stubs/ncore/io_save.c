/*
 * Stand-in for the native core runtime: saving objects (the NObjectSave* and NObjectGetSize*
 * functions), through the save and getSize operations of each object's type. Saving gives the same
 * bytes to a stream, a new buffer, a given buffer or memory, and the size is the count written.
 * Types without a save operation fail with -5 (unsupported). The flags are not used.
 *
 * The stand-in's byte layout (numbers are 32-bit little endian):
 *   NBuffer     its bytes.
 *   NValue      type code (lang/NTypeCode), content size, content.
 *   NArray      22 (array), element type code, element count, then each element: a plain element
 *               as its bytes; a string or object element as content size, content.
 *   content     a plain value's bytes (host order); a string's UTF-16 code units; an object's
 *               saved bytes; for a null string or object the size is 0xFFFFFFFF and no bytes follow.
 *   many        object count, then each object as size, saved bytes.
 */
#include "io.h"

#include <string.h>

#define NULL_SIZE 0xFFFFFFFFu

NResult nobject_get_size(HNObject h, uint32_t flags, size_t *pSize)
{
	NResult (*getSize)(HNObject, uint32_t, size_t *);
	if (!h) return ncore_error_null("hObject");
	getSize = NCORE_OP(h->type, getSize);
	if (!getSize) return ncore_error(N_E_NOT_IMPLEMENTED, "Objects of type %s can not be saved", h->type->name);
	return getSize(h, flags, pSize);
}

NResult nobject_save(HNObject h, uint32_t flags, HNObject hStream)
{
	NResult (*save)(HNObject, uint32_t, HNObject);
	if (!h) return ncore_error_null("hObject");
	save = NCORE_OP(h->type, save);
	if (!save) return ncore_error(N_E_NOT_IMPLEMENTED, "Objects of type %s can not be saved", h->type->name);
	return save(h, flags, hStream);
}

/* One element of a value or array: its content size (NULL_SIZE for null) and, with a stream, the
 * content itself. */
static NResult element(NTypeObj *type, const void *data, size_t plainSize, uint32_t flags, HNObject hStream, size_t *pSize)
{
	NResult result;
	size_t size;
	switch (nvalue_kind(type)) {
	case NVK_STRING: {
		HNString s = *(HNString *)data;
		size = s ? 2 * nstr_len(s) : NULL_SIZE;
		if (hStream && s) return nstream_write(hStream, nstr_chars(s), size);
		break;
	}
	case NVK_OBJECT: {
		HNObject o = *(HNObject *)data;
		if (!o) size = NULL_SIZE;
		else if ((result = nobject_get_size(o, flags, &size)) < 0) return result;
		if (hStream && o) return nobject_save(o, flags, hStream);
		break;
	}
	case NVK_CALLBACK:
		return ncore_error(N_E_NOT_IMPLEMENTED, "Values of type %s can not be saved", type->name);
	default:
		size = plainSize;
		if (hStream) return nstream_write(hStream, data, size);
	}
	*pSize = size;
	return 0;
}

static size_t content_bytes(size_t size)
{
	return size == NULL_SIZE ? 0 : size;
}

/* Saves (hStream not NULL) or measures a value or an array. */
static NResult value_save_or_size(HNObject h, uint32_t flags, HNObject hStream, size_t *pSize)
{
	NResult result;
	size_t size, total;
	int32_t i;
	if (ncore_is(h, &T_Array)) {
		NArrayObj *a = (NArrayObj *)h;
		NBool plain = nvalue_kind(a->valueType) == NVK_PLAIN;
		if (hStream && ((result = nstream_write_u32(hStream, N_TC_ARRAY)) < 0 || (result = nstream_write_u32(hStream, (uint32_t)a->valueType->typeCode)) < 0
				|| (result = nstream_write_u32(hStream, (uint32_t)a->count)) < 0)) return result;
		total = 12;
		for (i = 0; i < a->count; i++) {
			const void *data = (uint8_t *)a->data + a->elementSize * (size_t)i;
			if ((result = element(a->valueType, data, a->elementSize, flags, NULL, &size)) < 0) return result;
			if (!plain && hStream && (result = nstream_write_u32(hStream, (uint32_t)size)) < 0) return result;
			if (hStream && (result = element(a->valueType, data, a->elementSize, flags, hStream, &size)) < 0) return result;
			total += (plain ? 0 : 4) + content_bytes(size);
		}
	} else {
		NValueObj *v = (NValueObj *)h;
		if (!v->size) size = 0;
		else if ((result = element(v->valueType, v->data, v->size, flags, NULL, &size)) < 0) return result;
		if (hStream && ((result = nstream_write_u32(hStream, v->valueType ? (uint32_t)v->valueType->typeCode : 0)) < 0
				|| (result = nstream_write_u32(hStream, (uint32_t)size)) < 0
				|| (v->size && (result = element(v->valueType, v->data, v->size, flags, hStream, &size)) < 0))) return result;
		total = 8 + content_bytes(size);
	}
	if (pSize) *pSize = total;
	return 0;
}

static NResult value_save(HNObject h, uint32_t flags, HNObject hStream)
{
	return value_save_or_size(h, flags, hStream, NULL);
}

static NResult value_get_size(HNObject h, uint32_t flags, size_t *pSize)
{
	return value_save_or_size(h, flags, NULL, pSize);
}

__attribute__((constructor)) static void save_init(void)
{
	T_Value.ops.save = value_save;
	T_Value.ops.getSize = value_get_size;
	T_Array.ops.save = value_save;
	T_Array.ops.getSize = value_get_size;
}

/* One object, or many (arhObjects with count >= 0). */
typedef struct {
	HNObject hObject;
	HNObject *arhObjects;
	int32_t count;
} Items;

static NResult items_size(const Items *items, uint32_t flags, size_t *pSize)
{
	size_t size, total = 4;
	NResult result;
	int32_t i;
	if (items->count < 0) return nobject_get_size(items->hObject, flags, pSize);
	if (!items->arhObjects && items->count) return ncore_error_null("arhObjects");
	for (i = 0; i < items->count; i++) {
		if ((result = nobject_get_size(items->arhObjects[i], flags, &size)) < 0) return result;
		total += 4 + size;
	}
	*pSize = total;
	return 0;
}

static NResult items_save(const Items *items, uint32_t flags, HNObject hStream)
{
	size_t size;
	NResult result;
	int32_t i;
	if (items->count < 0) return nobject_save(items->hObject, flags, hStream);
	if (!items->arhObjects && items->count) return ncore_error_null("arhObjects");
	if ((result = nstream_write_u32(hStream, (uint32_t)items->count)) < 0) return result;
	for (i = 0; i < items->count; i++) {
		if ((result = nobject_get_size(items->arhObjects[i], flags, &size)) < 0
				|| (result = nstream_write_u32(hStream, (uint32_t)size)) < 0
				|| (result = nobject_save(items->arhObjects[i], flags, hStream)) < 0) return result;
	}
	return 0;
}

/* Saves into hBuffer, which must hold the whole size. */
static NResult items_save_to_buffer(const Items *items, uint32_t flags, HNObject hBuffer, size_t *pSize)
{
	HNObject hStream;
	size_t size;
	int64_t written = 0;
	NResult result;
	if (pSize) *pSize = 0;
	if ((result = ncore_check_type(hBuffer, &T_Buffer, "hBuffer")) < 0 || (result = items_size(items, flags, &size)) < 0) return result;
	if (size > ((NBufferObj *)hBuffer)->size)
		return ncore_error_param(N_E_ARGUMENT, "hBuffer", "The buffer of %zu bytes is smaller than the %zu bytes to save", ((NBufferObj *)hBuffer)->size, size);
	if ((result = NMemoryStreamCreateFromBufferN(hBuffer, 2, 0, &hStream)) < 0) return result;
	result = items_save(items, flags, hStream);
	if (result >= 0 && (result = NStreamGetPosition(hStream, &written)) >= 0 && (size_t)written != size)
		result = ncore_error(N_E_FAILED, "Saved %lld bytes where the size is %zu", (long long)written, size);
	ncore_unref(hStream);
	if (result >= 0 && pSize) *pSize = size;
	return result;
}

static NResult items_save_to_new(const Items *items, uint32_t flags, HNObject *phBuffer)
{
	NBufferObj *b;
	size_t size;
	NResult result;
	if (!phBuffer) return ncore_error_null("phBuffer");
	*phBuffer = NULL;
	if ((result = items_size(items, flags, &size)) < 0) return result;
	if (!(b = nbuffer_new(size))) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	if ((result = items_save_to_buffer(items, flags, &b->hdr, NULL)) < 0) ncore_unref(&b->hdr);
	else *phBuffer = &b->hdr;
	return result;
}

static NResult items_save_to_memory(const Items *items, void *ptr, size_t bufferSize, uint32_t flags, size_t *pSize)
{
	NBufferObj *b;
	NResult result;
	if (!ptr && bufferSize) return ncore_error_null("pBuffer");
	if (!(b = nbuffer_wrap(ptr, bufferSize, NBK_WRAP))) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	result = items_save_to_buffer(items, flags, &b->hdr, pSize);
	ncore_unref(&b->hdr);
	return result;
}

static NResult items_save_to_stream(const Items *items, HNObject hStream, uint32_t flags)
{
	NResult result = ncore_check_type(hStream, &T_Stream, "hStream");
	return result < 0 ? result : items_save(items, flags, hStream);
}

#define ONE(h) Items items = { h, NULL, -1 }
#define MANY(ar, n) Items items = { NULL, ar, n }; if (n < 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "objectCount", "The count is negative")

NCORE_API NResult NObjectGetSize(HNObject h, uint32_t flags, size_t *pSize)
{
	ONE(h);
	if (!pSize) return ncore_error_null("pSize");
	return items_size(&items, flags, pSize);
}

NCORE_API NResult NObjectSaveToStream(HNObject h, HNObject hStream, uint32_t flags)
{
	ONE(h);
	return items_save_to_stream(&items, hStream, flags);
}

NCORE_API NResult NObjectSaveToMemoryN(HNObject h, uint32_t flags, HNObject *phBuffer)
{
	ONE(h);
	return items_save_to_new(&items, flags, phBuffer);
}

NCORE_API NResult NObjectSaveToMemoryDstN(HNObject h, HNObject hBuffer, uint32_t flags, size_t *pSize)
{
	ONE(h);
	return items_save_to_buffer(&items, flags, hBuffer, pSize);
}

NCORE_API NResult NObjectSaveToMemoryDst(HNObject h, void *pBuffer, size_t bufferSize, uint32_t flags, size_t *pSize)
{
	ONE(h);
	return items_save_to_memory(&items, pBuffer, bufferSize, flags, pSize);
}

NCORE_API NResult NObjectGetSizeMany(HNObject *arhObjects, int32_t count, uint32_t flags, size_t *pSize)
{
	MANY(arhObjects, count);
	if (!pSize) return ncore_error_null("pSize");
	return items_size(&items, flags, pSize);
}

NCORE_API NResult NObjectSaveManyToStream(HNObject *arhObjects, int32_t count, HNObject hStream, uint32_t flags)
{
	MANY(arhObjects, count);
	return items_save_to_stream(&items, hStream, flags);
}

NCORE_API NResult NObjectSaveManyToMemoryN(HNObject *arhObjects, int32_t count, uint32_t flags, HNObject *phBuffer)
{
	MANY(arhObjects, count);
	return items_save_to_new(&items, flags, phBuffer);
}

NCORE_API NResult NObjectSaveManyToMemoryDstN(HNObject *arhObjects, int32_t count, HNObject hBuffer, uint32_t flags, size_t *pSize)
{
	MANY(arhObjects, count);
	return items_save_to_buffer(&items, flags, hBuffer, pSize);
}

NCORE_API NResult NObjectSaveManyToMemoryDst(HNObject *arhObjects, int32_t count, void *pBuffer, size_t bufferSize, uint32_t flags, size_t *pSize)
{
	MANY(arhObjects, count);
	return items_save_to_memory(&items, pBuffer, bufferSize, flags, pSize);
}

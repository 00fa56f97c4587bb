/*
 * Stand-in for the native core runtime: NBuffer, a block of bytes. A buffer owns its memory
 * (NBufferCreate, or wrapped memory the core frees), wraps memory it does not free, wraps memory
 * released by a free callback (called as proc(ptr, param) when the buffer goes, then the callback
 * is freed), or is a slice of another buffer that it keeps alive. A clone owns a copy of the
 * bytes.
 */
#include "io.h"

#include <stdlib.h>
#include <string.h>
#include <pthread.h>

static void buffer_dispose(HNObject h)
{
	NBufferObj *p = (NBufferObj *)h;
	switch (p->kind) {
	case NBK_OWN: ncore_free(p->ptr); break;
	case NBK_CALLBACK:
		if (p->freeCallback) ((NResult (*)(void *, void *))p->freeCallback->proc)(p->ptr, p->freeCallback->param);
		ncb_free(p->freeCallback);
		break;
	case NBK_SLICE: ncore_unref(p->parent); break;
	}
}

static NResult buffer_save(HNObject h, uint32_t flags, HNObject hStream)
{
	NBufferObj *p = (NBufferObj *)h;
	(void)flags;
	return nstream_write(hStream, p->ptr, p->size);
}

static NResult buffer_get_size(HNObject h, uint32_t flags, size_t *pSize)
{
	(void)flags;
	*pSize = ((NBufferObj *)h)->size;
	return 0;
}

static NResult buffer_clone(HNObject h, HNObject *phClone)
{
	NBufferObj *p = (NBufferObj *)h, *clone = nbuffer_new(p->size);
	if (!clone) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	if (p->size) memcpy(clone->ptr, p->ptr, p->size);
	*phClone = &clone->hdr;
	return 0;
}

__attribute__((constructor)) static void buffer_init(void)
{
	T_Buffer.ops.dispose = buffer_dispose;
	T_Buffer.ops.clone = buffer_clone;
	T_Buffer.ops.save = buffer_save;
	T_Buffer.ops.getSize = buffer_get_size;
}

NBufferObj *nbuffer_wrap(void *ptr, size_t size, int32_t kind)
{
	NBufferObj *p = ncore_obj_new(&T_Buffer, sizeof(NBufferObj));
	if (!p) return NULL;
	p->ptr = ptr;
	p->size = size;
	p->kind = kind;
	return p;
}

NBufferObj *nbuffer_new(size_t size)
{
	NBufferObj *p;
	void *ptr = ncore_calloc(size);
	if (!ptr) return NULL;
	p = nbuffer_wrap(ptr, size, NBK_OWN);
	if (!p) ncore_free(ptr);
	return p;
}

static NResult out_buffer(NBufferObj *p, HNObject *phBuffer)
{
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	*phBuffer = &p->hdr;
	return 0;
}

static NResult get_buffer(HNObject h, const char *name, NBufferObj **pp)
{
	*pp = (NBufferObj *)h;
	return ncore_check_type(h, &T_Buffer, name);
}

/* offset + size must lie within total. */
static NResult check_range(size_t total, size_t offset, size_t size, const char *name)
{
	if (offset > total || size > total - offset)
		return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, name, "Offset %zu and size %zu are outside the buffer of %zu bytes", offset, size, total);
	return 0;
}

#define OUT_CHECK(ph) if (!(ph)) return ncore_error_null(#ph); *(ph) = NULL;
#define PTR_CHECK(ptr, size) if (!(ptr) && (size)) return ncore_error_null(#ptr);

NCORE_API NResult NBufferCreate(size_t size, HNObject *phBuffer)
{
	OUT_CHECK(phBuffer);
	return out_buffer(nbuffer_new(size), phBuffer);
}

NCORE_API NResult NBufferCreateFromPtrEx(void *ptr, size_t size, int32_t memType, HNObject *phBuffer)
{
	OUT_CHECK(phBuffer);
	PTR_CHECK(ptr, size);
	if (memType != NMT_NONE && memType != NMT_CORE && memType != NMT_C)
		return ncore_error_param(N_E_ARGUMENT, "memType", "Unknown memory type %d", memType);
	/* the core allocator is the C runtime's */
	return out_buffer(nbuffer_wrap(ptr, size, memType == NMT_NONE ? NBK_WRAP : NBK_OWN), phBuffer);
}

NCORE_API NResult NBufferCreateFromPtr(void *ptr, size_t size, NBool ownsPtr, HNObject *phBuffer)
{
	return NBufferCreateFromPtrEx(ptr, size, ownsPtr ? NMT_CORE : NMT_NONE, phBuffer);
}

NCORE_API NResult NBufferCreateFromPtrWithFree(void *ptr, size_t size, HNCallback hCallback, HNObject *phBuffer)
{
	NBufferObj *p;
	OUT_CHECK(phBuffer);
	PTR_CHECK(ptr, size);
	p = nbuffer_wrap(ptr, size, NBK_CALLBACK);
	if (p) p->freeCallback = ncb_clone(hCallback);
	return out_buffer(p, phBuffer);
}

NCORE_API NResult NBufferCreateFromBuffer(HNObject hSource, size_t offset, size_t size, HNObject *phBuffer)
{
	NBufferObj *src, *p;
	NResult result;
	OUT_CHECK(phBuffer);
	if ((result = get_buffer(hSource, "hSource", &src)) < 0) return result;
	if ((result = check_range(src->size, offset, size, "offset")) < 0) return result;
	p = nbuffer_wrap(src->ptr ? src->ptr + offset : NULL, size, NBK_SLICE);
	if (p) p->parent = ncore_ref(hSource);
	return out_buffer(p, phBuffer);
}

static HNObject emptyBuffer;

static void empty_init(void)
{
	emptyBuffer = (HNObject)nbuffer_wrap(NULL, 0, NBK_WRAP); /* kept for the life of the library */
}

NCORE_API NResult NBufferGetEmpty(HNObject *phBuffer)
{
	static pthread_once_t once = PTHREAD_ONCE_INIT;
	OUT_CHECK(phBuffer);
	pthread_once(&once, empty_init);
	*phBuffer = ncore_ref(emptyBuffer);
	return emptyBuffer ? 0 : ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
}

NCORE_API NResult NBufferGetPtr(HNObject h, void **pValue)
{
	NBufferObj *p;
	NResult result = get_buffer(h, "hBuffer", &p);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->ptr;
	return 0;
}

NCORE_API NResult NBufferGetSize(HNObject h, size_t *pValue)
{
	NBufferObj *p;
	NResult result = get_buffer(h, "hBuffer", &p);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->size;
	return 0;
}

NCORE_API NResult NBufferCopy(HNObject hSource, size_t srcOffset, HNObject hDestination, size_t dstOffset, size_t size)
{
	NBufferObj *src, *dst;
	NResult result;
	if ((result = get_buffer(hSource, "hSource", &src)) < 0) return result;
	if ((result = get_buffer(hDestination, "hDestination", &dst)) < 0) return result;
	if ((result = check_range(src->size, srcOffset, size, "srcOffset")) < 0) return result;
	if ((result = check_range(dst->size, dstOffset, size, "dstOffset")) < 0) return result;
	if (size) memmove(dst->ptr + dstOffset, src->ptr + srcOffset, size);
	return 0;
}

NCORE_API NResult NBufferCopyTo(HNObject hSource, HNObject hDestination, size_t dstOffset)
{
	NBufferObj *src;
	NResult result = get_buffer(hSource, "hSource", &src);
	if (result < 0) return result;
	return NBufferCopy(hSource, 0, hDestination, dstOffset, src->size);
}

NCORE_API NResult NBufferCopyToPtrRange(HNObject h, size_t offset, void *dst, size_t dstSize, size_t size)
{
	NBufferObj *p;
	NResult result = get_buffer(h, "hBuffer", &p);
	if (result < 0) return result;
	PTR_CHECK(dst, size);
	if ((result = check_range(p->size, offset, size, "offset")) < 0) return result;
	if (size > dstSize) return ncore_error_param(N_E_ARGUMENT, "dstSize", "The destination of %zu bytes is smaller than %zu bytes", dstSize, size);
	if (size) memmove(dst, p->ptr + offset, size);
	return 0;
}

NCORE_API NResult NBufferCopyToPtr(HNObject h, void *dst, size_t dstSize)
{
	NBufferObj *p;
	NResult result = get_buffer(h, "hBuffer", &p);
	if (result < 0) return result;
	return NBufferCopyToPtrRange(h, 0, dst, dstSize, p->size);
}

NCORE_API NResult NBufferCopyFromPtr(HNObject h, const void *src, size_t srcSize, size_t offset)
{
	NBufferObj *p;
	NResult result = get_buffer(h, "hBuffer", &p);
	if (result < 0) return result;
	PTR_CHECK(src, srcSize);
	if ((result = check_range(p->size, offset, srcSize, "offset")) < 0) return result;
	if (srcSize) memmove(p->ptr + offset, src, srcSize);
	return 0;
}

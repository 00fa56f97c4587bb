/*
 * Stand-in for the native core runtime: NStream, one interface (NStreamOps in io.h) over every
 * stream kind, and the memory, null, synchronized, buffered and custom (Java-backed) streams.
 *
 * Rules every stream keeps: a read gives up to the asked count and 0 bytes at the end of the
 * stream; a write takes all bytes or fails; reading, writing and the length and position calls
 * fail with -6 (not supported) when the stream can not read, write or seek; Seek takes the origin
 * 0 = begin, 1 = current, 2 = end (length + offset), and a target before the beginning fails with
 * -14 (I/O). A memory stream over a buffer is fixed: writing or growing past its end fails with -14.
 * A custom stream calls the Java callback of each operation as proc(args..., param) and passes a
 * negative result on unchanged (the last error is the one Java set).
 */
#include "io.h"

#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define COPY_BUFFER_SIZE 81920
#define BUFFERED_DEFAULT_SIZE 4096

static NResult get_stream(HNObject h, NStreamObj **pp)
{
	*pp = (NStreamObj *)h;
	return ncore_check_type(h, &T_Stream, "hStream");
}

#define STREAM(h, p) \
	NStreamObj *p; \
	NResult result = get_stream(h, &p); \
	if (result < 0) return result;

static NResult not_supported(const char *what)
{
	return ncore_error(N_E_NOT_SUPPORTED, "The stream does not support %s", what);
}

#define NEED(cond, op, what) if (!(cond) || !(op)) return not_supported(what);

NResult nstream_read(HNObject h, void *buffer, size_t count, size_t *pRead)
{
	STREAM(h, p);
	if (!pRead) return ncore_error_null("pRead");
	*pRead = 0;
	NEED(p->canRead, p->ops->read, "reading");
	if (!count) return 0;
	if (!buffer) return ncore_error_null("buffer");
	return p->ops->read(h, buffer, count, pRead);
}

NResult nstream_read_exact(HNObject h, void *buffer, size_t count)
{
	size_t n;
	NResult result;
	while (count) {
		if ((result = nstream_read(h, buffer, count, &n)) < 0) return result;
		if (!n) return ncore_error(N_E_END_OF_STREAM, "Unexpected end of stream");
		buffer = (uint8_t *)buffer + n;
		count -= n;
	}
	return 0;
}

NResult nstream_write(HNObject h, const void *buffer, size_t count)
{
	STREAM(h, p);
	NEED(p->canWrite, p->ops->write, "writing");
	if (!count) return 0;
	if (!buffer) return ncore_error_null("buffer");
	return p->ops->write(h, buffer, count);
}

NResult nstream_write_u32(HNObject h, uint32_t value)
{
	uint8_t bytes[4] = { (uint8_t)value, (uint8_t)(value >> 8), (uint8_t)(value >> 16), (uint8_t)(value >> 24) };
	return nstream_write(h, bytes, 4);
}

NCORE_API NResult NStreamRead(HNObject h, void *buffer, size_t count, size_t *pRead)
{
	return nstream_read(h, buffer, count, pRead);
}

NCORE_API NResult NStreamWrite(HNObject h, const void *buffer, size_t count)
{
	return nstream_write(h, buffer, count);
}

NCORE_API NResult NStreamReadN(HNObject h, HNObject hBuffer, size_t *pRead)
{
	NBufferObj *b = (NBufferObj *)hBuffer;
	NResult result = ncore_check_type(hBuffer, &T_Buffer, "hBuffer");
	if (result < 0) return result;
	return nstream_read(h, b->ptr, b->size, pRead);
}

NCORE_API NResult NStreamWriteN(HNObject h, HNObject hBuffer)
{
	NBufferObj *b = (NBufferObj *)hBuffer;
	NResult result = ncore_check_type(hBuffer, &T_Buffer, "hBuffer");
	if (result < 0) return result;
	return nstream_write(h, b->ptr, b->size);
}

NCORE_API NResult NStreamReadByte(HNObject h, int32_t *pValue)
{
	uint8_t value;
	size_t n;
	STREAM(h, p);
	if (!pValue) return ncore_error_null("pValue");
	NEED(p->canRead, p->ops->read, "reading");
	if (p->ops->readByte) return p->ops->readByte(h, pValue);
	if ((result = p->ops->read(h, &value, 1, &n)) < 0) return result;
	*pValue = n ? value : -1;
	return 0;
}

NCORE_API NResult NStreamWriteByte(HNObject h, uint8_t value)
{
	STREAM(h, p);
	NEED(p->canWrite, p->ops->write, "writing");
	if (p->ops->writeByte) return p->ops->writeByte(h, value);
	return p->ops->write(h, &value, 1);
}

NCORE_API NResult NStreamFlush(HNObject h)
{
	STREAM(h, p);
	return p->ops->flush ? p->ops->flush(h) : 0;
}

NCORE_API NResult NStreamCanRead(HNObject h, NBool *pValue)
{
	STREAM(h, p);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->canRead;
	return 0;
}

NCORE_API NResult NStreamCanWrite(HNObject h, NBool *pValue)
{
	STREAM(h, p);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->canWrite;
	return 0;
}

NCORE_API NResult NStreamCanSeek(HNObject h, NBool *pValue)
{
	STREAM(h, p);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->canSeek;
	return 0;
}

NCORE_API NResult NStreamGetLength(HNObject h, int64_t *pValue)
{
	STREAM(h, p);
	if (!pValue) return ncore_error_null("pValue");
	NEED(p->canSeek, p->ops->getLength, "seeking");
	return p->ops->getLength(h, pValue);
}

NCORE_API NResult NStreamSetLength(HNObject h, int64_t value)
{
	STREAM(h, p);
	NEED(p->canSeek && p->canWrite, p->ops->setLength, "setting the length");
	if (value < 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "value", "The length is negative");
	return p->ops->setLength(h, value);
}

NCORE_API NResult NStreamGetPosition(HNObject h, int64_t *pValue)
{
	STREAM(h, p);
	if (!pValue) return ncore_error_null("pValue");
	NEED(p->canSeek, p->ops->getPosition, "seeking");
	return p->ops->getPosition(h, pValue);
}

NCORE_API NResult NStreamSetPosition(HNObject h, int64_t value)
{
	STREAM(h, p);
	NEED(p->canSeek, p->ops->setPosition, "seeking");
	if (value < 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "value", "The position is negative");
	return p->ops->setPosition(h, value);
}

NCORE_API NResult NStreamSeek(HNObject h, int64_t offset, int32_t origin)
{
	int64_t base = 0;
	STREAM(h, p);
	if (origin < NSO_BEGIN || origin > NSO_END) return ncore_error_param(N_E_ARGUMENT, "origin", "Unknown seek origin %d", origin);
	NEED(p->canSeek, p->ops->setPosition || p->ops->seek, "seeking");
	if (p->ops->seek) return p->ops->seek(h, offset, origin);
	if (origin == NSO_CURRENT) result = NStreamGetPosition(h, &base);
	else if (origin == NSO_END) result = NStreamGetLength(h, &base);
	if (result < 0) return result;
	if ((offset > 0 && base > INT64_MAX - offset) || base + offset < 0)
		return ncore_error(N_E_IO, "An attempt was made to move the position before the beginning of the stream");
	return p->ops->setPosition(h, base + offset);
}

NCORE_API NResult NStreamCopyToWithBufferSize(HNObject hSource, HNObject hDestination, size_t bufferSize)
{
	NStreamObj *dst;
	uint8_t *buffer;
	size_t n;
	STREAM(hSource, src);
	if ((result = get_stream(hDestination, &dst)) < 0) return result;
	NEED(src->canRead, src->ops->read, "reading");
	NEED(dst->canWrite, dst->ops->write, "writing");
	if (!bufferSize) bufferSize = COPY_BUFFER_SIZE;
	if (!(buffer = malloc(bufferSize))) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	while ((result = nstream_read(hSource, buffer, bufferSize, &n)) >= 0 && n) {
		if ((result = nstream_write(hDestination, buffer, n)) < 0) break;
	}
	free(buffer);
	return result < 0 ? result : 0;
}

NCORE_API NResult NStreamCopyTo(HNObject hSource, HNObject hDestination)
{
	return NStreamCopyToWithBufferSize(hSource, hDestination, 0);
}

static NStreamObj *stream_new(NTypeObj *type, size_t size, const NStreamOps *ops, NBool canRead, NBool canWrite, NBool canSeek)
{
	NStreamObj *p = ncore_obj_new(type, size);
	if (!p) return NULL;
	p->ops = ops;
	p->canRead = canRead != 0;
	p->canWrite = canWrite != 0;
	p->canSeek = canSeek != 0;
	return p;
}

static NResult out_stream(NStreamObj *p, HNObject *phStream)
{
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	*phStream = &p->hdr;
	return 0;
}

#define OUT_CHECK(ph) if (!(ph)) return ncore_error_null(#ph); *(ph) = NULL;

/* Null stream: reads nothing, takes every write, length and position stay 0. */

static NResult null_read(HNObject h, void *buffer, size_t count, size_t *pRead) { (void)h; (void)buffer; (void)count; *pRead = 0; return 0; }
static NResult null_write(HNObject h, const void *buffer, size_t count) { (void)h; (void)buffer; (void)count; return 0; }
static NResult null_get(HNObject h, int64_t *pValue) { (void)h; *pValue = 0; return 0; }
static NResult null_set(HNObject h, int64_t value) { (void)h; (void)value; return 0; }
static const NStreamOps nullOps = { null_read, null_write, NULL, null_get, null_set, null_get, null_set, NULL, NULL, NULL };
static HNObject nullStream;

static void null_init(void)
{
	nullStream = (HNObject)stream_new(&T_Stream, sizeof(NStreamObj), &nullOps, 1, 1, 1); /* kept for the life of the library */
}

NCORE_API NResult NStreamGetNull(HNObject *phStream)
{
	static pthread_once_t once = PTHREAD_ONCE_INIT;
	OUT_CHECK(phStream);
	pthread_once(&once, null_init);
	*phStream = ncore_ref(nullStream);
	return nullStream ? 0 : ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
}

/* Synchronized stream: every operation of the inner stream under one lock. */

typedef struct {
	NStreamObj base;
	HNObject inner;
	pthread_mutex_t lock;
} NSyncStreamObj;

#define SYNC(h, call) \
	NSyncStreamObj *s = (NSyncStreamObj *)(h); \
	NResult result; \
	pthread_mutex_lock(&s->lock); \
	result = call; \
	pthread_mutex_unlock(&s->lock); \
	return result;

static NResult sync_read(HNObject h, void *buffer, size_t count, size_t *pRead) { SYNC(h, nstream_read(s->inner, buffer, count, pRead)); }
static NResult sync_write(HNObject h, const void *buffer, size_t count) { SYNC(h, nstream_write(s->inner, buffer, count)); }
static NResult sync_flush(HNObject h) { SYNC(h, NStreamFlush(s->inner)); }
static NResult sync_get_length(HNObject h, int64_t *pValue) { SYNC(h, NStreamGetLength(s->inner, pValue)); }
static NResult sync_set_length(HNObject h, int64_t value) { SYNC(h, NStreamSetLength(s->inner, value)); }
static NResult sync_get_position(HNObject h, int64_t *pValue) { SYNC(h, NStreamGetPosition(s->inner, pValue)); }
static NResult sync_set_position(HNObject h, int64_t value) { SYNC(h, NStreamSetPosition(s->inner, value)); }
static NResult sync_seek(HNObject h, int64_t offset, int32_t origin) { SYNC(h, NStreamSeek(s->inner, offset, origin)); }
static NResult sync_read_byte(HNObject h, int32_t *pValue) { SYNC(h, NStreamReadByte(s->inner, pValue)); }
static NResult sync_write_byte(HNObject h, uint8_t value) { SYNC(h, NStreamWriteByte(s->inner, value)); }
static const NStreamOps syncOps = { sync_read, sync_write, sync_flush, sync_get_length, sync_set_length, sync_get_position,
	sync_set_position, sync_seek, sync_read_byte, sync_write_byte };

static void stream_dispose(HNObject h)
{
	NSyncStreamObj *s = (NSyncStreamObj *)h;
	if (s->base.ops != &syncOps) return;
	ncore_unref(s->inner);
	pthread_mutex_destroy(&s->lock);
}

NCORE_API NResult NStreamSynchronized(HNObject h, HNObject *phStream)
{
	NSyncStreamObj *s;
	STREAM(h, p);
	OUT_CHECK(phStream);
	if (p->ops == &syncOps) {
		*phStream = ncore_ref(h);
		return 0;
	}
	s = (NSyncStreamObj *)stream_new(&T_Stream, sizeof(NSyncStreamObj), &syncOps, p->canRead, p->canWrite, p->canSeek);
	if (s) {
		s->inner = ncore_ref(h);
		pthread_mutex_init(&s->lock, NULL);
	}
	return out_stream((NStreamObj *)s, phStream);
}

/* Memory stream: bytes in a storage buffer. A growable stream replaces its storage when it grows;
 * a stream over a buffer keeps that buffer as its fixed storage. */

typedef struct {
	NStreamObj base;
	NBufferObj *storage;       /* +1; its size is the capacity */
	size_t length, position;
	NBool fixed, exposable;
} NMemoryStreamObj;

static NResult mem_check(HNObject h, NMemoryStreamObj **pp)
{
	*pp = (NMemoryStreamObj *)h;
	return ncore_check_type(h, &T_MemoryStream, "hStream");
}

#define MEM(h, p) \
	NMemoryStreamObj *p; \
	NResult result = mem_check(h, &p); \
	if (result < 0) return result;

static NResult mem_set_capacity(NMemoryStreamObj *p, size_t capacity)
{
	NBufferObj *storage;
	if (capacity == p->storage->size) return 0;
	if (p->fixed) return ncore_error(N_E_IO, "The memory stream is not expandable");
	if (!(storage = nbuffer_new(capacity))) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	if (p->length) memcpy(storage->ptr, p->storage->ptr, p->length);
	ncore_unref(&p->storage->hdr);
	p->storage = storage;
	return 0;
}

/* Makes room for length bytes, zero-filling from the old length. */
static NResult mem_extend(NMemoryStreamObj *p, size_t length)
{
	NResult result;
	size_t capacity = p->storage->size;
	if (length > capacity) {
		if (p->fixed) return ncore_error(N_E_IO, "The memory stream is not expandable");
		capacity = capacity < 128 ? 256 : capacity * 2;
		if ((result = mem_set_capacity(p, capacity > length ? capacity : length)) < 0) return result;
	}
	if (length > p->length) memset(p->storage->ptr + p->length, 0, length - p->length);
	return 0;
}

static NResult mem_read(HNObject h, void *buffer, size_t count, size_t *pRead)
{
	NMemoryStreamObj *p = (NMemoryStreamObj *)h;
	size_t n = p->position < p->length ? p->length - p->position : 0;
	if (n > count) n = count;
	if (n) memcpy(buffer, p->storage->ptr + p->position, n);
	p->position += n;
	*pRead = n;
	return 0;
}

static NResult mem_write(HNObject h, const void *buffer, size_t count)
{
	NMemoryStreamObj *p = (NMemoryStreamObj *)h;
	NResult result;
	size_t end = p->position + count;
	if (end < count) return ncore_error(N_E_OVERFLOW, "The stream is too long");
	if (end > p->length && (result = mem_extend(p, end)) < 0) return result;
	memcpy(p->storage->ptr + p->position, buffer, count);
	p->position = end;
	if (end > p->length) p->length = end;
	return 0;
}

static NResult mem_get_length(HNObject h, int64_t *pValue)
{
	*pValue = (int64_t)((NMemoryStreamObj *)h)->length;
	return 0;
}

static NResult mem_set_length(HNObject h, int64_t value)
{
	NMemoryStreamObj *p = (NMemoryStreamObj *)h;
	NResult result;
	if ((uint64_t)value > p->length && (result = mem_extend(p, (size_t)value)) < 0) return result;
	p->length = (size_t)value;
	if (p->position > p->length) p->position = p->length;
	return 0;
}

static NResult mem_get_position(HNObject h, int64_t *pValue)
{
	*pValue = (int64_t)((NMemoryStreamObj *)h)->position;
	return 0;
}

static NResult mem_set_position(HNObject h, int64_t value)
{
	((NMemoryStreamObj *)h)->position = (size_t)value;
	return 0;
}

static const NStreamOps memOps = { mem_read, mem_write, NULL, mem_get_length, mem_set_length, mem_get_position, mem_set_position, NULL, NULL, NULL };

static void mem_dispose(HNObject h)
{
	ncore_unref((HNObject)((NMemoryStreamObj *)h)->storage);
}

static NMemoryStreamObj *mem_new(NBufferObj *storage, NBool canRead, NBool canWrite)
{
	NMemoryStreamObj *p;
	if (!storage) return NULL;
	p = (NMemoryStreamObj *)stream_new(&T_MemoryStream, sizeof(NMemoryStreamObj), &memOps, canRead, canWrite, 1);
	if (!p) {
		ncore_unref(&storage->hdr);
		return NULL;
	}
	p->storage = storage;
	return p;
}

HNObject nmemstream_new(void)
{
	NMemoryStreamObj *p = mem_new(nbuffer_new(0), 1, 1);
	if (p) p->exposable = 1;
	return (HNObject)p;
}

NCORE_API NResult NMemoryStreamCreateWithCapacity(size_t capacity, HNObject *phStream)
{
	NMemoryStreamObj *p;
	OUT_CHECK(phStream);
	p = mem_new(nbuffer_new(capacity), 1, 1);
	if (p) p->exposable = 1;
	return out_stream((NStreamObj *)p, phStream);
}

NCORE_API NResult NMemoryStreamCreate(HNObject *phStream)
{
	return NMemoryStreamCreateWithCapacity(0, phStream);
}

NCORE_API NResult NMemoryStreamCreateFromBufferN(HNObject hBuffer, int32_t access, NBool exposable, HNObject *phStream)
{
	NMemoryStreamObj *p;
	NResult result;
	OUT_CHECK(phStream);
	if ((result = ncore_check_type(hBuffer, &T_Buffer, "hBuffer")) < 0) return result;
	if (access < 1 || access > 3) return ncore_error_param(N_E_ARGUMENT, "access", "Unknown file access %d", access);
	p = mem_new((NBufferObj *)ncore_ref(hBuffer), access & 1, access & 2);
	if (p) {
		p->fixed = 1;
		p->exposable = exposable != 0;
		p->length = p->storage->size;
	}
	return out_stream((NStreamObj *)p, phStream);
}

NCORE_API NResult NMemoryStreamGetBuffer(HNObject h, HNObject *phBuffer)
{
	NBufferObj *slice;
	MEM(h, p);
	OUT_CHECK(phBuffer);
	if (!p->exposable) return ncore_error(N_E_INVALID_OPERATION, "The memory stream's buffer is not exposable");
	if (p->length == p->storage->size) {
		*phBuffer = ncore_ref(&p->storage->hdr);
		return 0;
	}
	if (!(slice = nbuffer_wrap(p->storage->ptr, p->length, NBK_SLICE))) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	slice->parent = ncore_ref(&p->storage->hdr);
	*phBuffer = &slice->hdr;
	return 0;
}

NResult nmemstream_to_buffer(HNObject h, HNObject *phBuffer)
{
	return NMemoryStreamGetBuffer(h, phBuffer);
}

NCORE_API NResult NMemoryStreamWriteTo(HNObject h, HNObject hStream)
{
	MEM(h, p);
	return nstream_write(hStream, p->storage->ptr, p->length);
}

NCORE_API NResult NMemoryStreamGetCapacity(HNObject h, size_t *pValue)
{
	MEM(h, p);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->storage->size;
	return 0;
}

NCORE_API NResult NMemoryStreamSetCapacity(HNObject h, size_t value)
{
	MEM(h, p);
	if (value < p->length) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "value", "The capacity is less than the length %zu", p->length);
	return mem_set_capacity(p, value);
}

NCORE_API NResult NMemoryStreamGetPositionPtr(HNObject h, void **pValue)
{
	MEM(h, p);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = p->storage->ptr ? p->storage->ptr + p->position : NULL;
	return 0;
}

NCORE_API NResult NMemoryStreamSetPositionPtr(HNObject h, void *value)
{
	uint8_t *ptr = value;
	MEM(h, p);
	if (ptr < p->storage->ptr || ptr > p->storage->ptr + p->storage->size)
		return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "value", "The pointer is outside the stream's memory");
	p->position = (size_t)(ptr - p->storage->ptr);
	return 0;
}

/* Buffered stream: one buffer that holds either bytes read ahead from the inner stream or bytes
 * not yet written to it; flush, seeking, setting the length and dispose write them through. */

typedef struct {
	NStreamObj base;
	HNObject inner;
	uint8_t *buffer;
	size_t size, readPos, readLen, writePos;
} NBufferedStreamObj;

static NResult buf_flush_write(NBufferedStreamObj *p)
{
	NResult result;
	if (!p->writePos) return 0;
	if ((result = nstream_write(p->inner, p->buffer, p->writePos)) < 0) return result;
	p->writePos = 0;
	return 0;
}

/* Drops bytes read ahead, moving the inner stream back to the buffered stream's position. */
static NResult buf_drop_read(NBufferedStreamObj *p)
{
	NResult result = 0;
	if (p->readPos < p->readLen && p->base.canSeek) result = NStreamSeek(p->inner, -(int64_t)(p->readLen - p->readPos), NSO_CURRENT);
	p->readPos = p->readLen = 0;
	return result;
}

static NResult buf_read(HNObject h, void *buffer, size_t count, size_t *pRead)
{
	NBufferedStreamObj *p = (NBufferedStreamObj *)h;
	NResult result;
	size_t n;
	if ((result = buf_flush_write(p)) < 0) return result;
	if (p->readPos == p->readLen) {
		p->readPos = p->readLen = 0;
		if (count >= p->size) return nstream_read(p->inner, buffer, count, pRead);
		if ((result = nstream_read(p->inner, p->buffer, p->size, &p->readLen)) < 0) return result;
	}
	n = p->readLen - p->readPos;
	if (n > count) n = count;
	memcpy(buffer, p->buffer + p->readPos, n);
	p->readPos += n;
	*pRead = n;
	return 0;
}

static NResult buf_write(HNObject h, const void *buffer, size_t count)
{
	NBufferedStreamObj *p = (NBufferedStreamObj *)h;
	NResult result;
	if ((result = buf_drop_read(p)) < 0) return result;
	if (p->writePos + count > p->size && (result = buf_flush_write(p)) < 0) return result;
	if (count >= p->size) return nstream_write(p->inner, buffer, count);
	memcpy(p->buffer + p->writePos, buffer, count);
	p->writePos += count;
	return 0;
}

static NResult buf_flush(HNObject h)
{
	NBufferedStreamObj *p = (NBufferedStreamObj *)h;
	NResult result;
	if ((result = buf_flush_write(p)) < 0 || (result = buf_drop_read(p)) < 0) return result;
	return NStreamFlush(p->inner);
}

static NResult buf_get_length(HNObject h, int64_t *pValue)
{
	NBufferedStreamObj *p = (NBufferedStreamObj *)h;
	NResult result = buf_flush_write(p);
	return result < 0 ? result : NStreamGetLength(p->inner, pValue);
}

static NResult buf_set_length(HNObject h, int64_t value)
{
	NBufferedStreamObj *p = (NBufferedStreamObj *)h;
	NResult result;
	if ((result = buf_flush_write(p)) < 0 || (result = buf_drop_read(p)) < 0) return result;
	return NStreamSetLength(p->inner, value);
}

static NResult buf_get_position(HNObject h, int64_t *pValue)
{
	NBufferedStreamObj *p = (NBufferedStreamObj *)h;
	NResult result = NStreamGetPosition(p->inner, pValue);
	if (result >= 0) *pValue += (int64_t)p->writePos - (int64_t)(p->readLen - p->readPos);
	return result;
}

static NResult buf_set_position(HNObject h, int64_t value)
{
	NBufferedStreamObj *p = (NBufferedStreamObj *)h;
	NResult result = buf_flush_write(p);
	if (result < 0) return result;
	p->readPos = p->readLen = 0;
	return NStreamSetPosition(p->inner, value);
}

static const NStreamOps bufOps = { buf_read, buf_write, buf_flush, buf_get_length, buf_set_length, buf_get_position, buf_set_position, NULL, NULL, NULL };

static void buf_dispose(HNObject h)
{
	NBufferedStreamObj *p = (NBufferedStreamObj *)h;
	if (buf_flush_write(p) >= 0) NStreamFlush(p->inner);
	ncore_unref(p->inner);
	free(p->buffer);
}

NCORE_API NResult NBufferedStreamCreateWithBufferSize(HNObject hStream, size_t bufferSize, HNObject *phStream)
{
	NBufferedStreamObj *p;
	STREAM(hStream, inner);
	OUT_CHECK(phStream);
	if (!bufferSize) bufferSize = BUFFERED_DEFAULT_SIZE;
	p = (NBufferedStreamObj *)stream_new(&T_BufferedStream, sizeof(NBufferedStreamObj), &bufOps, inner->canRead, inner->canWrite, inner->canSeek);
	if (p && !(p->buffer = malloc(bufferSize))) {
		free(p);
		p = NULL;
	}
	if (p) {
		p->inner = ncore_ref(hStream);
		p->size = bufferSize;
	}
	return out_stream((NStreamObj *)p, phStream);
}

NCORE_API NResult NBufferedStreamCreate(HNObject hStream, HNObject *phStream)
{
	return NBufferedStreamCreateWithBufferSize(hStream, 0, phStream);
}

/* Custom stream: each operation is one call of its callback. */

enum { CS_FLUSH, CS_GET_LENGTH, CS_SET_LENGTH, CS_GET_POSITION, CS_SET_POSITION, CS_SEEK, CS_READ_BYTE, CS_READ, CS_WRITE_BYTE, CS_WRITE, CS_COUNT };

typedef struct {
	NStreamObj base;
	HNCallback callbacks[CS_COUNT];
} NCustomStreamObj;

static NResult cs_result(NResult result)
{
	return result < 0 ? result : 0;
}

#define CS_CALL(h, index, type, ...) \
	HNCallback cb = ((NCustomStreamObj *)(h))->callbacks[index]; \
	if (!cb) return not_supported(#index); \
	return cs_result(((type)cb->proc)(__VA_ARGS__, cb->param));

static NResult cs_read(HNObject h, void *buffer, size_t count, size_t *pRead)
{
	CS_CALL(h, CS_READ, NResult (*)(void *, size_t, size_t *, void *), buffer, count, pRead);
}

static NResult cs_write(HNObject h, const void *buffer, size_t count)
{
	CS_CALL(h, CS_WRITE, NResult (*)(const void *, size_t, void *), buffer, count);
}

static NResult cs_flush(HNObject h)
{
	HNCallback cb = ((NCustomStreamObj *)h)->callbacks[CS_FLUSH];
	return cb ? cs_result(((NResult (*)(void *))cb->proc)(cb->param)) : 0;
}

static NResult cs_get_length(HNObject h, int64_t *pValue)
{
	CS_CALL(h, CS_GET_LENGTH, NResult (*)(int64_t *, void *), pValue);
}

static NResult cs_set_length(HNObject h, int64_t value)
{
	CS_CALL(h, CS_SET_LENGTH, NResult (*)(int64_t, void *), value);
}

static NResult cs_get_position(HNObject h, int64_t *pValue)
{
	CS_CALL(h, CS_GET_POSITION, NResult (*)(int64_t *, void *), pValue);
}

static NResult cs_set_position(HNObject h, int64_t value)
{
	CS_CALL(h, CS_SET_POSITION, NResult (*)(int64_t, void *), value);
}

static NResult cs_seek(HNObject h, int64_t offset, int32_t origin)
{
	CS_CALL(h, CS_SEEK, NResult (*)(int64_t, int32_t, void *), offset, origin);
}

static NResult cs_read_byte(HNObject h, int32_t *pValue)
{
	CS_CALL(h, CS_READ_BYTE, NResult (*)(int32_t *, void *), pValue);
}

static NResult cs_write_byte(HNObject h, uint8_t value)
{
	CS_CALL(h, CS_WRITE_BYTE, NResult (*)(uint8_t, void *), value);
}

static const NStreamOps customOps = { cs_read, cs_write, cs_flush, cs_get_length, cs_set_length, cs_get_position, cs_set_position,
	cs_seek, cs_read_byte, cs_write_byte };

static void cs_dispose(HNObject h)
{
	int i;
	for (i = 0; i < CS_COUNT; i++) ncb_free(((NCustomStreamObj *)h)->callbacks[i]);
}

NCORE_API NResult NCustomStreamCreateN(NBool canRead, NBool canWrite, NBool canSeek, HNCallback hFlush, HNCallback hGetLength,
		HNCallback hSetLength, HNCallback hGetPosition, HNCallback hSetPosition, HNCallback hSeek, HNCallback hReadByte, HNCallback hRead,
		HNCallback hWriteByte, HNCallback hWrite, HNObject *phStream)
{
	HNCallback callbacks[CS_COUNT] = { hFlush, hGetLength, hSetLength, hGetPosition, hSetPosition, hSeek, hReadByte, hRead, hWriteByte, hWrite };
	NCustomStreamObj *p;
	int i;
	OUT_CHECK(phStream);
	p = (NCustomStreamObj *)stream_new(&T_CustomStream, sizeof(NCustomStreamObj), &customOps, canRead, canWrite, canSeek);
	for (i = 0; p && i < CS_COUNT; i++) p->callbacks[i] = ncb_clone(callbacks[i]);
	return out_stream((NStreamObj *)p, phStream);
}

__attribute__((constructor)) static void stream_init(void)
{
	T_MemoryStream.ops.dispose = mem_dispose;
	T_BufferedStream.ops.dispose = buf_dispose;
	T_CustomStream.ops.dispose = cs_dispose;
	T_Stream.ops.dispose = stream_dispose;
}

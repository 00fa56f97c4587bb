/*
 * Stand-in for the native core runtime: the io area's shared interface (buffers, the one stream
 * interface every stream kind implements, and object saving), for other area files that write
 * objects to streams or hand out buffers.
 */
#ifndef NCORE_IO_H
#define NCORE_IO_H

#include "ncore.h"

/* NBuffer: own memory, wrapped memory (optionally freed by the core allocator or a free callback)
 * or a slice that holds its parent. */
typedef struct NBufferObj_ {
	NObjectHdr hdr;
	uint8_t *ptr;
	size_t size;
	int32_t kind;              /* NBK_* */
	HNCallback freeCallback;   /* NBK_CALLBACK: proc(ptr, param) runs when the buffer goes */
	HNObject parent;           /* NBK_SLICE: +1 */
} NBufferObj;
#define NBK_OWN 0                  /* allocated by the core allocator, freed with it */
#define NBK_WRAP 1                 /* not freed */
#define NBK_CALLBACK 2
#define NBK_SLICE 3

/* NMemoryType values (lang/NMemoryType.java): who frees wrapped memory. */
#define NMT_NONE 0                 /* not freed by the buffer */
#define NMT_CORE 1                 /* freed with the core allocator (NCore.free) */
#define NMT_C 2                    /* freed with the C runtime's free */

NBufferObj *nbuffer_new(size_t size);                        /* zero-filled, +1, NULL when out of memory */
NBufferObj *nbuffer_wrap(void *ptr, size_t size, int32_t kind); /* NBK_OWN or NBK_WRAP */

/* Streams: every stream kind fills one table; NULL entries are unsupported. Reads return 0 bytes
 * at the end of the stream. */
typedef struct NStreamOps_ {
	NResult (*read)(HNObject hStream, void *buffer, size_t count, size_t *pRead);
	NResult (*write)(HNObject hStream, const void *buffer, size_t count); /* all bytes or an error */
	NResult (*flush)(HNObject hStream);
	NResult (*getLength)(HNObject hStream, int64_t *pValue);
	NResult (*setLength)(HNObject hStream, int64_t value);
	NResult (*getPosition)(HNObject hStream, int64_t *pValue);
	NResult (*setPosition)(HNObject hStream, int64_t value);
	NResult (*seek)(HNObject hStream, int64_t offset, int32_t origin); /* NULL: from position/length */
	NResult (*readByte)(HNObject hStream, int32_t *pValue);            /* NULL: through read */
	NResult (*writeByte)(HNObject hStream, uint8_t value);             /* NULL: through write */
} NStreamOps;

typedef struct NStreamObj_ {
	NObjectHdr hdr;
	const NStreamOps *ops;
	NBool canRead, canWrite, canSeek;
} NStreamObj;

#define NSO_BEGIN 0
#define NSO_CURRENT 1
#define NSO_END 2

/* The NStream functions for area files: the same checks and results as the exported ones. */
NResult nstream_read(HNObject hStream, void *buffer, size_t count, size_t *pRead);
NResult nstream_read_exact(HNObject hStream, void *buffer, size_t count); /* -15 when the stream ends first */
NResult nstream_write(HNObject hStream, const void *buffer, size_t count);
NResult nstream_write_u32(HNObject hStream, uint32_t value);             /* little endian */
HNObject nmemstream_new(void);                                          /* growable, +1 */
NResult nmemstream_to_buffer(HNObject hStream, HNObject *phBuffer);     /* +1 buffer of the bytes [0, length) */
NResult NMemoryStreamCreateFromBufferN(HNObject hBuffer, int32_t access, NBool exposable, HNObject *phStream); /* fixed, over the buffer */
NResult NStreamGetPosition(HNObject hStream, int64_t *pValue);

/* Saving (io_save.c): the object's type's save/getSize operations. */
NResult nobject_save(HNObject hObject, uint32_t flags, HNObject hStream);
NResult nobject_get_size(HNObject hObject, uint32_t flags, size_t *pSize);

#endif

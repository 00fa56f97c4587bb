/*
 * Stand-in for the native core runtime: data files (NDataFileManager, NDataFile, NDataRecord,
 * NDataFileBuilder). A data file holds records, each with an id, a version and its data bytes;
 * the process keeps one registry of loaded files (the manager).
 *
 * The stand-in's data file layout (all numbers little-endian, no padding):
 *     magic        8 bytes   "NDATAF01"
 *     recordCount  uint32
 *     then recordCount records, each:
 *         idLength uint16    bytes of the id
 *         id       idLength bytes of UTF-8 (not terminated, not empty)
 *         version  uint16    major << 8 | minor
 *         dataSize uint32
 *         data     dataSize bytes
 * and nothing after the last record. A file that does not follow it is not a data file (-13).
 *
 * Rules: record ids are unique within a file (the builder refuses a second record with an id it
 * holds, -10). addFile loads a whole file and replaces a file of the same path that the manager
 * holds already; addFromDirectory loads the files named *.ndf in a directory (and with
 * sub-directories, in those too), in name order. removeFile takes a file by the path it was
 * added with (or one naming the same file); a path that was never added is an argument error
 * (-10). getLoadTime is how long loading the record took (reading and checking it), in 100 ns
 * ticks. A missing file is -19, a missing directory -20, other I/O failures -14.
 */
#define _GNU_SOURCE
#include "ncore.h"

#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

#define DATA_MAGIC "NDATAF01"
#define DATA_EXTENSION ".ndf"

typedef struct {
	NObjectHdr hdr;
	HNString id;
	uint16_t version;
	uint32_t dataSize;
	uint8_t *data;
	int64_t loadTime;
} NDataRecordObj;

typedef struct {
	NObjectHdr hdr;
	HNString fileName;
	int32_t recordCount;
	HNObject *records;
} NDataFileObj;

typedef struct {
	NObjectHdr hdr;
	int32_t recordCount;
	HNObject *records;
} NDataFileBuilderObj;

typedef struct {
	NObjectHdr hdr;
	pthread_mutex_t lock;
	int32_t fileCount;
	HNObject *files;
} NDataFileManagerObj;

static NDataFileManagerObj *manager;

static void record_dispose(HNObject h)
{
	NDataRecordObj *p = (NDataRecordObj *)h;
	nstr_free(p->id);
	free(p->data);
}

static void unref_all(HNObject *arh, int32_t count)
{
	int32_t i;
	for (i = 0; i < count; i++) ncore_unref(arh[i]);
	free(arh);
}

static void file_dispose(HNObject h)
{
	NDataFileObj *p = (NDataFileObj *)h;
	nstr_free(p->fileName);
	unref_all(p->records, p->recordCount);
}

static void builder_dispose(HNObject h)
{
	NDataFileBuilderObj *p = (NDataFileBuilderObj *)h;
	unref_all(p->records, p->recordCount);
}

__attribute__((constructor)) static void plugins_data_init(void)
{
	T_DataRecord.ops.dispose = record_dispose;
	T_DataFile.ops.dispose = file_dispose;
	T_DataFileBuilder.ops.dispose = builder_dispose;
	manager = ncore_obj_new(&T_DataFileManager, sizeof(NDataFileManagerObj));
	pthread_mutex_init(&manager->lock, NULL);
}

static NResult append(HNObject **parh, int32_t *pCount, HNObject h)
{
	HNObject *ar = realloc(*parh, sizeof(HNObject) * (*pCount + 1));
	if (!ar) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	ar[(*pCount)++] = ncore_ref(h);
	*parh = ar;
	return 0;
}

static int64_t ticks_now(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (int64_t)ts.tv_sec * 10000000 + ts.tv_nsec / 100;
}

static NResult io_error(int error, const char *path, const char *what)
{
	if (error == ENOENT || error == ENOTDIR) {
		return ncore_error_param(N_E_FILE_NOT_FOUND, path, "Could not find %s '%s'", what, path);
	}
	return ncore_error_param(N_E_IO, path, "Could not read %s '%s': %s", what, path, strerror(error));
}

/* ---- loading ---- */

typedef struct {
	const uint8_t *p, *end;
} Reader;

static NBool read_bytes(Reader *r, void *dst, size_t n)
{
	if ((size_t)(r->end - r->p) < n) return 0;
	memcpy(dst, r->p, n);
	r->p += n;
	return 1;
}

static NBool read_u16(Reader *r, uint16_t *v)
{
	uint8_t b[2];
	if (!read_bytes(r, b, 2)) return 0;
	*v = (uint16_t)(b[0] | b[1] << 8);
	return 1;
}

static NBool read_u32(Reader *r, uint32_t *v)
{
	uint8_t b[4];
	if (!read_bytes(r, b, 4)) return 0;
	*v = (uint32_t)b[0] | (uint32_t)b[1] << 8 | (uint32_t)b[2] << 16 | (uint32_t)b[3] << 24;
	return 1;
}

static NResult not_data_file(const char *path, const char *why)
{
	return ncore_error_param(N_E_FORMAT, path, "'%s' is not a data file: %s", path, why);
}

static NBool has_id(HNObject *records, int32_t count, HNString id)
{
	int32_t i;
	for (i = 0; i < count; i++) {
		if (!nstr_cmp(((NDataRecordObj *)records[i])->id, id)) return 1;
	}
	return 0;
}

/* Parses the records of a whole file's bytes into p. */
static NResult parse_records(NDataFileObj *p, const char *path, const uint8_t *bytes, size_t size)
{
	Reader r = { bytes, bytes + size };
	char magic[8];
	uint32_t count, i;
	if (!read_bytes(&r, magic, 8) || memcmp(magic, DATA_MAGIC, 8)) return not_data_file(path, "no data file header");
	if (!read_u32(&r, &count)) return not_data_file(path, "no record count");
	for (i = 0; i < count; i++) {
		int64_t start = ticks_now();
		uint16_t idLength;
		char *id;
		NDataRecordObj *rec;
		NResult result;
		if (!read_u16(&r, &idLength) || idLength == 0 || (size_t)(r.end - r.p) < idLength) return not_data_file(path, "a record id is cut short");
		rec = ncore_obj_new(&T_DataRecord, sizeof(NDataRecordObj));
		if (!rec) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
		id = strndup((const char *)r.p, idLength);
		rec->id = nstr_from_a(id);
		free(id);
		r.p += idLength;
		if (!read_u16(&r, &rec->version) || !read_u32(&r, &rec->dataSize) || (size_t)(r.end - r.p) < rec->dataSize) {
			ncore_unref(&rec->hdr);
			return not_data_file(path, "a record is cut short");
		}
		if (has_id(p->records, p->recordCount, rec->id)) {
			ncore_unref(&rec->hdr);
			return not_data_file(path, "a record id is repeated");
		}
		rec->data = malloc(rec->dataSize ? rec->dataSize : 1);
		read_bytes(&r, rec->data, rec->dataSize);
		rec->loadTime = ticks_now() - start;
		result = append(&p->records, &p->recordCount, &rec->hdr);
		ncore_unref(&rec->hdr);
		if (result < 0) return result;
	}
	if (r.p != r.end) return not_data_file(path, "bytes follow the last record");
	return 0;
}

static NResult load_file(const char *path, NDataFileObj **pp)
{
	FILE *f;
	struct stat st;
	uint8_t *bytes;
	NDataFileObj *p;
	NResult result;
	*pp = NULL;
	if (stat(path, &st) < 0) return io_error(errno, path, "file");
	if (S_ISDIR(st.st_mode)) return not_data_file(path, "it is a directory");
	if (!(f = fopen(path, "rb"))) return io_error(errno, path, "file");
	bytes = malloc(st.st_size ? st.st_size : 1);
	if (!bytes || fread(bytes, 1, st.st_size, f) != (size_t)st.st_size) {
		fclose(f);
		free(bytes);
		return ncore_error_param(N_E_IO, path, "Could not read file '%s'", path);
	}
	fclose(f);
	if (!(p = ncore_obj_new(&T_DataFile, sizeof(NDataFileObj)))) {
		free(bytes);
		return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	}
	p->fileName = nstr_from_a(path);
	result = parse_records(p, path, bytes, st.st_size);
	free(bytes);
	if (result < 0) {
		ncore_unref(&p->hdr);
		return result;
	}
	*pp = p;
	return 0;
}

/* Whether two paths name the same file: the same text, or the same resolved path. */
static NBool same_file(const char *a, const char *b)
{
	char *ra, *rb;
	NBool same;
	if (!strcmp(a, b)) return 1;
	ra = realpath(a, NULL);
	rb = realpath(b, NULL);
	same = ra && rb && !strcmp(ra, rb);
	free(ra);
	free(rb);
	return same;
}

static int32_t find_file(const char *path)
{
	int32_t i;
	for (i = 0; i < manager->fileCount; i++) {
		char *name = nstr_to_a(((NDataFileObj *)manager->files[i])->fileName);
		NBool same = same_file(name, path);
		free(name);
		if (same) return i;
	}
	return -1;
}

/* Registers a loaded file, replacing one of the same path. */
static NResult register_file(NDataFileObj *p)
{
	char *path = nstr_to_a(p->fileName);
	NResult result = 0;
	int32_t i;
	pthread_mutex_lock(&manager->lock);
	i = find_file(path);
	if (i >= 0) {
		ncore_set(&manager->files[i], &p->hdr);
	} else {
		result = append(&manager->files, &manager->fileCount, &p->hdr);
	}
	pthread_mutex_unlock(&manager->lock);
	free(path);
	return result;
}

static NResult add_file(const char *path)
{
	NDataFileObj *p;
	NResult result = load_file(path, &p);
	if (result < 0) return result;
	result = register_file(p);
	ncore_unref(&p->hdr);
	return result;
}

static int compare_names(const void *a, const void *b)
{
	return strcmp(*(char *const *)a, *(char *const *)b);
}

static NBool is_data_file_name(const char *name)
{
	size_t n = strlen(name), e = strlen(DATA_EXTENSION);
	return n > e && !strcasecmp(name + n - e, DATA_EXTENSION);
}

static NResult add_directory(const char *dir, NBool recursive)
{
	DIR *d = opendir(dir);
	struct dirent *e;
	char **names = NULL;
	size_t count = 0, i;
	NResult result = 0;
	if (!d) {
		if (errno == ENOENT || errno == ENOTDIR) return ncore_error_param(N_E_DIRECTORY_NOT_FOUND, dir, "Could not find directory '%s'", dir);
		return ncore_error_param(N_E_IO, dir, "Could not read directory '%s': %s", dir, strerror(errno));
	}
	while ((e = readdir(d))) {
		if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
		names = realloc(names, sizeof(char *) * (count + 1));
		names[count++] = strdup(e->d_name);
	}
	closedir(d);
	qsort(names, count, sizeof(char *), compare_names);
	for (i = 0; i < count; i++) {
		char *path;
		struct stat st;
		if (result >= 0 && asprintf(&path, "%s/%s", dir, names[i]) >= 0) {
			if (stat(path, &st) == 0) {
				if (S_ISDIR(st.st_mode)) {
					if (recursive) result = add_directory(path, recursive);
				} else if (is_data_file_name(names[i])) {
					result = add_file(path);
				}
			}
			free(path);
		}
		free(names[i]);
	}
	free(names);
	return result;
}

/* ---- NDataRecord ---- */

static NResult get_record(HNObject h, NDataRecordObj **pp, void *pValue)
{
	NResult result = ncore_check_type(h, &T_DataRecord, "hRecord");
	*pp = (NDataRecordObj *)h;
	if (result < 0) return result;
	return pValue ? 0 : ncore_error_null("pValue");
}

NCORE_API NResult NDataRecordGetId(HNObject h, HNString *phValue)
{
	NDataRecordObj *p;
	NResult result = get_record(h, &p, phValue);
	if (result < 0) return result;
	return nstr_out(p->id, phValue);
}

NCORE_API NResult NDataRecordGetDataSize(HNObject h, size_t *pValue)
{
	NDataRecordObj *p;
	NResult result = get_record(h, &p, pValue);
	if (result < 0) return result;
	*pValue = p->dataSize;
	return 0;
}

NCORE_API NResult NDataRecordGetVersion(HNObject h, uint16_t *pValue)
{
	NDataRecordObj *p;
	NResult result = get_record(h, &p, pValue);
	if (result < 0) return result;
	*pValue = p->version;
	return 0;
}

NCORE_API NResult NDataRecordGetLoadTime(HNObject h, int64_t *pValue)
{
	NDataRecordObj *p;
	NResult result = get_record(h, &p, pValue);
	if (result < 0) return result;
	*pValue = p->loadTime;
	return 0;
}

/* ---- NDataFile ---- */

static NResult get_file(HNObject h, NDataFileObj **pp, void *pValue)
{
	NResult result = ncore_check_type(h, &T_DataFile, "hDataFile");
	*pp = (NDataFileObj *)h;
	if (result < 0) return result;
	return pValue ? 0 : ncore_error_null("pValue");
}

NCORE_API NResult NDataFileGetFileName(HNObject h, HNString *phValue)
{
	NDataFileObj *p;
	NResult result = get_file(h, &p, phValue);
	if (result < 0) return result;
	return nstr_out(p->fileName, phValue);
}

NCORE_API NResult NDataFileGetRecordCount(HNObject h, int32_t *pValue)
{
	NDataFileObj *p;
	NResult result = get_file(h, &p, pValue);
	if (result < 0) return result;
	*pValue = p->recordCount;
	return 0;
}

NCORE_API NResult NDataFileGetRecord(HNObject h, int32_t index, HNObject *phValue)
{
	NDataFileObj *p;
	NResult result = get_file(h, &p, phValue);
	if (result < 0) return result;
	if (index < 0 || index >= p->recordCount) return ncore_error_param(N_E_INDEX_OUT_OF_RANGE, "index", "Index %d is out of range", index);
	*phValue = ncore_ref(p->records[index]);
	return 0;
}

NCORE_API NResult NDataFileGetRecords(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	NDataFileObj *p;
	NResult result = get_file(h, &p, parhValues);
	if (result < 0) return result;
	return ncore_out_array(p->records, p->recordCount, parhValues, pCount);
}

/* ---- NDataFileBuilder ---- */

NCORE_API NResult NDataFileBuilderCreate(HNObject *phValue)
{
	if (!phValue) return ncore_error_null("phValue");
	*phValue = ncore_obj_new(&T_DataFileBuilder, sizeof(NDataFileBuilderObj));
	return *phValue ? 0 : ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
}

NCORE_API NResult NDataFileBuilderAppendRecord(HNObject h, HNObject hRecord)
{
	NDataFileBuilderObj *p = (NDataFileBuilderObj *)h;
	NResult result = ncore_check_type(h, &T_DataFileBuilder, "hDataFileBuilder");
	if (result < 0) return result;
	if ((result = ncore_check_type(hRecord, &T_DataRecord, "hRecord")) < 0) return result;
	if (has_id(p->records, p->recordCount, ((NDataRecordObj *)hRecord)->id)) {
		char *id = nstr_to_a(((NDataRecordObj *)hRecord)->id);
		result = ncore_error_param(N_E_ARGUMENT, "hRecord", "The builder holds a record with id '%s' already", id);
		free(id);
		return result;
	}
	return append(&p->records, &p->recordCount, hRecord);
}

static void put_u16(uint8_t *b, uint16_t v)
{
	b[0] = (uint8_t)v;
	b[1] = (uint8_t)(v >> 8);
}

static void put_u32(uint8_t *b, uint32_t v)
{
	put_u16(b, (uint16_t)v);
	put_u16(b + 2, (uint16_t)(v >> 16));
}

NCORE_API NResult NDataFileBuilderWriteToFileN(HNObject h, HNString hFileName)
{
	NDataFileBuilderObj *p = (NDataFileBuilderObj *)h;
	NResult result = ncore_check_type(h, &T_DataFileBuilder, "hDataFileBuilder");
	char *path;
	FILE *f;
	uint8_t b[8];
	NBool ok;
	int32_t i;
	if (result < 0) return result;
	if (!hFileName) return ncore_error_null("hFileName");
	path = nstr_to_a(hFileName);
	if (!(f = fopen(path, "wb"))) {
		if (errno == ENOENT || errno == ENOTDIR) {
			result = ncore_error_param(N_E_DIRECTORY_NOT_FOUND, path, "Could not find the directory of '%s'", path);
		} else {
			result = ncore_error_param(N_E_IO, path, "Could not write file '%s': %s", path, strerror(errno));
		}
		free(path);
		return result;
	}
	put_u32(b, (uint32_t)p->recordCount);
	ok = fwrite(DATA_MAGIC, 1, 8, f) == 8 && fwrite(b, 1, 4, f) == 4;
	for (i = 0; ok && i < p->recordCount; i++) {
		NDataRecordObj *rec = (NDataRecordObj *)p->records[i];
		char *id = nstr_to_a(rec->id);
		size_t idLength = strlen(id);
		put_u16(b, (uint16_t)idLength);
		ok = fwrite(b, 1, 2, f) == 2 && fwrite(id, 1, idLength, f) == idLength;
		free(id);
		put_u16(b, rec->version);
		put_u32(b + 2, rec->dataSize);
		ok = ok && fwrite(b, 1, 6, f) == 6 && fwrite(rec->data, 1, rec->dataSize, f) == rec->dataSize;
	}
	if (fclose(f) != 0) ok = 0;
	if (!ok) result = ncore_error_param(N_E_IO, path, "Could not write file '%s'", path);
	free(path);
	return result;
}

/* ---- NDataFileManager ---- */

static NResult check_manager(HNObject h)
{
	return ncore_check_type(h, &T_DataFileManager, "hDataFileManager");
}

NCORE_API NResult NDataFileManagerGetInstance(HNObject *phValue)
{
	if (!phValue) return ncore_error_null("phValue");
	*phValue = ncore_ref(&manager->hdr);
	return 0;
}

NCORE_API NResult NDataFileManagerAddFileN(HNObject h, HNString hFileName)
{
	NResult result = check_manager(h);
	char *path;
	if (result < 0) return result;
	if (!hFileName) return ncore_error_null("hFileName");
	path = nstr_to_a(hFileName);
	result = add_file(path);
	free(path);
	return result;
}

NCORE_API NResult NDataFileManagerAddFromDirectoryN(HNObject h, HNString hDirectory, NBool searchSubDirectories)
{
	NResult result = check_manager(h);
	char *dir;
	if (result < 0) return result;
	if (!hDirectory) return ncore_error_null("hDirectory");
	dir = nstr_to_a(hDirectory);
	result = add_directory(dir, searchSubDirectories);
	free(dir);
	return result;
}

NCORE_API NResult NDataFileManagerRemoveFileN(HNObject h, HNString hFileName)
{
	NResult result = check_manager(h);
	HNObject hFile = NULL;
	char *path;
	int32_t i;
	if (result < 0) return result;
	if (!hFileName) return ncore_error_null("hFileName");
	path = nstr_to_a(hFileName);
	pthread_mutex_lock(&manager->lock);
	i = find_file(path);
	if (i >= 0) {
		hFile = manager->files[i];
		memmove(&manager->files[i], &manager->files[i + 1], sizeof(HNObject) * (manager->fileCount - i - 1));
		manager->fileCount--;
	}
	pthread_mutex_unlock(&manager->lock);
	if (!hFile) result = ncore_error_param(N_E_ARGUMENT, "fileName", "The data file '%s' was never added", path);
	ncore_unref(hFile);
	free(path);
	return result;
}

NCORE_API NResult NDataFileManagerClear(HNObject h)
{
	NResult result = check_manager(h);
	HNObject *files;
	int32_t count;
	if (result < 0) return result;
	pthread_mutex_lock(&manager->lock);
	files = manager->files;
	count = manager->fileCount;
	manager->files = NULL;
	manager->fileCount = 0;
	pthread_mutex_unlock(&manager->lock);
	unref_all(files, count);
	return 0;
}

NCORE_API NResult NDataFileManagerGetAllFiles(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	NResult result = check_manager(h);
	if (result < 0) return result;
	pthread_mutex_lock(&manager->lock);
	result = ncore_out_array(manager->files, manager->fileCount, parhValues, pCount);
	pthread_mutex_unlock(&manager->lock);
	return result;
}

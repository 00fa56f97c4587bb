/*
 * Stand-in for the native core runtime: NFileStream (a POSIX file descriptor behind the NStream
 * interface), NFile (whole-file reads and writes) and NFileEnumerator (the entries of a folder).
 *
 * File modes: CREATE_NEW 1 (fails with -14 when the file exists), CREATE 2 (create or truncate),
 * OPEN 3, OPEN_OR_CREATE 4, TRUNCATE 5, APPEND 6 (open or create at the end; seeking before the
 * old end fails with -14). CREATE_NEW, CREATE, TRUNCATE and APPEND need write access and APPEND
 * allows no read access (-10 otherwise). Access: READ 1, WRITE 2, READ_WRITE 3; the constructors
 * without access use READ_WRITE (WRITE for APPEND). Share and buffer size are taken and not used.
 * A missing file fails with -21 (its name as the parameter), a missing folder on its path with -20;
 * other system errors with -14. The OS handle is the file descriptor. The enumerator lists the bare
 * names of a folder's entries without "." and "..", each with the attributes 1 (a directory) or 0.
 */
#include "io.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <fcntl.h>
#include <unistd.h>
#include <dirent.h>
#include <sys/stat.h>

enum { FM_CREATE_NEW = 1, FM_CREATE, FM_OPEN, FM_OPEN_OR_CREATE, FM_TRUNCATE, FM_APPEND };
enum { FA_READ = 1, FA_WRITE = 2, FA_READ_WRITE = 3 };

/* Maps errno after a failed open of path. */
static NResult path_error(const char *path, int error)
{
	char *dir, *slash;
	struct stat st;
	NBool dirExists;
	if (error != ENOENT && error != ENOTDIR) return ncore_error_param(N_E_IO, path, "%s: %s", path, strerror(error));
	dir = strdup(path);
	slash = strrchr(dir, '/');
	if (slash) *(slash == dir ? slash + 1 : slash) = 0;
	dirExists = !slash || (stat(dir, &st) == 0 && S_ISDIR(st.st_mode));
	free(dir);
	if (!dirExists || error == ENOTDIR) return ncore_error_param(N_E_DIRECTORY_NOT_FOUND, path, "Could not find a part of the path '%s'", path);
	return ncore_error_param(N_E_FILE_NOT_FOUND_NAME, path, "Could not find file '%s'", path);
}

static NResult io_error(const char *what)
{
	return ncore_error(N_E_IO, "%s: %s", what, strerror(errno));
}

static NResult get_path(HNString hPath, char **pPath)
{
	if (!hPath) return ncore_error_null("hPath");
	*pPath = nstr_to_a(hPath);
	return *pPath ? 0 : ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
}

static NResult write_all(int fd, const void *buffer, size_t count)
{
	const uint8_t *p = buffer;
	while (count) {
		ssize_t n = write(fd, p, count);
		if (n < 0) {
			if (errno == EINTR) continue;
			return io_error("Write failed");
		}
		p += n;
		count -= (size_t)n;
	}
	return 0;
}

/* File stream */

typedef struct {
	NStreamObj base;
	int fd;
	NBool owns;
	int64_t appendStart;       /* APPEND: the old end; -1 otherwise */
} NFileStreamObj;

#define FD(h) (((NFileStreamObj *)(h))->fd)

static NResult fs_read(HNObject h, void *buffer, size_t count, size_t *pRead)
{
	ssize_t n;
	while ((n = read(FD(h), buffer, count)) < 0) {
		if (errno != EINTR) return io_error("Read failed");
	}
	*pRead = (size_t)n;
	return 0;
}

static NResult fs_write(HNObject h, const void *buffer, size_t count)
{
	return write_all(FD(h), buffer, count);
}

static NResult fs_flush(HNObject h)
{
	if (fsync(FD(h)) < 0 && errno != EINVAL && errno != EROFS) return io_error("Flush failed");
	return 0;
}

static NResult fs_get_length(HNObject h, int64_t *pValue)
{
	struct stat st;
	if (fstat(FD(h), &st) < 0) return io_error("Getting the length failed");
	*pValue = st.st_size;
	return 0;
}

static NResult fs_get_position(HNObject h, int64_t *pValue)
{
	off_t position = lseek(FD(h), 0, SEEK_CUR);
	if (position < 0) return io_error("Getting the position failed");
	*pValue = position;
	return 0;
}

static NResult fs_set_position(HNObject h, int64_t value)
{
	NFileStreamObj *p = (NFileStreamObj *)h;
	if (value < p->appendStart) return ncore_error(N_E_IO, "Unable to seek back to overwrite data that previously existed in a file opened in append mode");
	if (lseek(p->fd, value, SEEK_SET) < 0) return io_error("Seek failed");
	return 0;
}

static NResult fs_set_length(HNObject h, int64_t value)
{
	int64_t position;
	NResult result;
	NFileStreamObj *p = (NFileStreamObj *)h;
	if (value < p->appendStart) return ncore_error(N_E_IO, "Unable to truncate data that previously existed in a file opened in append mode");
	if (ftruncate(FD(h), value) < 0) return io_error("Setting the length failed");
	if ((result = fs_get_position(h, &position)) < 0) return result;
	return position > value && lseek(FD(h), value, SEEK_SET) < 0 ? io_error("Seek failed") : 0;
}

static const NStreamOps fileOps = { fs_read, fs_write, fs_flush, fs_get_length, fs_set_length, fs_get_position, fs_set_position, NULL, NULL, NULL };

static void fs_dispose(HNObject h)
{
	NFileStreamObj *p = (NFileStreamObj *)h;
	if (p->owns) close(p->fd);
}

static NResult fs_new(int fd, NBool owns, int32_t access, int64_t appendStart, HNObject *phStream)
{
	NFileStreamObj *p = ncore_obj_new(&T_FileStream, sizeof(NFileStreamObj));
	if (!p) {
		if (owns) close(fd);
		return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	}
	p->base.ops = &fileOps;
	p->base.canRead = (access & FA_READ) != 0;
	p->base.canWrite = (access & FA_WRITE) != 0;
	p->base.canSeek = lseek(fd, 0, SEEK_CUR) >= 0;
	p->fd = fd;
	p->owns = owns != 0;
	p->appendStart = appendStart;
	*phStream = &p->base.hdr;
	return 0;
}

static NResult fs_create(HNString hPath, int32_t mode, int32_t access, HNObject *phStream)
{
	static const int modeFlags[] = { 0, O_CREAT | O_EXCL, O_CREAT | O_TRUNC, 0, O_CREAT, O_TRUNC, O_CREAT };
	int fd, flags;
	int64_t appendStart = -1;
	struct stat st;
	char *path;
	NResult result;
	if (!phStream) return ncore_error_null("phStream");
	*phStream = NULL;
	if (mode < FM_CREATE_NEW || mode > FM_APPEND) return ncore_error_param(N_E_ARGUMENT, "mode", "Unknown file mode %d", mode);
	if (access < FA_READ || access > FA_READ_WRITE) return ncore_error_param(N_E_ARGUMENT, "access", "Unknown file access %d", access);
	if (!(access & FA_WRITE) && mode != FM_OPEN && mode != FM_OPEN_OR_CREATE)
		return ncore_error_param(N_E_ARGUMENT, "access", "File mode %d needs write access", mode);
	if (mode == FM_APPEND && (access & FA_READ)) return ncore_error_param(N_E_ARGUMENT, "access", "Append mode allows no read access");
	if ((result = get_path(hPath, &path)) < 0) return result;
	flags = modeFlags[mode] | O_CLOEXEC | (access == FA_READ ? O_RDONLY : access == FA_WRITE ? O_WRONLY : O_RDWR);
	fd = open(path, flags, 0666);
	if (fd < 0) {
		result = errno == EEXIST ? ncore_error_param(N_E_IO, path, "The file '%s' already exists", path) : path_error(path, errno);
	} else if (fstat(fd, &st) == 0 && S_ISDIR(st.st_mode)) {
		close(fd);
		result = ncore_error_param(N_E_IO, path, "'%s' is a directory", path);
	} else if (mode == FM_APPEND && (appendStart = lseek(fd, 0, SEEK_END)) < 0) {
		result = io_error("Seek failed");
		close(fd);
	} else {
		result = fs_new(fd, 1, access, appendStart, phStream);
	}
	free(path);
	return result;
}

NCORE_API NResult NFileStreamCreateWithAccessShareAndBufferSizeN(HNString hPath, int32_t mode, int32_t access, int32_t share, size_t bufferSize, HNObject *phStream)
{
	(void)bufferSize;
	if (share < 0 || share > 3) return ncore_error_param(N_E_ARGUMENT, "share", "Unknown file share %d", share);
	return fs_create(hPath, mode, access, phStream);
}

NCORE_API NResult NFileStreamCreateWithAccessAndShareN(HNString hPath, int32_t mode, int32_t access, int32_t share, HNObject *phStream)
{
	return NFileStreamCreateWithAccessShareAndBufferSizeN(hPath, mode, access, share, 0, phStream);
}

NCORE_API NResult NFileStreamCreateWithAccessN(HNString hPath, int32_t mode, int32_t access, HNObject *phStream)
{
	return fs_create(hPath, mode, access, phStream);
}

NCORE_API NResult NFileStreamCreateN(HNString hPath, int32_t mode, HNObject *phStream)
{
	return fs_create(hPath, mode, mode == FM_APPEND ? FA_WRITE : FA_READ_WRITE, phStream);
}

NCORE_API NResult NFileStreamCreateFromOSHandleWithBufferSize(void *handle, NBool ownsHandle, int32_t access, size_t bufferSize, HNObject *phStream)
{
	int fd = (int)(intptr_t)handle;
	(void)bufferSize;
	if (!phStream) return ncore_error_null("phStream");
	*phStream = NULL;
	if (access < FA_READ || access > FA_READ_WRITE) return ncore_error_param(N_E_ARGUMENT, "access", "Unknown file access %d", access);
	if (fcntl(fd, F_GETFD) < 0) return ncore_error_param(N_E_ARGUMENT, "handle", "Invalid handle");
	return fs_new(fd, ownsHandle, access, -1, phStream);
}

NCORE_API NResult NFileStreamCreateFromOSHandle(void *handle, NBool ownsHandle, int32_t access, HNObject *phStream)
{
	return NFileStreamCreateFromOSHandleWithBufferSize(handle, ownsHandle, access, 0, phStream);
}

NCORE_API NResult NFileStreamGetOSHandle(HNObject h, void **pValue)
{
	NResult result = ncore_check_type(h, &T_FileStream, "hStream");
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = (void *)(intptr_t)FD(h);
	return 0;
}

/* NFile */

NCORE_API NResult NFileReadAllBytesN(HNString hPath, HNObject *phBuffer)
{
	uint8_t *data = NULL, *grown;
	size_t size = 0, capacity = 0;
	ssize_t n = 1;
	struct stat st = { 0 };
	NBufferObj *p;
	char *path;
	int fd;
	NResult result;
	if (!phBuffer) return ncore_error_null("phBuffer");
	*phBuffer = NULL;
	if ((result = get_path(hPath, &path)) < 0) return result;
	fd = open(path, O_RDONLY | O_CLOEXEC);
	if (fd < 0) result = path_error(path, errno);
	else if (fstat(fd, &st) == 0 && S_ISDIR(st.st_mode)) result = ncore_error_param(N_E_IO, path, "'%s' is a directory", path);
	while (result >= 0 && n > 0) {
		if (size == capacity) {
			capacity = capacity ? capacity * 2 : (size_t)st.st_size + 1;
			if (!(grown = realloc(data, capacity))) {
				result = ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
				break;
			}
			data = grown;
		}
		n = read(fd, data + size, capacity - size);
		if (n > 0) size += (size_t)n;
		else if (n < 0 && errno == EINTR) n = 1;
		else if (n < 0) result = io_error("Read failed");
	}
	if (fd >= 0) close(fd);
	free(path);
	if (result >= 0) {
		/* the core allocator is the C runtime's, so the block becomes the buffer's own memory */
		p = nbuffer_wrap(data, size, NBK_OWN);
		if (!p) result = ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
		else {
			*phBuffer = &p->hdr;
			return 0;
		}
	}
	free(data);
	return result;
}

NCORE_API NResult NFileWriteAllBytesN(HNString hPath, HNObject hBuffer)
{
	char *path;
	int fd;
	NBufferObj *b = (NBufferObj *)hBuffer;
	NResult result = ncore_check_type(hBuffer, &T_Buffer, "hBuffer");
	if (result < 0 || (result = get_path(hPath, &path)) < 0) return result;
	fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666);
	if (fd < 0) result = errno == EISDIR ? ncore_error_param(N_E_IO, path, "'%s' is a directory", path) : path_error(path, errno);
	else {
		result = write_all(fd, b->ptr, b->size);
		if (close(fd) < 0 && result >= 0) result = io_error("Close failed");
	}
	free(path);
	return result;
}

/* NFileEnumerator */

typedef struct {
	NObjectHdr hdr;
	DIR *dir;
	char *path;
	char *name;                /* the current entry, NULL before the first and after the last */
	int32_t attributes;
} NFileEnumeratorObj;

static void fe_dispose(HNObject h)
{
	NFileEnumeratorObj *p = (NFileEnumeratorObj *)h;
	if (p->dir) closedir(p->dir);
	free(p->path);
	free(p->name);
}

__attribute__((constructor)) static void file_init(void)
{
	T_FileStream.ops.dispose = fs_dispose;
	T_FileEnumerator.ops.dispose = fe_dispose;
}

NCORE_API NResult NFileEnumeratorCreateN(HNString hPath, HNObject *phEnumerator)
{
	NFileEnumeratorObj *p;
	char *path;
	DIR *dir;
	NResult result;
	if (!phEnumerator) return ncore_error_null("phEnumerator");
	*phEnumerator = NULL;
	if ((result = get_path(hPath, &path)) < 0) return result;
	if (!(dir = opendir(path))) {
		result = errno == ENOENT || errno == ENOTDIR
			? ncore_error_param(N_E_DIRECTORY_NOT_FOUND, path, "Could not find a part of the path '%s'", path)
			: ncore_error_param(N_E_IO, path, "%s: %s", path, strerror(errno));
		free(path);
		return result;
	}
	if (!(p = ncore_obj_new(&T_FileEnumerator, sizeof(NFileEnumeratorObj)))) {
		closedir(dir);
		free(path);
		return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	}
	p->dir = dir;
	p->path = path;
	*phEnumerator = &p->hdr;
	return 0;
}

static NResult fe_get(HNObject h, NFileEnumeratorObj **pp, void *pValue)
{
	NResult result = ncore_check_type(h, &T_FileEnumerator, "hEnumerator");
	*pp = (NFileEnumeratorObj *)h;
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	return 0;
}

NCORE_API NResult NFileEnumeratorMoveNext(HNObject h, NBool *pValue)
{
	NFileEnumeratorObj *p;
	struct dirent *entry;
	struct stat st;
	char *full;
	NResult result = fe_get(h, &p, pValue);
	if (result < 0) return result;
	free(p->name);
	p->name = NULL;
	*pValue = 0;
	while (p->dir && (entry = readdir(p->dir))) {
		if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, "..")) continue;
		p->name = strdup(entry->d_name);
		if (entry->d_type != DT_UNKNOWN && entry->d_type != DT_LNK) p->attributes = entry->d_type == DT_DIR;
		else {
			full = malloc(strlen(p->path) + strlen(entry->d_name) + 2);
			sprintf(full, "%s/%s", p->path, entry->d_name);
			p->attributes = stat(full, &st) == 0 && S_ISDIR(st.st_mode);
			free(full);
		}
		*pValue = 1;
		return 0;
	}
	if (p->dir) closedir(p->dir);
	p->dir = NULL;
	return 0;
}

NCORE_API NResult NFileEnumeratorGetFileName(HNObject h, HNString *phValue)
{
	NFileEnumeratorObj *p;
	NResult result = fe_get(h, &p, phValue);
	if (result < 0) return result;
	if (!p->name) return ncore_error(N_E_INVALID_OPERATION, "The enumerator is not on an entry");
	*phValue = nstr_from_a(p->name);
	return 0;
}

NCORE_API NResult NFileEnumeratorGetFileAttributes(HNObject h, int32_t *pValue)
{
	NFileEnumeratorObj *p;
	NResult result = fe_get(h, &p, pValue);
	if (result < 0) return result;
	if (!p->name) return ncore_error(N_E_INVALID_OPERATION, "The enumerator is not on an entry");
	*pValue = p->attributes;
	return 0;
}

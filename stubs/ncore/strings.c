/*
 * Stand-in for the native core runtime: UTF-16 strings (WCHAR_API), the NString and NEncoding
 * functions that lang.NTypes and jna.NStringWrapper bind.
 */
#include "ncore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

HNString nstr_new(const NWChar *chars, size_t length)
{
	HNString p = calloc(1, sizeof(*p));
	if (!p) return NULL;
	p->chars = malloc(sizeof(NWChar) * (length + 1));
	if (!p->chars) {
		free(p);
		return NULL;
	}
	if (length) memcpy(p->chars, chars, sizeof(NWChar) * length);
	p->chars[length] = 0;
	p->length = length;
	return p;
}

/* UTF-8 to UTF-16; returns the number of units written to dst (dst may be NULL to count). */
static size_t utf8_to_utf16(const char *s, size_t n, NWChar *dst)
{
	size_t i = 0, count = 0;
	while (i < n) {
		uint32_t c = (unsigned char)s[i];
		int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
		if (extra) c &= 0x3F >> extra;
		for (i++; extra > 0 && i < n; extra--, i++) c = (c << 6) | ((unsigned char)s[i] & 0x3F);
		if (c >= 0x10000) {
			if (dst) {
				dst[count] = (NWChar)(0xD800 + ((c - 0x10000) >> 10));
				dst[count + 1] = (NWChar)(0xDC00 + ((c - 0x10000) & 0x3FF));
			}
			count += 2;
		} else {
			if (dst) dst[count] = (NWChar)c;
			count++;
		}
	}
	return count;
}

HNString nstr_from_a(const char *s)
{
	size_t n, count;
	HNString p;
	if (!s) return NULL;
	n = strlen(s);
	count = utf8_to_utf16(s, n, NULL);
	p = nstr_new(NULL, 0);
	if (!p) return NULL;
	free(p->chars);
	p->chars = malloc(sizeof(NWChar) * (count + 1));
	utf8_to_utf16(s, n, p->chars);
	p->chars[count] = 0;
	p->length = count;
	return p;
}

HNString nstr_printf(const char *format, ...)
{
	char buffer[512], *s = buffer;
	HNString result;
	int n;
	va_list args;
	va_start(args, format);
	n = vsnprintf(buffer, sizeof(buffer), format, args);
	va_end(args);
	if (n >= (int)sizeof(buffer)) {
		s = malloc(n + 1);
		va_start(args, format);
		vsnprintf(s, n + 1, format, args);
		va_end(args);
	}
	result = nstr_from_a(s);
	if (s != buffer) free(s);
	return result;
}

HNString nstr_clone(HNString h)
{
	return h ? nstr_new(h->chars, h->length) : NULL;
}

void nstr_free(HNString h)
{
	if (!h || (h->flags & NSF_WRAPPER)) return;
	free(h->chars);
	free(h);
}

char *nstr_chars_to_a(const NWChar *chars, size_t length)
{
	char *s = malloc(length * 3 + 1), *d = s;
	size_t i;
	if (!s) return NULL;
	for (i = 0; i < length; i++) {
		uint32_t c = chars[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < length && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000) {
			c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
		}
		if (c < 0x80) {
			*d++ = (char)c;
		} else if (c < 0x800) {
			*d++ = (char)(0xC0 | (c >> 6));
			*d++ = (char)(0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			*d++ = (char)(0xE0 | (c >> 12));
			*d++ = (char)(0x80 | ((c >> 6) & 0x3F));
			*d++ = (char)(0x80 | (c & 0x3F));
		} else {
			*d++ = (char)(0xF0 | (c >> 18));
			*d++ = (char)(0x80 | ((c >> 12) & 0x3F));
			*d++ = (char)(0x80 | ((c >> 6) & 0x3F));
			*d++ = (char)(0x80 | (c & 0x3F));
		}
	}
	*d = 0;
	return s;
}

char *nstr_to_a(HNString h)
{
	return h ? nstr_chars_to_a(h->chars, h->length) : NULL;
}

NBool nstr_eq_a(HNString h, const char *s)
{
	char *a;
	NBool result;
	if (!h || !s) return !h && !s;
	a = nstr_to_a(h);
	result = strcmp(a, s) == 0;
	free(a);
	return result;
}

int nstr_cmp(HNString a, HNString b)
{
	size_t i;
	if (!a || !b) return a ? 1 : b ? -1 : 0;
	for (i = 0; i < a->length && i < b->length; i++) {
		if (a->chars[i] != b->chars[i]) return a->chars[i] < b->chars[i] ? -1 : 1;
	}
	return a->length < b->length ? -1 : a->length > b->length ? 1 : 0;
}

size_t nstr_len(HNString h)
{
	return h ? h->length : 0;
}

const NWChar *nstr_chars(HNString h)
{
	return h ? h->chars : NULL;
}

NResult nstr_out(HNString h, HNString *phValue)
{
	if (!phValue) return ncore_error_null("phValue");
	*phValue = nstr_clone(h);
	if (h && !*phValue) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	return 0;
}

/* Exported string functions */

NCORE_API void NStringFree(HNString h)
{
	nstr_free(h);
}

NCORE_API void NStringFreeElements(HNString *ar, int32_t count)
{
	int32_t i;
	for (i = 0; ar && i < count; i++) {
		nstr_free(ar[i]);
		ar[i] = NULL;
	}
}

NCORE_API void NStringFreeArray(HNString *ar, int32_t count)
{
	NStringFreeElements(ar, count);
	ncore_free(ar);
}

NCORE_API NResult NStringClone(HNString h, HNString *phResult)
{
	return nstr_out(h, phResult);
}

NCORE_API NBool NStringIsEmpty(HNString h)
{
	return !h || h->length == 0;
}

NCORE_API NBool NStringIsA(HNString h)
{
	(void)h;
	return 0;
}

NCORE_API NBool NStringIsW(HNString h)
{
	return h != NULL;
}

NCORE_API NResult NStringHasEmbeddedNull(HNString h, NBool *pValue)
{
	size_t i;
	if (!pValue) return ncore_error_null("pHasEmbeddedNull");
	*pValue = 0;
	for (i = 0; h && i < h->length; i++) {
		if (!h->chars[i]) *pValue = 1;
	}
	return 0;
}

NCORE_API NResult NStringGetBufferW(HNString h, int32_t *pLength, const NWChar **pBuffer)
{
	if (!h) return ncore_error_null("hValue");
	if (pLength) *pLength = (int32_t)h->length;
	if (pBuffer) *pBuffer = h->chars;
	return 0;
}

NCORE_API NResult NStringGetBufferA(HNString h, int32_t *pLength, const char **pBuffer)
{
	(void)h; (void)pLength; (void)pBuffer;
	return ncore_error(N_E_NOT_SUPPORTED, "The stand-in holds UTF-16 strings only (WCHAR_API)");
}

NCORE_API NResult NStringCreateFromStrOrCharsW(const NWChar *chars, int32_t length, HNString *phValue)
{
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	if (!chars) return 0;
	if (length < 0) {
		for (length = 0; chars[length]; length++) {
		}
	}
	*phValue = nstr_new(chars, (size_t)length);
	return *phValue ? 0 : ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
}

NCORE_API NResult NStringCreateWrapperW(const NWChar *chars, int32_t length, struct NStringObj_ *header, HNString *phValue)
{
	if (!header) return ncore_error_null("pHeader");
	if (!phValue) return ncore_error_null("phValue");
	memset(header, 0, sizeof(*header));
	header->flags = NSF_WRAPPER;
	header->length = length < 0 ? 0 : (size_t)length;
	header->chars = (NWChar *)chars;
	*phValue = header;
	return 0;
}

/* NEncoding numbers used here: 5 = UTF-16 little endian (text/NEncoding.java). */
NCORE_API NResult NEncodingGetStringN(int32_t encoding, const void *s, size_t length, HNString *phValue)
{
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	if (encoding != 5) return ncore_error(N_E_NOT_SUPPORTED, "Encoding %d is not supported by the stand-in", encoding);
	if (!s) return 0;
	*phValue = nstr_new(s, length / 2);
	return 0;
}

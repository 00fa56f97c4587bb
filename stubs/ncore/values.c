/*
 * Stand-in for the native core runtime: NValue and NArray objects, the boxes that carry values
 * of any type across the API, their conversions, text forms, equality, order and hashes.
 *
 * Content: an NValue holds one element of its value type (NValueGetValueType), an NArray count
 * elements; NObjectGetType gives NValue or NArray. Strings are owned HNStrings (cloned), objects +1
 * handles, callbacks cloned HNCallbacks, name/value, key/value and name/string pairs a string or
 * object per field; every other type is plain bytes of its value size (booleans 4 bytes inside,
 * 1 byte where Java reads or writes them). Attributes are kept as given, less PROMOTE_VALUE.
 * PROMOTE_VALUE on NArrayCreate, NArrayCreateFromStringArrayN, NArrayCreateFromObjectArray and
 * NArrayCreateCustomN adopts the caller's NCore-allocated buffer with the strings and references in
 * it; without it (and on every NValueCreate*) the content is copied.
 * Custom values and arrays (NValueCreateCustomN, NArrayCreateCustomN) hold NPointer elements and
 * keep clones of three callbacks: free(ptr, param) runs for each element when the object goes,
 * hash(ptr, &value, param) and equals(ptr, otherPtr, &result, param) serve equality and hashes.
 * NValueGetFree hands out a clone of the free callback (NULL for other values).
 *
 * Conversions (NValueTo*, NArrayGetValueAs*, NArrayCopyTo*, NValueChangeType):
 *  - to the value's own type: a copy;
 *  - numbers: integers, floating, boolean, chars, results, enums, integer wrappers (NVersion,
 *    NVersionRange) and the ticks of time spans and date-times convert into each other. An integer
 *    out of the target's range fails with -8 (overflow); floating to integer truncates. With
 *    SIGN_NEUTRAL (in the value's or the call's attributes, or a sign-neutral type) an integer of the
 *    target's width is taken bit for bit (UInt8 200 read as Int8 gives -56). Pointers convert only
 *    to pointers and sizes, bit for bit;
 *  - URational <-> Rational when both fields fit (-8 otherwise);
 *  - anything -> String gives the text form below; String -> number, boolean, char or enum parses
 *    that form (-13 when it does not parse, -8 when out of range);
 *  - objects to the value's type or a base of it (+1), a NULL object or string reads as NULL;
 *  - anything else fails with -18 (invalid cast), and so does reading a NULL string as a number.
 *
 * Text forms (NValueToString, NObjectToStringN of values and arrays, NRationalToStringN):
 *  - integers decimal; format "D<n>" pads to n digits, "X<n>"/"x<n>" hex of the value's bytes;
 *  - Single/Double shortest round-trip text ("0.1", "1e+20", "NaN", "Infinity"); format "F<n>"
 *    fixed with n decimals (2 by default), "E<n>" exponent form (6 by default); "G" or "R" default;
 *  - booleans "true"/"false"; chars the char itself; pointers "0x" + hex; results decimal;
 *  - strings themselves (a NULL string gives NULL); objects their own text (NULL for NULL);
 *  - date-times "yyyy-MM-ddTHH:mm:ss" (+ ".fffffff" when there are ticks left), "Z" appended when
 *    the value is UTC (GLOBAL and not LOCAL); time spans "[-][d.]hh:mm:ss[.fffffff]";
 *  - GUIDs 8-4-4-4-12 hex digits of the two 64-bit halves (most significant first, as UUID);
 *  - rationals "n/d"; complex numbers "re+imi" ("1.5-2i");
 *  - enums the constant's name when the type declares its constants (flags joined by ", "), else
 *    the number; NVersion "major.minor", NVersionRange "[from, to]"; NRange "[from, to]", NIndexPair
 *    "(index1, index2)"; other types their type name;
 *  - arrays "[" + the elements' texts joined by ", " + "]" (a NULL element as "null").
 * Other format strings fail with -13.
 */
#include "ncore.h"

#include <errno.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define NA_DECLARED 0x1FF

int nvalue_kind(NTypeObj *t)
{
	if (!t) return NVK_PLAIN;
	if (t->typeCode == N_TC_STRING) return NVK_STRING;
	if (t->typeFlags & NTF_CALLBACK) return NVK_CALLBACK;
	if (t->typeFlags & NTF_OBJECT) return NVK_OBJECT;
	if (t == &T_NameValuePair || t == &T_KeyValuePair || t == &T_NameStringPair) return NVK_PAIR;
	return NVK_PLAIN;
}

size_t nvalue_elem_size(NTypeObj *t)
{
	return (t->typeFlags & NTF_OBJECT) ? sizeof(void *) : t->valueSize;
}

/* Pair fields: 0 string, 1 object. */
static int pair_field(NTypeObj *t, int i)
{
	if (t == &T_KeyValuePair) return 1;
	if (t == &T_NameStringPair) return 0;
	return i;
}

void nvalue_copy_elems(NTypeObj *t, void *dst, const void *src, size_t count)
{
	size_t i;
	switch (nvalue_kind(t)) {
	case NVK_STRING:
		for (i = 0; i < count; i++) ((HNString *)dst)[i] = src ? nstr_clone(((HNString *)src)[i]) : NULL;
		break;
	case NVK_OBJECT:
		for (i = 0; i < count; i++) ((HNObject *)dst)[i] = src ? ncore_ref(((HNObject *)src)[i]) : NULL;
		break;
	case NVK_CALLBACK:
		for (i = 0; i < count; i++) ((HNCallback *)dst)[i] = src ? ncb_clone(((HNCallback *)src)[i]) : NULL;
		break;
	case NVK_PAIR:
		for (i = 0; i < count * 2; i++) {
			if (pair_field(t, (int)(i % 2))) ((HNObject *)dst)[i] = src ? ncore_ref(((HNObject *)src)[i]) : NULL;
			else ((HNString *)dst)[i] = src ? nstr_clone(((HNString *)src)[i]) : NULL;
		}
		break;
	default:
		if (src) memcpy(dst, src, nvalue_elem_size(t) * count);
		else memset(dst, 0, nvalue_elem_size(t) * count);
	}
}

void nvalue_free_elems(NTypeObj *t, void *data, size_t count)
{
	size_t i;
	int kind = nvalue_kind(t);
	if (!data || kind == NVK_PLAIN) return;
	for (i = 0; i < (kind == NVK_PAIR ? count * 2 : count); i++) {
		switch (kind) {
		case NVK_STRING: nstr_free(((HNString *)data)[i]); break;
		case NVK_OBJECT: ncore_unref(((HNObject *)data)[i]); break;
		case NVK_CALLBACK: ncb_free(((HNCallback *)data)[i]); break;
		default:
			if (pair_field(t, (int)(i % 2))) ncore_unref(((HNObject *)data)[i]);
			else nstr_free(((HNString *)data)[i]);
		}
	}
}

/* Custom elements: free(ptr, param) for each. */
static void free_custom(HNCallback hFree, void **ar, size_t count)
{
	size_t i;
	if (!hFree || !hFree->proc) return;
	for (i = 0; i < count; i++) ((NResult (*)(void *, void *))hFree->proc)(ar[i], hFree->param);
}

static void value_dispose(HNObject h)
{
	NValueObj *p = (NValueObj *)h;
	if (p->freeCallback) free_custom(p->freeCallback, p->data, 1);
	else if (p->valueType && p->size) nvalue_free_elems(p->valueType, p->data, 1);
	ncb_free(p->freeCallback);
	ncb_free(p->hashCallback);
	ncb_free(p->equalsCallback);
	free(p->data);
}

static void array_dispose(HNObject h)
{
	NArrayObj *p = (NArrayObj *)h;
	if (p->freeCallback) free_custom(p->freeCallback, p->data, (size_t)p->count);
	else nvalue_free_elems(p->valueType, p->data, (size_t)p->count);
	ncb_free(p->freeCallback);
	ncb_free(p->hashCallback);
	ncb_free(p->equalsCallback);
	free(p->data);
}

NValueObj *nvalue_new(NTypeObj *t, uint32_t attributes, const void *src, size_t size)
{
	NValueObj *p = ncore_obj_new(&T_Value, sizeof(NValueObj));
	if (!p) return NULL;
	p->valueType = t;
	p->attributes = attributes & ~NA_PROMOTE_VALUE;
	p->size = size;
	p->data = calloc(1, size ? size : 1);
	if (size && nvalue_kind(t) != NVK_PLAIN) nvalue_copy_elems(t, p->data, src, 1);
	else if (size && src) memcpy(p->data, src, size);
	return p;
}

NArrayObj *narray_new(NTypeObj *t, uint32_t attributes, const void *src, int32_t count)
{
	NArrayObj *p = ncore_obj_new(&T_Array, sizeof(NArrayObj));
	if (!p) return NULL;
	p->valueType = t;
	p->attributes = attributes & ~NA_PROMOTE_VALUE;
	p->count = count;
	p->elementSize = nvalue_elem_size(t);
	p->data = calloc(count > 0 ? count : 1, p->elementSize ? p->elementSize : 1);
	nvalue_copy_elems(t, p->data, src, (size_t)count);
	return p;
}

/* An array that takes over data (malloc'd) with the content in it. */
static NArrayObj *narray_adopt(NTypeObj *t, uint32_t attributes, void *data, int32_t count)
{
	NArrayObj *p = ncore_obj_new(&T_Array, sizeof(NArrayObj));
	if (!p) return NULL;
	p->valueType = t;
	p->attributes = attributes & ~NA_PROMOTE_VALUE;
	p->count = count;
	p->elementSize = nvalue_elem_size(t);
	p->data = data ? data : calloc(1, 1);
	return p;
}

HNObject nvalue_from_int32(int32_t value)
{
	return (HNObject)nvalue_new(&T_Int32, 0, &value, sizeof(value));
}

HNObject nvalue_from_int64(int64_t value)
{
	return (HNObject)nvalue_new(&T_Int64, 0, &value, sizeof(value));
}

HNObject nvalue_from_bool(NBool value)
{
	value = value != 0;
	return (HNObject)nvalue_new(&T_Boolean, 0, &value, sizeof(value));
}

HNObject nvalue_from_double(double value)
{
	return (HNObject)nvalue_new(&T_Double, 0, &value, sizeof(value));
}

HNObject nvalue_from_string(HNString hValue)
{
	return (HNObject)nvalue_new(&T_String, 0, &hValue, sizeof(HNString));
}

HNObject nvalue_from_object(HNObject hValue)
{
	NTypeObj *t = hValue ? hValue->type : &T_Object;
	return (HNObject)nvalue_new(t, 0, &hValue, sizeof(HNObject));
}

/* Numbers */

static NBool is_signed(int32_t code)
{
	return code == N_TC_SBYTE || code == N_TC_INT16 || code == N_TC_INT32 || code == N_TC_INT64 || code == N_TC_SSIZE || code == N_TC_RESULT;
}

static NBool is_integer(int32_t code)
{
	return (code >= N_TC_BYTE && code <= N_TC_INT64) || code == N_TC_SIZE || code == N_TC_SSIZE || code == N_TC_RESULT
		|| code == N_TC_BOOLEAN || code == N_TC_ACHAR || code == N_TC_WCHAR || code == N_TC_POINTER;
}

static size_t code_width(int32_t code)
{
	switch (code) {
	case N_TC_BYTE: case N_TC_SBYTE: case N_TC_ACHAR: return 1;
	case N_TC_UINT16: case N_TC_INT16: case N_TC_WCHAR: return 2;
	case N_TC_UINT32: case N_TC_INT32: case N_TC_RESULT: case N_TC_BOOLEAN: case N_TC_SINGLE: return 4;
	default: return 8;
	}
}

/* Reads a plain number of the given root type code. */
static void read_number(int32_t code, const void *p, int64_t *pInt, uint64_t *pUInt, double *pReal, NBool *pIsReal)
{
	*pIsReal = 0;
	switch (code) {
	case N_TC_BYTE: case N_TC_ACHAR: *pUInt = *(const uint8_t *)p; *pInt = (int64_t)*pUInt; break;
	case N_TC_SBYTE: *pInt = *(const int8_t *)p; break;
	case N_TC_UINT16: case N_TC_WCHAR: *pUInt = *(const uint16_t *)p; *pInt = (int64_t)*pUInt; break;
	case N_TC_INT16: *pInt = *(const int16_t *)p; break;
	case N_TC_UINT32: *pUInt = *(const uint32_t *)p; *pInt = (int64_t)*pUInt; break;
	case N_TC_INT32: case N_TC_RESULT: *pInt = *(const int32_t *)p; break;
	case N_TC_BOOLEAN: *pInt = *(const int32_t *)p != 0; *pUInt = (uint64_t)*pInt; break;
	case N_TC_UINT64: case N_TC_SIZE: case N_TC_POINTER: *pUInt = *(const uint64_t *)p; *pInt = (int64_t)*pUInt; break;
	case N_TC_INT64: case N_TC_SSIZE: *pInt = *(const int64_t *)p; break;
	case N_TC_SINGLE: *pReal = *(const float *)p; *pIsReal = 1; break;
	case N_TC_DOUBLE: *pReal = *(const double *)p; *pIsReal = 1; break;
	}
	if (!*pIsReal && is_signed(code)) *pUInt = (uint64_t)*pInt;
}

static NResult overflow(void)
{
	return ncore_error(N_E_OVERFLOW, "Value was either too large or too small");
}

NResult nvalue_convert(int32_t srcCode, const void *src, int32_t dstCode, void *dst)
{
	int64_t i = 0;
	uint64_t u = 0;
	double r = 0;
	NBool isReal, negative;
	int64_t min = 0;
	uint64_t max = 0;
	read_number(srcCode, src, &i, &u, &r, &isReal);
	if (dstCode == N_TC_SINGLE || dstCode == N_TC_DOUBLE) {
		if (!isReal) r = is_signed(srcCode) ? (double)i : (double)u;
		if (dstCode == N_TC_SINGLE) *(float *)dst = (float)r;
		else *(double *)dst = r;
		return 0;
	}
	if (!is_integer(dstCode)) return ncore_error(N_E_INVALID_CAST, "Can not convert type code %d to %d", srcCode, dstCode);
	if (isReal) {
		if (dstCode == N_TC_BOOLEAN) {
			*(int32_t *)dst = r != 0;
			return 0;
		}
		if (r != r || r < -9.2233720368547758e18 || r >= 1.8446744073709552e19) return overflow();
		negative = r < 0;
		if (negative) i = (int64_t)r;
		else u = (uint64_t)r, i = (int64_t)u;
	} else {
		negative = is_signed(srcCode) && i < 0;
	}
	switch (dstCode) {
	case N_TC_BYTE: case N_TC_ACHAR: max = UINT8_MAX; break;
	case N_TC_SBYTE: min = INT8_MIN; max = INT8_MAX; break;
	case N_TC_UINT16: case N_TC_WCHAR: max = UINT16_MAX; break;
	case N_TC_INT16: min = INT16_MIN; max = INT16_MAX; break;
	case N_TC_UINT32: max = UINT32_MAX; break;
	case N_TC_INT32: case N_TC_RESULT: min = INT32_MIN; max = INT32_MAX; break;
	case N_TC_BOOLEAN: min = INT64_MIN; max = UINT64_MAX; break;
	case N_TC_UINT64: case N_TC_SIZE: case N_TC_POINTER: max = UINT64_MAX; break;
	case N_TC_INT64: case N_TC_SSIZE: min = INT64_MIN; max = INT64_MAX; break;
	}
	if (negative ? i < min : u > max) return overflow();
	if (!negative) i = (int64_t)u;
	switch (dstCode) {
	case N_TC_BYTE: case N_TC_SBYTE: case N_TC_ACHAR: *(int8_t *)dst = (int8_t)i; break;
	case N_TC_UINT16: case N_TC_INT16: case N_TC_WCHAR: *(int16_t *)dst = (int16_t)i; break;
	case N_TC_UINT32: case N_TC_INT32: case N_TC_RESULT: *(int32_t *)dst = (int32_t)i; break;
	case N_TC_BOOLEAN: *(int32_t *)dst = i != 0; break;
	default: *(int64_t *)dst = i; break;
	}
	return 0;
}

/* The numeric code a type converts as, or -1. */
static int32_t num_code(NTypeObj *t)
{
	if (!t || (t->typeFlags & (NTF_OBJECT | NTF_CALLBACK))) return -1;
	if (t->typeCode == N_TC_TIME_SPAN || t->typeCode == N_TC_DATE_TIME) return N_TC_INT64;
	if (t->typeFlags & NTF_STRUCT) return -1;
	if (t->rootTypeCode >= N_TC_BYTE && t->rootTypeCode <= N_TC_WCHAR) return t->rootTypeCode;
	return -1;
}

static NBool is_pointer_like(int32_t code)
{
	return code == N_TC_POINTER || code == N_TC_SIZE || code == N_TC_SSIZE || code == N_TC_UINT64 || code == N_TC_INT64;
}

static NResult convert_number(int32_t sc, const void *src, int32_t dc, void *dst, NBool signNeutral)
{
	if (sc == N_TC_POINTER || dc == N_TC_POINTER) {
		if (!is_pointer_like(sc) || !is_pointer_like(dc)) return ncore_error(N_E_INVALID_CAST, "A pointer converts only to a pointer or a size");
		memcpy(dst, src, 8);
		return 0;
	}
	if (signNeutral && sc != N_TC_BOOLEAN && dc != N_TC_BOOLEAN && is_integer(sc) && is_integer(dc) && code_width(sc) == code_width(dc)) {
		memcpy(dst, src, code_width(sc));
		return 0;
	}
	return nvalue_convert(sc, src, dc, dst);
}

/* Text building */

typedef struct {
	char *s;
	size_t length, capacity;
} NTextBuf;

static void tb_add(NTextBuf *b, const char *format, ...) __attribute__((format(printf, 2, 3)));

static void tb_add(NTextBuf *b, const char *format, ...)
{
	va_list args;
	int n;
	va_start(args, format);
	n = vsnprintf(NULL, 0, format, args);
	va_end(args);
	if (n < 0) return;
	if (b->length + (size_t)n + 1 > b->capacity) {
		size_t capacity = (b->length + (size_t)n + 1) * 2;
		char *s = realloc(b->s, capacity);
		if (!s) return;
		b->s = s;
		b->capacity = capacity;
	}
	va_start(args, format);
	vsnprintf(b->s + b->length, (size_t)n + 1, format, args);
	va_end(args);
	b->length += (size_t)n;
}

static HNString tb_done(NTextBuf *b)
{
	HNString h = nstr_from_a(b->s ? b->s : "");
	free(b->s);
	return h;
}

static NResult bad_format(const char *format)
{
	return ncore_error_param(N_E_FORMAT, "format", "Format '%s' is not supported", format);
}

/* A format's letter and its number (-1 when absent); 0 when the format is empty. */
static char format_spec(const char *format, int *pDigits)
{
	char *end;
	*pDigits = -1;
	if (!format || !*format) return 0;
	if (format[1]) {
		long n = strtol(format + 1, &end, 10);
		if (*end || n < 0 || n > 99) return '?';
		*pDigits = (int)n;
	}
	return format[0];
}

static NResult text_integer(NTextBuf *b, int32_t code, const void *p, const char *format)
{
	int64_t i = 0;
	uint64_t u = 0;
	double r;
	NBool isReal;
	int digits;
	char spec = format_spec(format, &digits);
	read_number(code, p, &i, &u, &r, &isReal);
	switch (spec) {
	case 0: case 'G': case 'g':
		if (is_signed(code)) tb_add(b, "%lld", (long long)i);
		else tb_add(b, "%llu", (unsigned long long)u);
		return 0;
	case 'D': case 'd':
		if (is_signed(code) && i < 0) tb_add(b, "-%0*llu", digits < 0 ? 1 : digits, (unsigned long long)-(u));
		else tb_add(b, "%0*llu", digits < 0 ? 1 : digits, (unsigned long long)u);
		return 0;
	case 'X': case 'x':
		if (code_width(code) < 8) u &= (1ULL << (code_width(code) * 8)) - 1;
		tb_add(b, spec == 'X' ? "%0*llX" : "%0*llx", digits < 0 ? 1 : digits, (unsigned long long)u);
		return 0;
	default:
		return bad_format(format);
	}
}

static void text_shortest(NTextBuf *b, double r, NBool isSingle)
{
	char s[64];
	int precision;
	if (r != r) {
		tb_add(b, "NaN");
		return;
	}
	if (isinf(r)) {
		tb_add(b, r < 0 ? "-Infinity" : "Infinity");
		return;
	}
	for (precision = 1; precision <= 17; precision++) {
		snprintf(s, sizeof(s), "%.*g", precision, r);
		if (isSingle ? (float)strtod(s, NULL) == (float)r : strtod(s, NULL) == r) break;
	}
	tb_add(b, "%s", s);
}

static NResult text_real(NTextBuf *b, double r, NBool isSingle, const char *format)
{
	int digits;
	char spec = format_spec(format, &digits);
	switch (spec) {
	case 0: case 'G': case 'g': case 'R': case 'r':
		text_shortest(b, r, isSingle);
		return 0;
	case 'F': case 'f':
		tb_add(b, "%.*f", digits < 0 ? 2 : digits, r);
		return 0;
	case 'E': case 'e':
		tb_add(b, spec == 'E' ? "%.*E" : "%.*e", digits < 0 ? 6 : digits, r);
		return 0;
	default:
		return bad_format(format);
	}
}

#define TICKS_PER_DAY 864000000000LL
#define TICKS_PER_SECOND 10000000LL

static void text_time(NTextBuf *b, int64_t ticks)
{
	int64_t seconds = ticks / TICKS_PER_SECOND, fraction = ticks % TICKS_PER_SECOND;
	tb_add(b, "%02d:%02d:%02d", (int)(seconds / 3600 % 24), (int)(seconds / 60 % 60), (int)(seconds % 60));
	if (fraction) tb_add(b, ".%07d", (int)fraction);
}

static void text_date_time(NTextBuf *b, int64_t ticks, NBool isUTC)
{
	/* days since 0001-01-01 to a civil date (proleptic Gregorian) */
	int64_t z = ticks / TICKS_PER_DAY - 719162 + 719468, era, doe, yoe, y, doy, mp, d, m;
	era = (z >= 0 ? z : z - 146096) / 146097;
	doe = z - era * 146097;
	yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
	y = yoe + era * 400;
	doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
	mp = (5 * doy + 2) / 153;
	d = doy - (153 * mp + 2) / 5 + 1;
	m = mp < 10 ? mp + 3 : mp - 9;
	tb_add(b, "%04d-%02d-%02dT", (int)(y + (m <= 2)), (int)m, (int)d);
	text_time(b, ticks % TICKS_PER_DAY);
	if (isUTC) tb_add(b, "Z");
}

static void text_time_span(NTextBuf *b, int64_t ticks)
{
	uint64_t t = ticks < 0 ? (uint64_t)0 - (uint64_t)ticks : (uint64_t)ticks;
	if (ticks < 0) tb_add(b, "-");
	if (t >= (uint64_t)TICKS_PER_DAY) tb_add(b, "%llu.", (unsigned long long)(t / TICKS_PER_DAY));
	text_time(b, (int64_t)(t % TICKS_PER_DAY));
}

static void text_enum(NTextBuf *b, NTypeObj *t, uint32_t attributes, const void *p)
{
	int64_t value = 0, rest;
	uint64_t u;
	double r;
	NBool isReal;
	int32_t i, n = t->members ? t->members->enumConstantCount : 0;
	const NConstantDef *c = t->members ? t->members->enumConstants : NULL;
	size_t start = b->length;
	read_number(t->rootTypeCode, p, &value, &u, &r, &isReal);
	for (i = 0; i < n; i++) {
		if (c[i].value == value) {
			tb_add(b, "%s", c[i].name);
			return;
		}
	}
	if ((t->typeFlags & NTF_FLAGS_ENUM) && !(attributes & NA_SINGLE_VALUE) && value) {
		rest = value;
		for (i = 0; i < n; i++) {
			if (c[i].value && (c[i].value & rest) == c[i].value) {
				tb_add(b, "%s%s", b->length > start ? ", " : "", c[i].name);
				rest &= ~c[i].value;
			}
		}
		if (!rest) return;
		b->length = start;
		if (b->s) b->s[start] = 0;
	}
	tb_add(b, "%lld", (long long)value);
}

static NResult object_text(HNObject hObject, HNString *phValue)
{
	NResult (*toString)(HNObject, const NWChar *, size_t, HNString *);
	if (!hObject) {
		*phValue = NULL;
		return 0;
	}
	toString = NCORE_OP(hObject->type, toString);
	if (toString) return toString(hObject, NULL, 0, phValue);
	*phValue = nstr_from_a(hObject->type->name);
	return 0;
}

/* The text of one element of type t into b (strings and objects handled by the caller). */
static NResult text_plain(NTextBuf *b, NTypeObj *t, uint32_t attributes, const void *p, const char *format)
{
	const int32_t *ints = p;
	const double *reals = p;
	const uint64_t *halves = p;
	if (t->typeFlags & NTF_ENUM) {
		text_enum(b, t, attributes, p);
		return 0;
	}
	if (t == &T_Version) {
		tb_add(b, "%d.%d", (int)((const int8_t *)p)[1], (int)((const int8_t *)p)[0]);
		return 0;
	}
	if (t == &T_VersionRange) {
		const int8_t *v = p;
		tb_add(b, "[%d.%d, %d.%d]", v[3], v[2], v[1], v[0]);
		return 0;
	}
	if (t == &T_Range) {
		tb_add(b, "[%d, %d]", ints[0], ints[1]);
		return 0;
	}
	if (t == &T_IndexPair) {
		tb_add(b, "(%d, %d)", ints[0], ints[1]);
		return 0;
	}
	switch (t->typeCode) {
	case N_TC_BOOLEAN:
		tb_add(b, "%s", *(const int32_t *)p ? "true" : "false");
		return 0;
	case N_TC_POINTER:
		tb_add(b, "0x%llx", (unsigned long long)*(const uint64_t *)p);
		return 0;
	case N_TC_SINGLE:
		return text_real(b, *(const float *)p, 1, format);
	case N_TC_DOUBLE:
		return text_real(b, *reals, 0, format);
	case N_TC_DATE_TIME:
		text_date_time(b, *(const int64_t *)p, (attributes & NA_GLOBAL) && !(attributes & NA_LOCAL));
		return 0;
	case N_TC_TIME_SPAN:
		text_time_span(b, *(const int64_t *)p);
		return 0;
	case N_TC_GUID:
		tb_add(b, "%08llx-%04llx-%04llx-%04llx-%012llx", (unsigned long long)(halves[0] >> 32), (unsigned long long)(halves[0] >> 16 & 0xFFFF),
			(unsigned long long)(halves[0] & 0xFFFF), (unsigned long long)(halves[1] >> 48), (unsigned long long)(halves[1] & 0xFFFFFFFFFFFFULL));
		return 0;
	case N_TC_RATIONAL:
		tb_add(b, "%d/%d", ints[0], ints[1]);
		return 0;
	case N_TC_URATIONAL:
		tb_add(b, "%u/%u", (unsigned)ints[0], (unsigned)ints[1]);
		return 0;
	case N_TC_COMPLEX: {
		NResult result = text_real(b, reals[0], 0, format);
		if (result < 0) return result;
		if (!(reals[1] < 0) && !signbit(reals[1])) tb_add(b, "+");
		result = text_real(b, reals[1], 0, format);
		tb_add(b, "i");
		return result;
	}
	}
	if (num_code(t) >= 0) return text_integer(b, num_code(t), p, format);
	tb_add(b, "%s", t->name);
	return 0;
}

/* The text of one element as a new HNString (NULL for a NULL string or object). */
static NResult elem_text(NTypeObj *t, uint32_t attributes, const void *p, const char *format, HNString *phValue)
{
	NTextBuf b = { 0 };
	NResult result;
	switch (nvalue_kind(t)) {
	case NVK_STRING:
		*phValue = nstr_clone(*(const HNString *)p);
		return 0;
	case NVK_OBJECT:
		return object_text(*(const HNObject *)p, phValue);
	}
	if (t->typeCode == N_TC_WCHAR || t->typeCode == N_TC_ACHAR) {
		NWChar c = t->typeCode == N_TC_WCHAR ? *(const NWChar *)p : *(const uint8_t *)p;
		*phValue = nstr_new(&c, 1);
		return 0;
	}
	result = text_plain(&b, t, attributes, p, format);
	if (result < 0) {
		free(b.s);
		return result;
	}
	*phValue = tb_done(&b);
	return 0;
}

/* Parsing */

static NResult bad_text(const char *s, NTypeObj *t)
{
	return ncore_error(N_E_FORMAT, "'%s' is not a valid %s", s, t->name);
}

static const char *trimmed(char *s)
{
	char *e;
	while (*s == ' ' || *s == '\t') s++;
	e = s + strlen(s);
	while (e > s && (e[-1] == ' ' || e[-1] == '\t')) *--e = 0;
	return s;
}

static NResult parse_enum(const char *s, NTypeObj *t, int64_t *pValue)
{
	int32_t i, n = t->members ? t->members->enumConstantCount : 0;
	const NConstantDef *c = t->members ? t->members->enumConstants : NULL;
	char *copy = strdup(s), *part, *save = NULL;
	*pValue = 0;
	for (part = strtok_r(copy, ",", &save); part; part = strtok_r(NULL, ",", &save)) {
		const char *name = trimmed(part);
		for (i = 0; i < n && strcasecmp(c[i].name, name); i++) {
		}
		if (i == n) break;
		*pValue |= c[i].value;
	}
	free(copy);
	return part ? -1 : 0;
}

static NResult parse_text(HNString hText, NTypeObj *t, uint32_t attributes, void *dst)
{
	int32_t code = num_code(t);
	char *copy, *end;
	const char *s;
	NResult result = 0;
	(void)attributes;
	if (!hText) return ncore_error(N_E_INVALID_CAST, "A null string can not be read as %s", t->name);
	if (code < 0 || code == N_TC_POINTER || (t->typeFlags & NTF_STRUCT))
		return ncore_error(N_E_INVALID_CAST, "A string can not be read as %s", t->name);
	if (code == N_TC_WCHAR || code == N_TC_ACHAR) {
		if (hText->length != 1 || (code == N_TC_ACHAR && hText->chars[0] > 0xFF)) return ncore_error(N_E_FORMAT, "A char needs a string of one char");
		if (code == N_TC_ACHAR) *(uint8_t *)dst = (uint8_t)hText->chars[0];
		else *(NWChar *)dst = hText->chars[0];
		return 0;
	}
	copy = nstr_to_a(hText);
	s = trimmed(copy);
	errno = 0;
	if (code == N_TC_SINGLE || code == N_TC_DOUBLE) {
		double r = strtod(s, &end);
		if (!*s || *end) result = bad_text(s, t);
		else result = nvalue_convert(N_TC_DOUBLE, &r, code, dst);
	} else if (code == N_TC_BOOLEAN && (!strcasecmp(s, "true") || !strcasecmp(s, "false"))) {
		*(int32_t *)dst = !strcasecmp(s, "true");
	} else {
		int64_t i = 0;
		if ((t->typeFlags & NTF_ENUM) && parse_enum(s, t, &i) == 0 && *s) {
			result = nvalue_convert(N_TC_INT64, &i, code, dst);
		} else if (*s == '-') {
			i = strtoll(s, &end, 10);
			if (!s[1] || *end) result = bad_text(s, t);
			else if (errno == ERANGE) result = overflow();
			else result = nvalue_convert(N_TC_INT64, &i, code, dst);
		} else {
			uint64_t u = strtoull(s, &end, 10);
			if (!*s || *end) result = bad_text(s, t);
			else if (errno == ERANGE) result = overflow();
			else result = nvalue_convert(N_TC_UINT64, &u, code, dst);
		}
	}
	free(copy);
	return result;
}

/* Conversion of one element from st to dt; dst receives owned content. */
static NResult elem_convert(NTypeObj *st, uint32_t sattrs, const void *src, NTypeObj *dt, uint32_t attributes, const char *format, void *dst)
{
	int32_t sc, dc;
	int sk = nvalue_kind(st), dk = nvalue_kind(dt);
	if (st == dt) {
		nvalue_copy_elems(dt, dst, src, 1);
		return 0;
	}
	if (dk == NVK_STRING) return elem_text(st, sattrs | attributes, src, format, dst);
	if (sk == NVK_OBJECT && dk == NVK_OBJECT) {
		HNObject hObject = *(const HNObject *)src;
		if (hObject && !ncore_is(hObject, dt))
			return ncore_error(N_E_INVALID_CAST, "An object of type %s can not be read as %s", hObject->type->name, dt->name);
		*(HNObject *)dst = ncore_ref(hObject);
		return 0;
	}
	if (sk == NVK_STRING) return parse_text(*(const HNString *)src, dt, attributes, dst);
	sc = num_code(st);
	dc = num_code(dt);
	if (sc >= 0 && dc >= 0 && sk == NVK_PLAIN && dk == NVK_PLAIN) {
		NBool signNeutral = ((sattrs | attributes) & NA_SIGN_NEUTRAL) || ((st->typeFlags | dt->typeFlags) & NTF_SIGN_NEUTRAL);
		return convert_number(sc, src, dc, dst, signNeutral);
	}
	if ((st == &T_Rational || st == &T_URational) && (dt == &T_Rational || dt == &T_URational)) {
		const int32_t *r = src;
		if ((st == &T_URational) != (dt == &T_URational) && (r[0] < 0 || r[1] < 0)) return overflow();
		memcpy(dst, src, 8);
		return 0;
	}
	return ncore_error(N_E_INVALID_CAST, "A value of type %s can not be read as %s", st->name, dt->name);
}

/* Boxes */

static NBool is_array(HNObject h)
{
	return h->type == &T_Array;
}

#define BOX(h, field) (is_array(h) ? ((NArrayObj *)(h))->field : ((NValueObj *)(h))->field)

static NResult check_value(HNObject h)
{
	return ncore_check_type(h, &T_Value, "hValue");
}

static NResult check_scalar(HNObject h)
{
	NResult result = check_value(h);
	if (result < 0) return result;
	if (is_array(h)) return ncore_error(N_E_INVALID_CAST, "An array can not be read as a single value");
	return 0;
}

static NResult check_type(HNObject hType, NTypeObj **pType)
{
	NResult result = ncore_check_type(hType, &T_Type, "hType");
	*pType = (NTypeObj *)hType;
	return result;
}

NResult nvalue_to(HNObject hValue, NTypeObj *type, void *pDst)
{
	NValueObj *p = (NValueObj *)hValue;
	NResult result = check_scalar(hValue);
	if (result < 0) return result;
	if (!p->size) {
		if (nvalue_kind(type) == NVK_PLAIN) return ncore_error(N_E_INVALID_CAST, "An empty value can not be read as %s", type->name);
		nvalue_copy_elems(type, pDst, NULL, 1);
		return 0;
	}
	return elem_convert(p->valueType, p->attributes, p->data, type, 0, NULL, pDst);
}

NResult nvalue_to_string(HNObject hValue, HNString *phValue)
{
	return nvalue_to(hValue, &T_String, phValue);
}

/* Reads a value converted to t into pDst (attributes and format of the call). */
static NResult value_read(HNObject h, NTypeObj *t, uint32_t attributes, HNString hFormat, void *pDst)
{
	NValueObj *p = (NValueObj *)h;
	char *format;
	NResult result = check_scalar(h);
	if (result < 0) return result;
	if (!pDst) return ncore_error_null("pValue");
	if (!p->size) return nvalue_to(h, t, pDst);
	format = hFormat ? nstr_to_a(hFormat) : NULL;
	result = elem_convert(p->valueType, p->attributes, p->data, t, attributes, format, pDst);
	free(format);
	return result;
}

static NResult array_elem(HNObject h, int32_t index, void **ppElem)
{
	NArrayObj *p = (NArrayObj *)h;
	NResult result = ncore_check_type(h, &T_Array, "hArray");
	if (result < 0) return result;
	if (index < 0 || index >= p->count) return ncore_error_param(N_E_INDEX_OUT_OF_RANGE, "index", "Index %d is out of range [0, %d)", index, p->count);
	*ppElem = (char *)p->data + p->elementSize * (size_t)index;
	return 0;
}

static NResult array_read(HNObject h, int32_t index, NTypeObj *t, uint32_t attributes, HNString hFormat, void *pDst)
{
	void *elem;
	char *format;
	NResult result = array_elem(h, index, &elem);
	if (result < 0) return result;
	if (!pDst) return ncore_error_null("pValue");
	format = hFormat ? nstr_to_a(hFormat) : NULL;
	result = elem_convert(((NArrayObj *)h)->valueType, ((NArrayObj *)h)->attributes, elem, t, attributes, format, pDst);
	free(format);
	return result;
}

/* Copies every element converted to t into dst (elements of outSize bytes, at most length). */
static NResult array_copy(HNObject h, NTypeObj *t, uint32_t attributes, HNString hFormat, void *dst, size_t outSize, int32_t length)
{
	NArrayObj *p = (NArrayObj *)h;
	NResult result = ncore_check_type(h, &T_Array, "hArray");
	int32_t i;
	char *format;
	if (result < 0) return result;
	if (length < 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "length", "length is negative");
	if (!dst && length && p->count) return ncore_error_null("arValues");
	format = hFormat ? nstr_to_a(hFormat) : NULL;
	for (i = 0; i < p->count && i < length && result >= 0; i++) {
		if (outSize == 1 && t == &T_Boolean) {
			NBool b = 0;
			result = elem_convert(p->valueType, p->attributes, (char *)p->data + p->elementSize * i, t, attributes, format, &b);
			((uint8_t *)dst)[i] = b != 0;
		} else {
			result = elem_convert(p->valueType, p->attributes, (char *)p->data + p->elementSize * i, t, attributes, format, (char *)dst + outSize * i);
		}
	}
	free(format);
	return result;
}

/* Equality and hashes of elements */

static NResult custom_equals(HNCallback hEquals, void *a, void *b, NBool *pResult)
{
	if (a == b) {
		*pResult = 1;
		return 0;
	}
	if (!a || !b || !hEquals || !hEquals->proc) {
		*pResult = 0;
		return 0;
	}
	return ((NResult (*)(void *, void *, NBool *, void *))hEquals->proc)(a, b, pResult, hEquals->param);
}

static NResult elems_equal(NTypeObj *t, HNCallback hEquals, const void *a, const void *b, size_t count, NBool *pResult)
{
	size_t i, size = nvalue_elem_size(t);
	NResult result = 0;
	*pResult = 1;
	for (i = 0; i < count && *pResult && result >= 0; i++) {
		const void *x = (const char *)a + size * i, *y = (const char *)b + size * i;
		if (hEquals) {
			result = custom_equals(hEquals, *(void *const *)x, *(void *const *)y, pResult);
			continue;
		}
		switch (nvalue_kind(t)) {
		case NVK_STRING: *pResult = nstr_cmp(*(const HNString *)x, *(const HNString *)y) == 0; break;
		case NVK_CALLBACK: *pResult = ncb_equals(*(const HNCallback *)x, *(const HNCallback *)y); break;
		case NVK_OBJECT: {
			HNObject o1 = *(const HNObject *)x, o2 = *(const HNObject *)y;
			NResult (*equals)(HNObject, HNObject, NBool *) = o1 && o2 && o1->type == o2->type ? NCORE_OP(o1->type, equals) : NULL;
			if (o1 == o2) *pResult = 1;
			else if (equals) result = equals(o1, o2, pResult);
			else *pResult = 0;
			break;
		}
		default:
			if (t->typeCode == N_TC_BOOLEAN) *pResult = (*(const int32_t *)x != 0) == (*(const int32_t *)y != 0);
			else *pResult = memcmp(x, y, size) == 0;
		}
	}
	return result;
}

static NResult elem_hash(NTypeObj *t, HNCallback hHash, const void *p, int32_t *pValue)
{
	uint32_t h = 2166136261u;
	size_t i, size = nvalue_elem_size(t);
	const uint8_t *bytes = p;
	*pValue = 0;
	if (hHash) {
		void *ptr = *(void *const *)p;
		if (!ptr || !hHash->proc) return 0;
		return ((NResult (*)(void *, int32_t *, void *))hHash->proc)(ptr, pValue, hHash->param);
	}
	switch (nvalue_kind(t)) {
	case NVK_STRING: {
		HNString s = *(const HNString *)p;
		bytes = s ? (const uint8_t *)s->chars : NULL;
		size = s ? s->length * sizeof(NWChar) : 0;
		break;
	}
	case NVK_CALLBACK:
		*pValue = ncb_hash(*(const HNCallback *)p);
		return 0;
	case NVK_OBJECT: {
		HNObject o = *(const HNObject *)p;
		NResult (*hash)(HNObject, int32_t *) = o ? NCORE_OP(o->type, hash) : NULL;
		if (hash) return hash(o, pValue);
		*pValue = (int32_t)((uintptr_t)o >> 4);
		return 0;
	}
	default:
		if (t->typeCode == N_TC_BOOLEAN) {
			*pValue = *(const int32_t *)p != 0;
			return 0;
		}
	}
	for (i = 0; i < size; i++) h = (h ^ bytes[i]) * 16777619u;
	*pValue = (int32_t)h;
	return 0;
}

/* Type operations of NValue and NArray */

static NResult value_equals(HNObject h, HNObject hOther, NBool *pResult)
{
	NValueObj *a = (NValueObj *)h, *b = (NValueObj *)hOther;
	*pResult = 0;
	if (a->valueType != b->valueType || a->size != b->size || !a->equalsCallback != !b->equalsCallback) return 0;
	if (!a->size) {
		*pResult = 1;
		return 0;
	}
	return elems_equal(a->valueType, a->equalsCallback, a->data, b->data, 1, pResult);
}

/* Values of one type compare as their equals sees them: equal values give 0, numbers compare by
 * value, strings by their characters; others (and arrays, which inherit this) by address. */
static NResult value_compare(HNObject h, HNObject hOther, int32_t *pResult)
{
	NValueObj *a = (NValueObj *)h, *b = (NValueObj *)hOther;
	int32_t code = a->valueType ? a->valueType->rootTypeCode : N_TC_NONE;
	int64_t i1 = 0, i2 = 0;
	uint64_t u1 = 0, u2 = 0;
	double r1 = 0, r2 = 0;
	NBool equal = 0, isReal;
	NResult result = h->type == &T_Value ? value_equals(h, hOther, &equal) : 0;
	if (result < 0) return result;
	*pResult = equal ? 0 : h < hOther ? -1 : 1;
	if (equal || h->type != &T_Value || a->valueType != b->valueType || !a->size || !b->size || a->equalsCallback) return 0;
	if (nvalue_kind(a->valueType) == NVK_STRING) {
		*pResult = nstr_cmp(*(const HNString *)a->data, *(const HNString *)b->data);
	} else if (nvalue_kind(a->valueType) == NVK_PLAIN && (is_integer(code) || code == N_TC_SINGLE || code == N_TC_DOUBLE)) {
		read_number(code, a->data, &i1, &u1, &r1, &isReal);
		read_number(code, b->data, &i2, &u2, &r2, &isReal);
		if (isReal) *pResult = r1 < r2 ? -1 : r1 > r2 ? 1 : *pResult;
		else if (is_signed(code)) *pResult = i1 < i2 ? -1 : 1;
		else *pResult = u1 < u2 ? -1 : 1;
	}
	return 0;
}

static NResult array_equals(HNObject h, HNObject hOther, NBool *pResult)
{
	NArrayObj *a = (NArrayObj *)h, *b = (NArrayObj *)hOther;
	*pResult = 0;
	if (a->valueType != b->valueType || a->count != b->count || !a->equalsCallback != !b->equalsCallback) return 0;
	return elems_equal(a->valueType, a->equalsCallback, a->data, b->data, (size_t)a->count, pResult);
}

static NResult value_hash(HNObject h, int32_t *pValue)
{
	NValueObj *p = (NValueObj *)h;
	*pValue = 0;
	return p->size ? elem_hash(p->valueType, p->hashCallback, p->data, pValue) : 0;
}

static NResult array_hash(HNObject h, int32_t *pValue)
{
	NArrayObj *p = (NArrayObj *)h;
	int32_t i, value = 0, hash = 1;
	NResult result = 0;
	for (i = 0; i < p->count && result >= 0; i++) {
		result = elem_hash(p->valueType, p->hashCallback, (char *)p->data + p->elementSize * i, &value);
		hash = hash * 31 + value;
	}
	*pValue = hash;
	return result;
}

static NResult value_to_string(HNObject h, const NWChar *format, size_t formatLength, HNString *phValue)
{
	NValueObj *p = (NValueObj *)h;
	char *f = format ? nstr_chars_to_a(format, formatLength) : NULL;
	NResult result = 0;
	*phValue = NULL;
	if (p->size) result = elem_text(p->valueType, p->attributes, p->data, f, phValue);
	free(f);
	return result;
}

static NResult array_to_string(HNObject h, const NWChar *format, size_t formatLength, HNString *phValue)
{
	NArrayObj *p = (NArrayObj *)h;
	char *f = format ? nstr_chars_to_a(format, formatLength) : NULL;
	NTextBuf b = { 0 };
	NResult result = 0;
	int32_t i;
	tb_add(&b, "[");
	for (i = 0; i < p->count && result >= 0; i++) {
		HNString s = NULL;
		result = elem_text(p->valueType, p->attributes, (char *)p->data + p->elementSize * i, f, &s);
		if (result >= 0) {
			char *a = s ? nstr_to_a(s) : NULL;
			tb_add(&b, "%s%s", i ? ", " : "", a ? a : "null");
			free(a);
			nstr_free(s);
		}
	}
	tb_add(&b, "]");
	free(f);
	if (result < 0) {
		free(b.s);
		return result;
	}
	*phValue = tb_done(&b);
	return 0;
}

__attribute__((constructor)) static void values_init(void)
{
	T_Value.ops.dispose = value_dispose;
	T_Value.ops.equals = value_equals;
	T_Value.ops.compare = value_compare;
	T_Value.ops.hash = value_hash;
	T_Value.ops.toString = value_to_string;
	T_Array.ops.dispose = array_dispose;
	T_Array.ops.equals = array_equals;
	T_Array.ops.hash = array_hash;
	T_Array.ops.toString = array_to_string;
}

/* NValue creation */

static NResult value_out(NValueObj *p, HNObject *phValue)
{
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	*phValue = &p->hdr;
	return 0;
}

/* Creation and reading of the scalar kinds: VALUE_KIND(create, read, type, C type, argument type). */
#define VALUE_KIND(create, read, T, ctype, argType) \
	NCORE_API NResult create(argType value, uint32_t attributes, HNObject *phValue) \
	{ \
		ctype v = (ctype)value; \
		if (!phValue) return ncore_error_null("phValue"); \
		return value_out(nvalue_new(&T_##T, attributes, &v, sizeof(v)), phValue); \
	} \
	NCORE_API NResult read(HNObject h, uint32_t attributes, HNString hFormat, ctype *pValue) \
	{ \
		return value_read(h, &T_##T, attributes, hFormat, pValue); \
	}

VALUE_KIND(NValueCreateFromSByte, NValueToSByte, Int8, int8_t, int8_t)
VALUE_KIND(NValueCreateFromInt16, NValueToInt16, Int16, int16_t, int16_t)
VALUE_KIND(NValueCreateFromInt32, NValueToInt32, Int32, int32_t, int32_t)
VALUE_KIND(NValueCreateFromInt64, NValueToInt64, Int64, int64_t, int64_t)
VALUE_KIND(NValueCreateFromSingle, NValueToSingle, Single, float, float)
VALUE_KIND(NValueCreateFromDouble, NValueToDouble, Double, double, double)
VALUE_KIND(NValueCreateFromSSizeType, NValueToSSizeType, SSizeType, int64_t, int64_t)
VALUE_KIND(NValueCreateFromPointer, NValueToPointer, Pointer, uintptr_t, void *)
VALUE_KIND(NValueCreateFromResult, NValueToResult, Result, int32_t, int32_t)
VALUE_KIND(NValueCreateFromChar, NValueToCharW, WChar, NWChar, uint32_t)

NCORE_API NResult NValueCreateFromBoolean(int32_t value, uint32_t attributes, HNObject *phValue)
{
	NBool v = (value & 0xFF) != 0;
	if (!phValue) return ncore_error_null("phValue");
	return value_out(nvalue_new(&T_Boolean, attributes, &v, sizeof(v)), phValue);
}

NCORE_API NResult NValueCreateFromStringN(HNString hValue, uint32_t attributes, HNObject *phValue)
{
	if (!phValue) return ncore_error_null("phValue");
	return value_out(nvalue_new(&T_String, attributes, &hValue, sizeof(hValue)), phValue);
}

NCORE_API NResult NValueCreateFromObject(HNObject hType, HNObject hValue, uint32_t attributes, HNObject *phValue)
{
	NTypeObj *t;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	if (nvalue_kind(t) != NVK_OBJECT) return ncore_error_param(N_E_ARGUMENT, "hType", "%s is not an object type", t->name);
	if (hValue && !ncore_is(hValue, t)) return ncore_error_param(N_E_INVALID_CAST, "hValue", "%s is not of type %s", hValue->type->name, t->name);
	return value_out(nvalue_new(t, attributes, &hValue, sizeof(hValue)), phValue);
}

NCORE_API NResult NValueCreateFromCallback(HNObject hType, HNCallback hValue, uint32_t attributes, HNObject *phValue)
{
	NTypeObj *t;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	if (nvalue_kind(t) != NVK_CALLBACK) return ncore_error_param(N_E_ARGUMENT, "hType", "%s is not a callback type", t->name);
	return value_out(nvalue_new(t, attributes, &hValue, sizeof(hValue)), phValue);
}

NCORE_API NResult NValueCreate(HNObject hType, const void *pValue, size_t size, void *pfnFree, uint32_t attributes, HNObject *phValue)
{
	NTypeObj *t;
	NResult result = check_type(hType, &t);
	(void)pfnFree;
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	if (!nvalue_elem_size(t) || size != nvalue_elem_size(t))
		return ncore_error_param(N_E_ARGUMENT, "size", "A value of type %s takes %zu bytes, not %zu", t->name, nvalue_elem_size(t), size);
	if (!pValue) return ncore_error_null("pValue");
	return value_out(nvalue_new(t, attributes, pValue, size), phValue);
}

NCORE_API NResult NValueCreateCustomN(void *pValue, HNCallback hFree, HNCallback hGetHashCode, HNCallback hEquals, uint32_t attributes, HNObject *phValue)
{
	NValueObj *p;
	if (!phValue) return ncore_error_null("phValue");
	p = nvalue_new(&T_Pointer, attributes, &pValue, sizeof(pValue));
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	p->freeCallback = ncb_clone(hFree);
	p->hashCallback = ncb_clone(hGetHashCode);
	p->equalsCallback = ncb_clone(hEquals);
	return value_out(p, phValue);
}

NCORE_API NResult NValueChangeType(HNObject hSrc, HNObject hType, uint32_t attributes, HNString hFormat, HNObject *phValue)
{
	NTypeObj *t;
	NValueObj *p;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	if (!hSrc) return 0;
	if (!nvalue_elem_size(t)) return ncore_error_param(N_E_ARGUMENT, "hType", "%s has no values", t->name);
	p = nvalue_new(t, attributes, NULL, nvalue_elem_size(t));
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	result = value_read(hSrc, t, attributes, hFormat, p->data);
	if (result < 0) {
		memset(p->data, 0, p->size);
		ncore_unref(&p->hdr);
		return result;
	}
	*phValue = &p->hdr;
	return 0;
}

/* NValue information */

NCORE_API NResult NValueGetValueType(HNObject h, HNObject *phValue)
{
	NResult result = check_value(h);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = (HNObject)BOX(h, valueType);
	return 0;
}

NCORE_API NResult NValueGetAttributes(HNObject h, uint32_t *pValue)
{
	NResult result = check_value(h);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = BOX(h, attributes) & NA_DECLARED;
	return 0;
}

NCORE_API NResult NValueGetFree(HNObject h, HNCallback *phValue)
{
	NResult result = check_value(h);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = ncb_clone(BOX(h, freeCallback));
	return 0;
}

NCORE_API NResult NValueGetPtr(HNObject h, void **pValue)
{
	NResult result = check_value(h);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = BOX(h, data);
	return 0;
}

NCORE_API NResult NValueGetSize(HNObject h, size_t *pValue)
{
	NResult result = check_value(h);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = is_array(h) ? ((NArrayObj *)h)->elementSize * (size_t)((NArrayObj *)h)->count : ((NValueObj *)h)->size;
	return 0;
}

NCORE_API NResult NValueGetTypeCode(HNObject h, int32_t *pValue)
{
	NResult result = check_value(h);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = BOX(h, valueType)->typeCode;
	return 0;
}

/* NValue readers */

NCORE_API NResult NValueToCharA(HNObject h, uint32_t attributes, HNString hFormat, char *pValue)
{
	return value_read(h, &T_AChar, attributes, hFormat, pValue);
}

NCORE_API NResult NValueToString(HNObject h, uint32_t attributes, HNString hFormat, HNString *phValue)
{
	return value_read(h, &T_String, attributes, hFormat, phValue);
}

NCORE_API NResult NValueToBoolean(HNObject h, uint32_t attributes, HNString hFormat, uint8_t *pValue)
{
	NBool value = 0;
	NResult result = value_read(h, &T_Boolean, attributes, hFormat, pValue ? &value : NULL);
	if (result >= 0) *pValue = value != 0;
	return result;
}

NCORE_API NResult NValueToObject(HNObject h, HNObject hType, uint32_t attributes, HNString hFormat, HNObject *phValue)
{
	NTypeObj *t;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	if (nvalue_kind(t) != NVK_OBJECT) return ncore_error_param(N_E_ARGUMENT, "hType", "%s is not an object type", t->name);
	return value_read(h, t, attributes, hFormat, phValue);
}

NCORE_API NResult NValueToValue(HNObject h, HNObject hType, uint32_t attributes, HNString hFormat, void *pValue, size_t size)
{
	NTypeObj *t;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	if (!nvalue_elem_size(t) || size != nvalue_elem_size(t))
		return ncore_error_param(N_E_ARGUMENT, "size", "A value of type %s takes %zu bytes, not %zu", t->name, nvalue_elem_size(t), size);
	return value_read(h, t, attributes, hFormat, pValue);
}

/* NArray creation */

static NResult array_out(NArrayObj *p, HNObject *phArray)
{
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	*phArray = &p->hdr;
	return 0;
}

static NResult check_count(const void *arValues, int32_t count, HNObject *phArray)
{
	if (!phArray) return ncore_error_null("phArray");
	if (count < 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "length", "length is negative");
	if (count && !arValues) return ncore_error_null("arValues");
	return 0;
}

/* ARRAY_CREATE(create1, create2, type1, C type1, type2, C type2): copies of Java arrays. */
#define ARRAY_CREATE_ONE(create, T, ctype) \
	NCORE_API NResult create(const ctype *arValues, int32_t length, uint32_t attributes, HNObject *phArray) \
	{ \
		NResult result = check_count(arValues, length, phArray); \
		if (result < 0) return result; \
		return array_out(narray_new(&T_##T, attributes, arValues, length), phArray); \
	}
#define ARRAY_CREATE(create1, create2, T1, ctype1, T2, ctype2) ARRAY_CREATE_ONE(create1, T1, ctype1) ARRAY_CREATE_ONE(create2, T2, ctype2)

ARRAY_CREATE(NArrayCreateFromSByteArray, NArrayCreateFromInt16Array, Int8, int8_t, Int16, int16_t)
ARRAY_CREATE(NArrayCreateFromInt32Array, NArrayCreateFromInt64Array, Int32, int32_t, Int64, int64_t)
ARRAY_CREATE(NArrayCreateFromSingleArray, NArrayCreateFromDoubleArray, Single, float, Double, double)
ARRAY_CREATE(NArrayCreateFromSSizeTypeArray, NArrayCreateFromPointerArray, SSizeType, int64_t, Pointer, void *)
ARRAY_CREATE(NArrayCreateFromResultArray, NArrayCreateFromCharArrayW, Result, int32_t, WChar, NWChar)

NCORE_API NResult NArrayCreateFromCharArrayA(const char *arValues, int32_t length, uint32_t attributes, HNObject *phArray)
{
	NResult result = check_count(arValues, length, phArray);
	if (result < 0) return result;
	return array_out(narray_new(&T_AChar, attributes, arValues, length), phArray);
}


NCORE_API NResult NArrayCreateFromBooleanArray(const uint8_t *arValues, int32_t length, uint32_t attributes, HNObject *phArray)
{
	NArrayObj *p;
	int32_t i;
	NResult result = check_count(arValues, length, phArray);
	if (result < 0) return result;
	p = narray_new(&T_Boolean, attributes, NULL, length);
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	for (i = 0; i < length; i++) ((NBool *)p->data)[i] = arValues[i] != 0;
	return array_out(p, phArray);
}

/* A new array of t from arValues; with PROMOTE_VALUE the buffer and its content are taken over. */
static NResult array_create(NTypeObj *t, void *arValues, int32_t length, uint32_t attributes, HNObject *phArray)
{
	if (attributes & NA_PROMOTE_VALUE) return array_out(narray_adopt(t, attributes, arValues, length), phArray);
	return array_out(narray_new(t, attributes, arValues, length), phArray);
}

NCORE_API NResult NArrayCreate(HNObject hType, void *arValues, size_t valuesSize, int32_t length, uint32_t attributes, HNObject *phArray)
{
	NTypeObj *t;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	result = check_count(arValues, length, phArray);
	if (result < 0) return result;
	if (!nvalue_elem_size(t) || valuesSize != nvalue_elem_size(t) * (size_t)length)
		return ncore_error_param(N_E_ARGUMENT, "valuesSize", "%d values of type %s take %zu bytes, not %zu", length, t->name, nvalue_elem_size(t) * (size_t)length, valuesSize);
	return array_create(t, arValues, length, attributes, phArray);
}

NCORE_API NResult NArrayCreateFromStringArrayN(HNString *arValues, int32_t length, uint32_t attributes, HNObject *phArray)
{
	NResult result = check_count(arValues, length, phArray);
	if (result < 0) return result;
	return array_create(&T_String, arValues, length, attributes, phArray);
}

NCORE_API NResult NArrayCreateFromObjectArray(HNObject hType, HNObject *arValues, int32_t length, uint32_t attributes, HNObject *phArray)
{
	NTypeObj *t;
	int32_t i;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	result = check_count(arValues, length, phArray);
	if (result < 0) return result;
	if (nvalue_kind(t) != NVK_OBJECT) return ncore_error_param(N_E_ARGUMENT, "hType", "%s is not an object type", t->name);
	for (i = 0; i < length; i++) {
		if (arValues[i] && !ncore_is(arValues[i], t))
			return ncore_error_param(N_E_INVALID_CAST, "arValues", "%s is not of type %s", arValues[i]->type->name, t->name);
	}
	return array_create(t, arValues, length, attributes, phArray);
}

NCORE_API NResult NArrayCreateCustomN(void **arValues, int32_t length, HNCallback hFree, HNCallback hGetHashCode, HNCallback hEquals,
	uint32_t attributes, HNObject *phArray)
{
	NArrayObj *p;
	NResult result = check_count(arValues, length, phArray);
	if (result < 0) return result;
	p = (attributes & NA_PROMOTE_VALUE) ? narray_adopt(&T_Pointer, attributes, arValues, length) : narray_new(&T_Pointer, attributes, arValues, length);
	if (!p) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	p->freeCallback = ncb_clone(hFree);
	p->hashCallback = ncb_clone(hGetHashCode);
	p->equalsCallback = ncb_clone(hEquals);
	return array_out(p, phArray);
}

/* NArray readers */

NCORE_API NResult NArrayGetLength(HNObject h, int32_t *pValue)
{
	NResult result = ncore_check_type(h, &T_Array, "hArray");
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = ((NArrayObj *)h)->count;
	return 0;
}

NCORE_API NResult NArrayGetValue(HNObject h, int32_t index, HNObject *phValue)
{
	void *elem;
	NArrayObj *p = (NArrayObj *)h;
	NResult result = array_elem(h, index, &elem);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	return value_out(nvalue_new(p->valueType, p->attributes, elem, p->elementSize), phValue);
}

/* ARRAY_READ(copy, get, type, C type): NArrayCopyTo<X>Array and NArrayGetValueAs<X>. */
#define ARRAY_READ(copy, get, T, ctype) \
	NCORE_API NResult copy(HNObject h, uint32_t attributes, HNString hFormat, ctype *arValues, int32_t length) \
	{ \
		return array_copy(h, &T_##T, attributes, hFormat, arValues, sizeof(ctype), length); \
	} \
	NCORE_API NResult get(HNObject h, int32_t index, uint32_t attributes, HNString hFormat, ctype *pValue) \
	{ \
		return array_read(h, index, &T_##T, attributes, hFormat, pValue); \
	}

ARRAY_READ(NArrayCopyToSByteArray, NArrayGetValueAsSByte, Int8, int8_t)
ARRAY_READ(NArrayCopyToInt16Array, NArrayGetValueAsInt16, Int16, int16_t)
ARRAY_READ(NArrayCopyToInt32Array, NArrayGetValueAsInt32, Int32, int32_t)
ARRAY_READ(NArrayCopyToInt64Array, NArrayGetValueAsInt64, Int64, int64_t)
ARRAY_READ(NArrayCopyToSingleArray, NArrayGetValueAsSingle, Single, float)
ARRAY_READ(NArrayCopyToDoubleArray, NArrayGetValueAsDouble, Double, double)
ARRAY_READ(NArrayCopyToSSizeTypeArray, NArrayGetValueAsSSizeType, SSizeType, int64_t)
ARRAY_READ(NArrayCopyToPointerArray, NArrayGetValueAsPointer, Pointer, void *)
ARRAY_READ(NArrayCopyToResultArray, NArrayGetValueAsResult, Result, int32_t)
ARRAY_READ(NArrayCopyToCharArrayA, NArrayGetValueAsCharA, AChar, char)
ARRAY_READ(NArrayCopyToCharArrayW, NArrayGetValueAsCharW, WChar, NWChar)
ARRAY_READ(NArrayCopyToStringArray, NArrayGetValueAsString, String, HNString)



NCORE_API NResult NArrayCopyToBooleanArray(HNObject h, uint32_t attributes, HNString hFormat, uint8_t *arValues, int32_t length)
{
	return array_copy(h, &T_Boolean, attributes, hFormat, arValues, 1, length);
}


NCORE_API NResult NArrayCopyToObjectArray(HNObject h, HNObject hType, uint32_t attributes, HNString hFormat, HNObject *arValues, int32_t length)
{
	NTypeObj *t;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	if (nvalue_kind(t) != NVK_OBJECT) return ncore_error_param(N_E_ARGUMENT, "hType", "%s is not an object type", t->name);
	return array_copy(h, t, attributes, hFormat, arValues, sizeof(HNObject), length);
}

NCORE_API NResult NArrayCopyTo(HNObject h, HNObject hType, uint32_t attributes, HNString hFormat, void *arValues, size_t valuesSize, int32_t length)
{
	NTypeObj *t;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	if (!nvalue_elem_size(t) || length < 0 || valuesSize < nvalue_elem_size(t) * (size_t)length)
		return ncore_error_param(N_E_ARGUMENT, "valuesSize", "%d values of type %s take %zu bytes, not %zu", length, t->name, nvalue_elem_size(t) * (size_t)(length > 0 ? length : 0), valuesSize);
	return array_copy(h, t, attributes, hFormat, arValues, nvalue_elem_size(t), length);
}




NCORE_API NResult NArrayGetValueAsBoolean(HNObject h, int32_t index, uint32_t attributes, HNString hFormat, uint8_t *pValue)
{
	NBool value = 0;
	NResult result = array_read(h, index, &T_Boolean, attributes, hFormat, pValue ? &value : NULL);
	if (result >= 0) *pValue = value != 0;
	return result;
}

NCORE_API NResult NArrayGetValueAsObject(HNObject h, int32_t index, HNObject hType, uint32_t attributes, HNString hFormat, HNObject *phValue)
{
	NTypeObj *t;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	if (nvalue_kind(t) != NVK_OBJECT) return ncore_error_param(N_E_ARGUMENT, "hType", "%s is not an object type", t->name);
	return array_read(h, index, t, attributes, hFormat, phValue);
}

NCORE_API NResult NArrayGetValueAs(HNObject h, int32_t index, HNObject hType, uint32_t attributes, HNString hFormat, void *pValue, size_t valueSize)
{
	NTypeObj *t;
	NResult result = check_type(hType, &t);
	if (result < 0) return result;
	if (!nvalue_elem_size(t) || valueSize != nvalue_elem_size(t))
		return ncore_error_param(N_E_ARGUMENT, "valueSize", "A value of type %s takes %zu bytes, not %zu", t->name, nvalue_elem_size(t), valueSize);
	return array_read(h, index, t, attributes, hFormat, pValue);
}

/* Rationals */

NCORE_API NResult NRationalToStringN(const int32_t *pValue, HNString hFormat, HNString *phValue)
{
	(void)hFormat;
	if (!pValue) return ncore_error_null("value");
	if (!phValue) return ncore_error_null("phValue");
	*phValue = nstr_printf("%d/%d", pValue[0], pValue[1]);
	return 0;
}

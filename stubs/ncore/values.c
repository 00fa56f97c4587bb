/*
 * Stand-in for the native core runtime: NValue and NArray objects, the boxes that carry values
 * of any type across the API.
 */
#include "ncore.h"

#include <stdlib.h>
#include <string.h>

int nvalue_kind(NTypeObj *t)
{
	if (!t) return NVK_PLAIN;
	if (t->typeCode == N_TC_STRING) return NVK_STRING;
	if (t->typeFlags & NTF_CALLBACK) return NVK_CALLBACK;
	if (t->typeFlags & NTF_OBJECT) return NVK_OBJECT;
	return NVK_PLAIN;
}

size_t nvalue_elem_size(NTypeObj *t)
{
	return (t->typeFlags & NTF_OBJECT) ? sizeof(void *) : t->valueSize;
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
	default:
		if (src) memcpy(dst, src, nvalue_elem_size(t) * count);
		else memset(dst, 0, nvalue_elem_size(t) * count);
	}
}

void nvalue_free_elems(NTypeObj *t, void *data, size_t count)
{
	size_t i;
	if (!data) return;
	for (i = 0; i < count; i++) {
		switch (nvalue_kind(t)) {
		case NVK_STRING: nstr_free(((HNString *)data)[i]); break;
		case NVK_OBJECT: ncore_unref(((HNObject *)data)[i]); break;
		case NVK_CALLBACK: ncb_free(((HNCallback *)data)[i]); break;
		default: return;
		}
	}
}

static void value_dispose(HNObject h)
{
	NValueObj *p = (NValueObj *)h;
	if (p->valueType && p->size) nvalue_free_elems(p->valueType, p->data, 1);
	free(p->data);
}

static void array_dispose(HNObject h)
{
	NArrayObj *p = (NArrayObj *)h;
	nvalue_free_elems(p->valueType, p->data, (size_t)p->count);
	free(p->data);
}

__attribute__((constructor)) static void values_init(void)
{
	T_Value.ops.dispose = value_dispose;
	T_Array.ops.dispose = array_dispose;
}

NValueObj *nvalue_new(NTypeObj *t, uint32_t attributes, const void *src, size_t size)
{
	NValueObj *p = ncore_obj_new(&T_Value, sizeof(NValueObj));
	if (!p) return NULL;
	p->valueType = t;
	p->attributes = attributes;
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
	p->attributes = attributes;
	p->count = count;
	p->elementSize = nvalue_elem_size(t);
	p->data = calloc(count > 0 ? count : 1, p->elementSize ? p->elementSize : 1);
	nvalue_copy_elems(t, p->data, src, (size_t)count);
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

static NBool is_signed(int32_t code)
{
	return code == N_TC_SBYTE || code == N_TC_INT16 || code == N_TC_INT32 || code == N_TC_INT64 || code == N_TC_SSIZE || code == N_TC_RESULT;
}

static NBool is_integer(int32_t code)
{
	return (code >= N_TC_BYTE && code <= N_TC_INT64) || code == N_TC_SIZE || code == N_TC_SSIZE || code == N_TC_RESULT
		|| code == N_TC_BOOLEAN || code == N_TC_ACHAR || code == N_TC_WCHAR || code == N_TC_POINTER;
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
	case N_TC_BOOLEAN: *pInt = *(const int32_t *)p != 0; break;
	case N_TC_UINT64: case N_TC_SIZE: case N_TC_POINTER: *pUInt = *(const uint64_t *)p; *pInt = (int64_t)*pUInt; break;
	case N_TC_INT64: case N_TC_SSIZE: *pInt = *(const int64_t *)p; break;
	case N_TC_SINGLE: *pReal = *(const float *)p; *pIsReal = 1; break;
	case N_TC_DOUBLE: *pReal = *(const double *)p; *pIsReal = 1; break;
	}
	if (!*pIsReal && is_signed(code)) *pUInt = (uint64_t)*pInt;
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
		if (r != r || r < -9.2233720368547758e18 || r >= 1.8446744073709552e19) return ncore_error(N_E_OVERFLOW, "Value was either too large or too small");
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
	if (negative ? i < min : u > max) return ncore_error(N_E_OVERFLOW, "Value was either too large or too small");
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

NResult nvalue_to(HNObject hValue, NTypeObj *type, void *pDst)
{
	NValueObj *p = (NValueObj *)hValue;
	NResult result = ncore_check_type(hValue, &T_Value, "hValue");
	if (result < 0) return result;
	if (ncore_is(hValue, &T_Array)) return ncore_error(N_E_INVALID_CAST, "An array can not be read as %s", type->name);
	if (p->valueType == type || (p->valueType && (type->typeFlags & NTF_OBJECT) && ncore_is_type(p->valueType, type))) {
		nvalue_copy_elems(type, pDst, p->data, 1);
		return 0;
	}
	if (!p->size) {
		if (nvalue_kind(type) != NVK_PLAIN) {
			nvalue_copy_elems(type, pDst, NULL, 1);
			return 0;
		}
		return ncore_error(N_E_INVALID_CAST, "A null value can not be read as %s", type->name);
	}
	if ((type->typeFlags & (NTF_PRIMITIVE | NTF_ENUM)) && (p->valueType->typeFlags & (NTF_PRIMITIVE | NTF_ENUM))
			&& p->valueType->rootTypeCode != N_TC_POINTER && type->rootTypeCode != N_TC_POINTER) {
		return nvalue_convert(p->valueType->rootTypeCode, p->data, type->rootTypeCode, pDst);
	}
	return ncore_error(N_E_INVALID_CAST, "A value of type %s can not be read as %s", p->valueType->name, type->name);
}

NResult nvalue_to_string(HNObject hValue, HNString *phValue)
{
	return nvalue_to(hValue, &T_String, phValue);
}

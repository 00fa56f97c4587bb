/*
 * Stand-in for the native core runtime: the calling thread's last error, kept as an NError
 * object that lang.NError reads.
 */
#include "ncore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	NObjectHdr hdr;
	NResult code;
	HNString message, param, callStack;
	int32_t externalError;
	void *throwable;
	void (*throwableFreeProc)(void *param, void *reserved);
	HNObject inner;            /* an inner NError, or NULL */
} NErrorObj;

static __thread HNObject lastError;

static void error_dispose(HNObject h)
{
	NErrorObj *p = (NErrorObj *)h;
	nstr_free(p->message);
	nstr_free(p->param);
	nstr_free(p->callStack);
	if (p->throwable && p->throwableFreeProc) p->throwableFreeProc(p->throwable, NULL);
	ncore_unref(p->inner);
}

__attribute__((constructor)) static void error_init(void)
{
	T_Error.ops.dispose = error_dispose;
}

static NResult set_last(NResult code, HNString hMessage, HNString hParam, int32_t externalError, void *throwable, void *freeProc)
{
	NErrorObj *p = ncore_obj_new(&T_Error, sizeof(NErrorObj));
	if (!p) return code;
	p->code = code;
	p->message = hMessage;
	p->param = hParam;
	p->externalError = externalError;
	p->throwable = throwable;
	p->throwableFreeProc = freeProc;
	ncore_unref(lastError);
	lastError = &p->hdr;
	return code;
}

static NResult verror(NResult code, const char *param, const char *format, va_list args)
{
	char buffer[1024];
	vsnprintf(buffer, sizeof(buffer), format, args);
	return set_last(code, nstr_from_a(buffer), nstr_from_a(param), 0, NULL, NULL);
}

NResult ncore_error(NResult code, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	code = verror(code, NULL, format, args);
	va_end(args);
	return code;
}

NResult ncore_error_param(NResult code, const char *param, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	code = verror(code, param, format, args);
	va_end(args);
	return code;
}

NResult ncore_error_null(const char *paramName)
{
	return ncore_error_param(N_E_ARGUMENT_NULL, paramName, "Value cannot be null");
}

/* Sets the last error with hInner (referenced) as its inner error; returns code. */
NResult ncore_error_inner(NResult code, HNObject hInner, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	code = verror(code, NULL, format, args);
	va_end(args);
	if (lastError && lastError->type == &T_Error) ((NErrorObj *)lastError)->inner = ncore_ref(hInner);
	return code;
}

void ncore_error_clear(void)
{
	ncore_unref(lastError);
	lastError = NULL;
}

NCORE_API NResult NErrorGetLast(HNObject *phError)
{
	if (!phError) return N_E_ARGUMENT_NULL;
	*phError = ncore_ref(lastError);
	return 0;
}

NCORE_API void NErrorClearLast(void)
{
	ncore_error_clear();
}

NCORE_API NResult NErrorSetLastN(NResult code, HNString hMessage, HNString hParam, int32_t externalError, void *throwable, void *freeProc)
{
	return set_last(code, nstr_clone(hMessage), nstr_clone(hParam), externalError, throwable, freeProc);
}

NCORE_API NResult NErrorGetInfoN(HNObject hError, int32_t *pCode, HNString *phMessage, HNString *phParam, int32_t *pExternalError,
		HNString *phCallStack, void **pThrowable, HNObject **parhInnerErrors, int32_t *pInnerErrorCount)
{
	NErrorObj *p = (NErrorObj *)hError;
	NResult result = ncore_check_type(hError, &T_Error, "hError");
	if (result < 0) return result;
	if (pCode) *pCode = p->code;
	if (phMessage) *phMessage = nstr_clone(p->message);
	if (phParam) *phParam = nstr_clone(p->param);
	if (pExternalError) *pExternalError = p->externalError;
	if (phCallStack) *phCallStack = nstr_clone(p->callStack);
	if (pThrowable) *pThrowable = p->throwable;
	if (parhInnerErrors && pInnerErrorCount) return ncore_out_array(&p->inner, p->inner ? 1 : 0, parhInnerErrors, pInnerErrorCount);
	return 0;
}

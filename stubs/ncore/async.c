/*
 * Stand-in for the native core runtime: asynchronous operations (NAsyncOperation) run on a real
 * background thread, and the method that starts one.
 *
 * An operation starts at once with status STARTED (1) and ends once, in one of COMPLETED (2, with
 * its result value), CANCELED (3) or FAULTED (4, with its error, an NError); NONE (0) is never
 * seen because operations start when they are made. Its thread waits the operation's delay, then
 * does the work unless the operation was canceled meanwhile. Cancel takes effect at once in both
 * modes (the thread only stops waiting); on an ended operation it changes nothing.
 * Completed listeners, NResult proc(HNObject hAsyncOperation, void *param), are told once, on the
 * thread that ended the operation (the worker, or the one that canceled); a listener added after
 * the end is told at once by AddCompleted, which returns the listener's result.
 * GetResult of a COMPLETED operation gives its value (+1, NULL for null); of a FAULTED one fails
 * with -33 (aggregate) whose inner error is the operation's error; of a CANCELED one with -34; of
 * a running one with -7. WaitAny/WaitAnyTimed give the index of the first ended operation; a
 * timeout of -1 waits without end, 0 only looks, and when the time runs out the call succeeds with
 * index -1.
 *
 * The operation source, a method for a type's method table (NObject.invoke reaches it):
 *   DivideAsync(Int32 delayMilliseconds, Int32 dividend, Int32 divisor) -> NAsyncOperation
 * returns a started operation that completes after delayMilliseconds with the Int32
 * dividend / divisor (truncated toward zero). A divisor of 0 makes the operation end FAULTED with
 * error -10 (argument, param "divisor"), and MIN_VALUE / -1 with -8 (overflow); a negative delay
 * fails the call itself with -16 (argument out of range).
 */
#include "ncore.h"

#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <time.h>

#define AS_NONE 0
#define AS_STARTED 1
#define AS_COMPLETED 2
#define AS_CANCELED 3
#define AS_FAULTED 4

NCORE_API NResult NErrorGetLast(HNObject *phError); /* error.c */

typedef NResult (*AsyncWorkProc)(void *state, HNObject *phResult);

typedef struct {
	NObjectHdr hdr;
	int32_t status;            /* AS_*, changed under asyncLock */
	HNObject result, error;    /* +1 each */
	NListenerList *completed;
	int32_t delayMilliseconds;
	AsyncWorkProc work;
	void *state;               /* malloc'd, freed with the operation */
} NAsyncOpObj;

/* One lock and condition for all operations, so that a wait can watch several. */
static pthread_mutex_t asyncLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t asyncCond;

static void async_dispose(HNObject h)
{
	NAsyncOpObj *p = (NAsyncOpObj *)h;
	ncore_unref(p->result);
	ncore_unref(p->error);
	nlisteners_free(&p->completed);
	free(p->state);
}

__attribute__((constructor)) static void async_init(void)
{
	pthread_condattr_t attr;
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&asyncCond, &attr);
	pthread_condattr_destroy(&attr);
	T_AsyncOperation.ops.dispose = async_dispose;
}

static void deadline_after(int32_t milliseconds, struct timespec *t)
{
	clock_gettime(CLOCK_MONOTONIC, t);
	t->tv_sec += milliseconds / 1000;
	t->tv_nsec += (long)(milliseconds % 1000) * 1000000L;
	if (t->tv_nsec >= 1000000000L) {
		t->tv_sec++;
		t->tv_nsec -= 1000000000L;
	}
}

static void fire_completed(NAsyncOpObj *p, NListenerList *list)
{
	int32_t i;
	if (!list) return;
	ncore_ref(&p->hdr); /* a listener may dispose the caller's reference */
	for (i = 0; i < list->count; i++) ((NResult (*)(HNObject, void *))list->items[i]->proc)(&p->hdr, list->items[i]->param);
	nlisteners_free(&list);
	ncore_unref(&p->hdr);
}

/* Ends a started operation (taking over result and error); false when it had already ended. */
static NBool async_end(NAsyncOpObj *p, int32_t status, HNObject hResult, HNObject hError)
{
	NListenerList *list;
	pthread_mutex_lock(&asyncLock);
	if (p->status != AS_STARTED) {
		pthread_mutex_unlock(&asyncLock);
		ncore_unref(hResult);
		ncore_unref(hError);
		return 0;
	}
	p->status = status;
	p->result = hResult;
	p->error = hError;
	list = p->completed;
	p->completed = NULL;
	pthread_cond_broadcast(&asyncCond);
	pthread_mutex_unlock(&asyncLock);
	fire_completed(p, list);
	return 1;
}

static void *async_thread(void *arg)
{
	NAsyncOpObj *p = arg; /* the thread's own reference */
	struct timespec deadline;
	NBool run;
	deadline_after(p->delayMilliseconds, &deadline);
	pthread_mutex_lock(&asyncLock);
	while (p->status == AS_STARTED && pthread_cond_timedwait(&asyncCond, &asyncLock, &deadline) != ETIMEDOUT);
	run = p->status == AS_STARTED;
	pthread_mutex_unlock(&asyncLock);
	if (run) {
		HNObject hResult = NULL, hError = NULL;
		NResult result;
		ncore_error_clear();
		if ((result = p->work(p->state, &hResult)) < 0) {
			NErrorGetLast(&hError);
			if (!hError) {
				ncore_error(result, "The operation failed");
				NErrorGetLast(&hError);
			}
			async_end(p, AS_FAULTED, NULL, hError);
		} else async_end(p, AS_COMPLETED, hResult, NULL);
	}
	ncore_error_clear();
	ncore_unref(&p->hdr);
	return NULL;
}

/* Starts an operation that does work(state) after delayMilliseconds; state is freed with it. */
static NResult async_start(int32_t delayMilliseconds, AsyncWorkProc work, void *state, HNObject *phOperation)
{
	pthread_t thread;
	pthread_attr_t attr;
	int error;
	NAsyncOpObj *p = ncore_obj_new(&T_AsyncOperation, sizeof(NAsyncOpObj));
	if (!p) {
		free(state);
		return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	}
	p->status = AS_STARTED;
	p->delayMilliseconds = delayMilliseconds;
	p->work = work;
	p->state = state;
	ncore_ref(&p->hdr);
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	error = pthread_create(&thread, &attr, async_thread, p);
	pthread_attr_destroy(&attr);
	if (error) {
		ncore_unref(&p->hdr);
		ncore_unref(&p->hdr);
		return ncore_error(N_E_FAILED, "The operation's thread could not be started (error %d)", error);
	}
	*phOperation = &p->hdr;
	return 0;
}

#define ASYNC_BODY(h, pValue) \
	NAsyncOpObj *p = (NAsyncOpObj *)(h); \
	NResult result = ncore_check_type((h), &T_AsyncOperation, "hAsyncOperation"); \
	if (result < 0) return result; \
	if (!(pValue)) return ncore_error_null("pValue");

static int32_t status_of(NAsyncOpObj *p)
{
	int32_t status;
	pthread_mutex_lock(&asyncLock);
	status = p->status;
	pthread_mutex_unlock(&asyncLock);
	return status;
}

NCORE_API NResult NAsyncOperationGetStatus(HNObject h, int32_t *pValue)
{
	ASYNC_BODY(h, pValue);
	*pValue = status_of(p);
	return 0;
}

NCORE_API NResult NAsyncOperationIsCompleted(HNObject h, NBool *pValue)
{
	ASYNC_BODY(h, pValue);
	*pValue = status_of(p) >= AS_COMPLETED;
	return 0;
}

NCORE_API NResult NAsyncOperationIsCanceled(HNObject h, NBool *pValue)
{
	ASYNC_BODY(h, pValue);
	*pValue = status_of(p) == AS_CANCELED;
	return 0;
}

NCORE_API NResult NAsyncOperationIsFaulted(HNObject h, NBool *pValue)
{
	ASYNC_BODY(h, pValue);
	*pValue = status_of(p) == AS_FAULTED;
	return 0;
}

NCORE_API NResult NAsyncOperationGetError(HNObject h, HNObject *phValue)
{
	ASYNC_BODY(h, phValue);
	pthread_mutex_lock(&asyncLock);
	*phValue = ncore_ref(p->error);
	pthread_mutex_unlock(&asyncLock);
	return 0;
}

NCORE_API NResult NAsyncOperationGetResult(HNObject h, HNObject *phValue)
{
	int32_t status;
	ASYNC_BODY(h, phValue);
	pthread_mutex_lock(&asyncLock);
	status = p->status;
	*phValue = status == AS_COMPLETED ? ncore_ref(p->result) : NULL;
	if (status == AS_FAULTED) result = ncore_error_inner(N_E_AGGREGATE, p->error, "One or more errors occurred in the operation");
	pthread_mutex_unlock(&asyncLock);
	if (status == AS_CANCELED) return ncore_error(N_E_OPERATION_CANCELED, "The operation was canceled");
	if (status < AS_COMPLETED) return ncore_error(N_E_INVALID_OPERATION, "The operation has not completed");
	return result;
}

NCORE_API NResult NAsyncOperationCancel(HNObject h, NBool runSynchronously)
{
	NResult result = ncore_check_type(h, &T_AsyncOperation, "hAsyncOperation");
	(void)runSynchronously;
	if (result < 0) return result;
	async_end((NAsyncOpObj *)h, AS_CANCELED, NULL, NULL);
	return 0;
}

NCORE_API NResult NAsyncOperationWaitAnyTimed(HNObject *arh, int32_t count, int32_t timeoutMilliseconds, int32_t *pIndex)
{
	struct timespec deadline;
	NBool timedOut = 0;
	int32_t i, index = -1;
	NResult result;
	if (!arh) return ncore_error_null("arhAsyncOperations");
	if (!pIndex) return ncore_error_null("pIndex");
	if (count <= 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "count", "count must be positive");
	if (timeoutMilliseconds < -1)
		return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "timeoutMilliseconds", "The timeout must be -1 or more");
	for (i = 0; i < count; i++) {
		if ((result = ncore_check_type(arh[i], &T_AsyncOperation, "arhAsyncOperations")) < 0) return result;
	}
	if (timeoutMilliseconds > 0) deadline_after(timeoutMilliseconds, &deadline);
	pthread_mutex_lock(&asyncLock);
	for (;;) {
		for (i = 0; i < count && index < 0; i++) {
			if (((NAsyncOpObj *)arh[i])->status >= AS_COMPLETED) index = i;
		}
		if (index >= 0 || timedOut || timeoutMilliseconds == 0) break;
		if (timeoutMilliseconds < 0) pthread_cond_wait(&asyncCond, &asyncLock);
		else timedOut = pthread_cond_timedwait(&asyncCond, &asyncLock, &deadline) == ETIMEDOUT;
	}
	pthread_mutex_unlock(&asyncLock);
	*pIndex = index;
	return 0;
}

NCORE_API NResult NAsyncOperationWaitAny(HNObject *arh, int32_t count, int32_t *pIndex)
{
	return NAsyncOperationWaitAnyTimed(arh, count, -1, pIndex);
}

NCORE_API NResult NAsyncOperationAddCompleted(HNObject h, HNCallback hCallback)
{
	NAsyncOpObj *p = (NAsyncOpObj *)h;
	NResult result = ncore_check_type(h, &T_AsyncOperation, "hAsyncOperation");
	NBool ended;
	if (result < 0) return result;
	if (!hCallback) return ncore_error_null("hCallback");
	pthread_mutex_lock(&asyncLock);
	ended = p->status >= AS_COMPLETED;
	if (!ended) result = nlisteners_add(&p->completed, hCallback);
	pthread_mutex_unlock(&asyncLock);
	if (ended) {
		ncore_ref(h);
		result = ((NResult (*)(HNObject, void *))hCallback->proc)(h, hCallback->param);
		ncore_unref(h);
	}
	return result;
}

NCORE_API NResult NAsyncOperationRemoveCompleted(HNObject h, HNCallback hCallback)
{
	NAsyncOpObj *p = (NAsyncOpObj *)h;
	NResult result = ncore_check_type(h, &T_AsyncOperation, "hAsyncOperation");
	if (result < 0) return result;
	pthread_mutex_lock(&asyncLock);
	result = nlisteners_remove(&p->completed, hCallback);
	pthread_mutex_unlock(&asyncLock);
	return result;
}

/* DivideAsync */

typedef struct {
	int32_t dividend, divisor;
} DivideState;

static NResult divide_work(void *state, HNObject *phResult)
{
	DivideState *s = state;
	if (s->divisor == 0) return ncore_error_param(N_E_ARGUMENT, "divisor", "The divisor is zero");
	if (s->dividend == INT32_MIN && s->divisor == -1) return ncore_error(N_E_OVERFLOW, "The quotient overflows Int32");
	*phResult = nvalue_from_int32(s->dividend / s->divisor);
	return 0;
}

const NParameterDef ncore_divide_async_parameters[3] = {
	{ "delayMilliseconds", &T_Int32, 0 },
	{ "dividend", &T_Int32, 0 },
	{ "divisor", &T_Int32, 0 }
};

NResult ncore_divide_async(HNObject hObject, HNObject *arhParameters, int32_t parameterCount, HNObject *phResult)
{
	int32_t delay;
	DivideState *s;
	HNObject hOperation;
	NResult result;
	(void)hObject;
	if (!phResult) return ncore_error_null("phResult");
	if (parameterCount != 3 || !arhParameters) return ncore_error(N_E_ARGUMENT, "DivideAsync takes 3 parameters");
	if ((result = nvalue_to(arhParameters[0], &T_Int32, &delay)) < 0) return result;
	if (delay < 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "delayMilliseconds", "The delay is negative");
	s = malloc(sizeof(*s));
	if (!s) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	if ((result = nvalue_to(arhParameters[1], &T_Int32, &s->dividend)) < 0 || (result = nvalue_to(arhParameters[2], &T_Int32, &s->divisor)) < 0) {
		free(s);
		return result;
	}
	if ((result = async_start(delay, divide_work, s, &hOperation)) < 0) return result;
	*phResult = nvalue_from_object(hOperation);
	ncore_unref(hOperation);
	return 0;
}

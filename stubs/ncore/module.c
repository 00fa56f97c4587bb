/*
 * Stand-in for the native core runtime: modules. The core module describes this stand-in
 * library; modules written in Java register through NCoreRegisterModule. A shared library gives
 * its module to NModuleLoadFromFileN through an exported function
 *     NResult NModuleOf(HNObject *phModule)   (+1 module)
 * which this library exports too, so loading libNCore.so itself gives the core module.
 */
#define _GNU_SOURCE
#include "module.h"

#include <dlfcn.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t modulesLock = PTHREAD_MUTEX_INITIALIZER;
static HNObject *loadedModules;
static int32_t loadedModuleCount;
static NModuleObj *coreModule;

NResult ncore_types_all(NTypeObj ***parTypes, int32_t *pCount);
NResult NTypeGetTypeWithNameN(HNString hName, NBool mustExist, HNObject *phValue);

static void module_dispose(HNObject h)
{
	NModuleObj *p = (NModuleObj *)h;
	nstr_free(p->name);
	nstr_free(p->title);
	nstr_free(p->product);
	nstr_free(p->company);
	nstr_free(p->copyright);
	nstr_free(p->id);
	nstr_free(p->nativeId);
	nstr_free(p->fileName);
}

/* createInstance of NModule: a new empty module, boxed in an NValue as the callers unbox it. */
static NResult module_create(NTypeObj *type, uint32_t attributes, HNObject *phObject)
{
	HNObject hModule = ncore_obj_new(&T_Module, sizeof(NModuleObj));
	(void)type; (void)attributes;
	if (!hModule) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	*phObject = nvalue_from_object(hModule);
	ncore_unref(hModule);
	return 0;
}

static void add_loaded(HNObject h)
{
	loadedModules = realloc(loadedModules, sizeof(HNObject) * (loadedModuleCount + 1));
	loadedModules[loadedModuleCount++] = ncore_ref(h);
}

__attribute__((constructor)) static void module_init(void)
{
	Dl_info info;
	T_Module.ops.dispose = module_dispose;
	T_Module.ops.create = module_create;
	coreModule = ncore_obj_new(&T_Module, sizeof(NModuleObj));
	coreModule->name = nstr_from_a("NCore");
	coreModule->title = nstr_from_a("Native core stand-in");
	coreModule->product = nstr_from_a("NCore");
	coreModule->company = nstr_from_a("Pelnenor");
	coreModule->copyright = nstr_from_a("Copyright (C) Pelnenor");
	coreModule->id = nstr_from_a("NCore");
	coreModule->versionMajor = 1;
	if (dladdr((void *)module_init, &info) && info.dli_fname) coreModule->fileName = nstr_from_a(info.dli_fname);
	add_loaded(&coreModule->hdr);
	ncore_unref(&coreModule->hdr);
}

HNObject ncore_core_module(void)
{
	return &coreModule->hdr;
}

static NResult get_module(HNObject h, NModuleObj **pp)
{
	*pp = (NModuleObj *)h;
	return ncore_check_type(h, &T_Module, "hModule");
}

NCORE_API NResult NModuleOf(HNObject *phModule)
{
	if (!phModule) return ncore_error_null("phModule");
	*phModule = ncore_ref(ncore_core_module());
	return 0;
}

NCORE_API NResult NModuleGetLoadedModules(HNObject **parhValues, int32_t *pCount)
{
	NResult result;
	pthread_mutex_lock(&modulesLock);
	result = ncore_out_array(loadedModules, loadedModuleCount, parhValues, pCount);
	pthread_mutex_unlock(&modulesLock);
	return result;
}

NCORE_API NResult NCoreRegisterModule(void *proc, HNObject *phModule)
{
	HNObject hModule = NULL;
	NResult result = 0;
	int32_t i;
	if (!proc) return ncore_error_null("pModuleCreateProc");
	if (!phModule) return ncore_error_null("phModule");
	pthread_mutex_lock(&modulesLock);
	for (i = 0; i < loadedModuleCount; i++) {
		if (((NModuleObj *)loadedModules[i])->createProc == proc) hModule = ncore_ref(loadedModules[i]);
	}
	pthread_mutex_unlock(&modulesLock);
	if (!hModule) {
		result = ((NResult (*)(HNObject *))proc)(&hModule);
		if (result < 0) return result;
		if ((result = ncore_check_type(hModule, &T_Module, "hModule")) < 0) {
			ncore_unref(hModule);
			return result;
		}
		((NModuleObj *)hModule)->createProc = proc;
		pthread_mutex_lock(&modulesLock);
		add_loaded(hModule);
		pthread_mutex_unlock(&modulesLock);
	}
	*phModule = hModule;
	return 0;
}

NCORE_API NResult NModuleCreate(HNObject *phModule)
{
	if (!phModule) return ncore_error_null("phModule");
	*phModule = ncore_obj_new(&T_Module, sizeof(NModuleObj));
	return *phModule ? 0 : ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
}

NCORE_API NResult NModuleLoadFromFileN(HNString hFileName, HNObject *phModule)
{
	char *fileName;
	void *lib;
	NResult (*moduleOf)(HNObject *);
	NResult result;
	if (!hFileName) return ncore_error_null("hFileName");
	if (!phModule) return ncore_error_null("phModule");
	fileName = nstr_to_a(hFileName);
	lib = dlopen(fileName, RTLD_NOW);
	if (!lib) {
		result = ncore_error_param(N_E_DLL_NOT_FOUND, fileName, "Unable to load module: %s", dlerror());
	} else if (!(moduleOf = (NResult (*)(HNObject *))dlsym(lib, "NModuleOf"))) {
		result = ncore_error_param(-28, "NModuleOf", "%s does not export NModuleOf", fileName);
	} else {
		result = moduleOf(phModule);
	}
	free(fileName);
	return result;
}

NCORE_API NResult NModuleCheckInit(HNObject h, NBool lazy)
{
	NModuleObj *p;
	(void)lazy;
	return get_module(h, &p);
}

NCORE_API NResult NModuleGetDependences(HNObject h, HNObject *arhValues, int32_t valuesLength)
{
	NModuleObj *p;
	(void)arhValues; (void)valuesLength;
	return get_module(h, &p);
}

NCORE_API NResult NModuleGetActivatedN(HNObject h, HNString *phValue)
{
	NModuleObj *p;
	NResult result = get_module(h, &p);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	return 0;
}

#define MODULE_STRING(getName, setName, field) \
	NCORE_API NResult getName(HNObject h, HNString *phValue) \
	{ \
		NModuleObj *p; \
		NResult result = get_module(h, &p); \
		if (result < 0) return result; \
		return nstr_out(p->field, phValue); \
	} \
	NCORE_API NResult setName(HNObject h, HNString hValue) \
	{ \
		NModuleObj *p; \
		NResult result = get_module(h, &p); \
		if (result < 0) return result; \
		nstr_free(p->field); \
		p->field = nstr_clone(hValue); \
		return 0; \
	}

MODULE_STRING(NModuleGetNameN, NModuleSetNameN, name)
MODULE_STRING(NModuleGetTitleN, NModuleSetTitleN, title)
MODULE_STRING(NModuleGetProductN, NModuleSetProductN, product)
MODULE_STRING(NModuleGetCompanyN, NModuleSetCompanyN, company)
MODULE_STRING(NModuleGetCopyrightN, NModuleSetCopyrightN, copyright)
MODULE_STRING(NModuleGetId, NModuleSetIdN, id)
MODULE_STRING(NModuleGetNativeId, NModuleSetNativeIdN, nativeId)

NCORE_API NResult NModuleGetFileName(HNObject h, HNString *phValue)
{
	NModuleObj *p;
	NResult result = get_module(h, &p);
	if (result < 0) return result;
	return nstr_out(p->fileName, phValue);
}

#define MODULE_INT(getName, setName, field) \
	NCORE_API NResult getName(HNObject h, int32_t *pValue) \
	{ \
		NModuleObj *p; \
		NResult result = get_module(h, &p); \
		if (result < 0) return result; \
		if (!pValue) return ncore_error_null("pValue"); \
		*pValue = p->field; \
		return 0; \
	} \
	NCORE_API NResult setName(HNObject h, int32_t value) \
	{ \
		NModuleObj *p; \
		NResult result = get_module(h, &p); \
		if (result < 0) return result; \
		p->field = value; \
		return 0; \
	}

MODULE_INT(NModuleGetOptions, NModuleSetOptions, options)
MODULE_INT(NModuleGetVersionMajor, NModuleSetVersionMajor, versionMajor)
MODULE_INT(NModuleGetVersionMinor, NModuleSetVersionMinor, versionMinor)
MODULE_INT(NModuleGetVersionBuild, NModuleSetVersionBuild, versionBuild)
MODULE_INT(NModuleGetVersionRevision, NModuleSetVersionRevision, versionRevision)

/* The core module defines every type of the stand-in; other modules define none. */
static void defined_types(NModuleObj *p, NTypeObj ***parTypes, int32_t *pCount)
{
	*parTypes = NULL;
	*pCount = 0;
	if (p == coreModule) ncore_types_all(parTypes, pCount);
}

NCORE_API NResult NModuleGetDefinedTypeCount(HNObject h, int32_t *pValue)
{
	NModuleObj *p;
	NTypeObj **arTypes;
	NResult result = get_module(h, &p);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	defined_types(p, &arTypes, pValue);
	return 0;
}

NCORE_API NResult NModuleGetDefinedType(HNObject h, int32_t index, HNObject *phValue)
{
	NModuleObj *p;
	NTypeObj **arTypes;
	int32_t count;
	NResult result = get_module(h, &p);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	defined_types(p, &arTypes, &count);
	if (index < 0 || index >= count) return ncore_error_param(N_E_INDEX_OUT_OF_RANGE, "index", "Index %d is out of range", index);
	*phValue = (HNObject)arTypes[index];
	return 0;
}

NCORE_API NResult NModuleGetDefinedTypes(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	NModuleObj *p;
	NTypeObj **arTypes;
	int32_t count;
	NResult result = get_module(h, &p);
	if (result < 0) return result;
	defined_types(p, &arTypes, &count);
	return ncore_out_array((HNObject *)arTypes, count, parhValues, pCount);
}

NCORE_API NResult NModuleGetTypeWithNameN(HNObject h, HNString hName, NBool mustExist, HNObject *phValue)
{
	NModuleObj *p;
	NResult result = get_module(h, &p);
	if (result < 0) return result;
	if (p != coreModule) {
		if (!phValue) return ncore_error_null("phValue");
		*phValue = NULL;
		return mustExist ? ncore_error_param(N_E_ARGUMENT, "name", "The module defines no types") : 0;
	}
	return NTypeGetTypeWithNameN(hName, mustExist, phValue);
}

NCORE_API NResult NModuleCreateInstanceN(HNObject h, HNString hName, int32_t attributes, HNObject *phValue)
{
	NModuleObj *p;
	HNObject hType;
	NResult (*create)(NTypeObj *, uint32_t, HNObject *);
	NResult result = get_module(h, &p);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	if ((result = NModuleGetTypeWithNameN(h, hName, 1, &hType)) < 0) return result;
	create = NCORE_OP((NTypeObj *)hType, create);
	if (!create) return ncore_error(N_E_INVALID_OPERATION, "Instances of %s can not be created", ((NTypeObj *)hType)->name);
	return create((NTypeObj *)hType, (uint32_t)attributes, phValue);
}

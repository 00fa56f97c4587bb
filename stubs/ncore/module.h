/*
 * Stand-in for the native core runtime: the module object of module.c, for area files whose
 * objects are modules (a plugin module starts with an NModuleObj, so the NModule functions work
 * on it; its type derives from NModule).
 */
#ifndef NCORE_MODULE_H
#define NCORE_MODULE_H

#include "ncore.h"

typedef struct {
	NObjectHdr hdr;
	HNString name, title, product, company, copyright, id, nativeId, fileName;
	int32_t versionMajor, versionMinor, versionBuild, versionRevision;
	int32_t options;
	void *createProc;          /* the create procedure of a module registered from Java */
} NModuleObj;

#endif

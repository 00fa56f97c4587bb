/*
 * Stand-in for the native core runtime: the descriptor objects of beans.c, for the area files
 * that make or read descriptors (beans_bag.c, plugins). See beans.c for the rules.
 */
#ifndef NCORE_BEANS_H
#define NCORE_BEANS_H

#include "reflect.h"

/* Every descriptor (NDescriptor and the types derived from it). */
typedef struct {
	NObjectHdr hdr;
	HNObject info;             /* +1 reflection info (member or parameter) it views; NULL for custom ones */
	NTypeObj *componentType;   /* members: the declaring type */
	HNString name;
	uint32_t attributes;       /* NA_* */
	NTypeObj *type;            /* parameter and property type, event callback type; NULL for methods */
	HNString format;
	HNObject values[3];        /* default, minimum and maximum value (+1 NValues or NULL) */
	HNObject data;             /* custom descriptors: the data (+1 or NULL) */
	NReflectNameValue *stdValues; /* names owned, values +1; NCore-allocated */
	int32_t stdValueCount;
} NBeanDescriptorObj;

/* Name/value pairs: a copy (name cloned, value +1), and freeing an NCore-allocated array of them. */
void nbeans_pair_copy(const NReflectNameValue *src, NReflectNameValue *dst);
void nbeans_pairs_free(NReflectNameValue *arPairs, int32_t count);

NResult NObjectUnrefElements(HNObject *arhValues, int32_t count);
NResult NObjectUnrefArray(HNObject *arhValues, int32_t count);
NResult NCallbackCreateCustomRaw(void *proc, void *param, void *freeProc, void *hashProc, void *equalsProc, HNCallback *phCallback);

#endif

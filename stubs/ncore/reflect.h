/*
 * Stand-in for the native core runtime: internals of the reflection functions (reflect.c) that
 * other area files may use. The member info objects are views of the member tables of
 * ncore.h (type->members); see reflect.c for the rules.
 */
#ifndef NCORE_REFLECT_H
#define NCORE_REFLECT_H

#include "ncore.h"

/* What a member info object shows. */
#define RK_PROPERTY 1
#define RK_METHOD 2          /* a method of the table */
#define RK_EVENT 3
#define RK_CONSTANT 4
#define RK_ENUM_CONSTANT 5
#define RK_PART 6            /* part infos are made by util_parts.c (the same first fields) */
#define RK_GETTER 7          /* the get method of a property */
#define RK_SETTER 8          /* the set method of a property */
#define RK_EVENT_ADD 9       /* the add method of an event */
#define RK_EVENT_REMOVE 10   /* the remove method of an event */
#define RK_CONSTRUCTOR 11    /* a type's create operation */

typedef struct NMemberInfoObj_ {
	NObjectHdr hdr;
	NTypeObj *declaringType;
	const void *def;           /* the table entry (NPropertyDef, NMethodDef, ...); the type for constructors */
	int32_t kind;              /* RK_*; not there in part infos (util's, which end after def) */
	NMethodDef method;         /* methods: what is invoked and shown (the entry, or one made for the kind) */
	NParameterDef parameter;   /* the one parameter of a made method */
	char name[96];             /* the name of a made method */
} NMemberInfoObj;

/* A new member info (+1) of the kind for a table entry of declaringType. */
HNObject nreflect_member_new(NTypeObj *declaringType, int32_t kind, const void *def);
/* A value of type parsed from text (the rules of reflect.c); +1, NULL for "null". */
NResult nreflect_parse_value(NTypeObj *type, const char *text, size_t length, HNObject *phValue);
/* hValue (borrowed, may be NULL) converted to type: +1 NValue of the type. */
NResult nreflect_convert(NTypeObj *type, HNObject hValue, const char *paramName, HNObject *phValue);

/* Standard values: name/value pairs ({HNString, HNObject}, as NNameValuePairData), those of the
 * NULL-terminated "name=value" texts, or with NULL texts the constants of an enum type. */
typedef struct {
	HNString name;
	HNObject value;
} NReflectNameValue;
int32_t nreflect_std_count(NTypeObj *type, const char *const *texts);
NResult nreflect_std_get(NTypeObj *type, const char *const *texts, int32_t index, NReflectNameValue *pPair);
NResult nreflect_std_all(NTypeObj *type, const char *const *texts, NReflectNameValue **parPairs, int32_t *pCount);

#endif

/*
 * Stand-in for the native core runtime (libNCore). The real core cannot be had; this small C
 * library plays its part so that the Java bindings load and their jobs run. It is built by the
 * Maven build (pom.xml) into target/libNCore.so. See README.md.
 *
 * Shared declarations of the stand-in: the object model, types, strings, callbacks, errors,
 * values and the helpers every area file uses.
 */
#ifndef NCORE_H
#define NCORE_H

#include <stddef.h>
#include <stdint.h>
#include <stdarg.h>

typedef int32_t NResult;
typedef int32_t NBool;
typedef uint16_t NWChar;

#define NCORE_API __attribute__((visibility("default")))

/* Error codes, as the Java error creators map them. */
#define N_E_FAILED -1
#define N_E_CORE -2
#define N_E_ARGUMENT_NULL -3
#define N_E_OUT_OF_MEMORY -4
#define N_E_NOT_IMPLEMENTED -5
#define N_E_NOT_SUPPORTED -6
#define N_E_INVALID_OPERATION -7
#define N_E_OVERFLOW -8
#define N_E_INDEX_OUT_OF_RANGE -9
#define N_E_ARGUMENT -10
#define N_E_NULL_REFERENCE -11
#define N_E_FORMAT -13
#define N_E_IO -14
#define N_E_END_OF_STREAM -15
#define N_E_ARGUMENT_OUT_OF_RANGE -16
#define N_E_ARITHMETIC -17
#define N_E_INVALID_CAST -18
#define N_E_FILE_NOT_FOUND -19
#define N_E_DIRECTORY_NOT_FOUND -20
#define N_E_FILE_NOT_FOUND_NAME -21
#define N_E_PATH_NOT_FOUND -23
#define N_E_DLL_NOT_FOUND -26
#define N_E_TIMEOUT -30
#define N_E_AGGREGATE -33
#define N_E_OPERATION_CANCELED -34

/* NTypeCode numbers (lang/NTypeCode.java). */
enum {
	N_TC_NONE, N_TC_OTHER, N_TC_BYTE, N_TC_SBYTE, N_TC_UINT16, N_TC_INT16, N_TC_UINT32, N_TC_INT32, N_TC_UINT64, N_TC_INT64,
	N_TC_SINGLE, N_TC_DOUBLE, N_TC_BOOLEAN, N_TC_SIZE, N_TC_SSIZE, N_TC_POINTER, N_TC_RESULT, N_TC_ACHAR, N_TC_WCHAR,
	N_TC_STRING, N_TC_OBJECT, N_TC_VALUE, N_TC_ARRAY, N_TC_TIME_SPAN, N_TC_DATE_TIME, N_TC_URATIONAL, N_TC_RATIONAL,
	N_TC_COMPLEX, N_TC_GUID, N_TC_BUFFER, N_TC_CALLBACK, N_TC_ASYNC_OPERATION, N_TC_OBJECT_PART, N_TC_COLLECTION,
	N_TC_DICTIONARY, N_TC_ARRAY_COLLECTION
};

/* Type flags. */
#define NTF_PRIMITIVE 0x1
#define NTF_ENUM 0x2
#define NTF_FLAGS_ENUM 0x4
#define NTF_STRUCT 0x8
#define NTF_OBJECT 0x10
#define NTF_CALLBACK 0x20
#define NTF_HANDLE 0x40
#define NTF_SIGN_NEUTRAL 0x80
#define NTF_ABSTRACT 0x100
#define NTF_STATIC 0x200
#define NTF_SEALED 0x400
#define NTF_CLONEABLE 0x800
#define NTF_BASIC 0x1000
#define NTF_SERIALIZABLE 0x2000

/* Object flags (NObject.getFlags). */
#define NOF_REF_RET 16

typedef struct NObjectHdr_ NObjectHdr;
typedef NObjectHdr *HNObject;
typedef struct NTypeObj_ NTypeObj;
typedef struct NStringObj_ *HNString;
typedef struct NCallbackObj_ *HNCallback;
typedef struct NListenerList_ NListenerList;

struct NObjectHdr_ {
	NTypeObj *type;            /* the object's own class type; types are never freed */
	volatile int32_t refCount;
	int32_t flags;
	HNObject owner;            /* borrowed; NULL when the object has no owner */
	NListenerList *propertyChanged; /* PropertyChanged handlers, NULL until one is added */
};

/* Per-type operations; a NULL entry is looked up along the base chain. */
typedef struct NTypeOps_ {
	void (*dispose)(HNObject hObject);                          /* frees the contents; the header is freed after */
	NResult (*clone)(HNObject hObject, HNObject *phClone);
	NResult (*toString)(HNObject hObject, const NWChar *format, size_t formatLength, HNString *phValue);
	NResult (*equals)(HNObject hObject, HNObject hOther, NBool *pResult);
	NResult (*compare)(HNObject hObject, HNObject hOther, int32_t *pResult);
	NResult (*hash)(HNObject hObject, int32_t *pResult);
	NResult (*reset)(HNObject hObject);
	NResult (*save)(HNObject hObject, uint32_t flags, HNObject hStream);   /* set by io; writes to an NStream */
	NResult (*getSize)(HNObject hObject, uint32_t flags, size_t *pSize);
	NResult (*create)(NTypeObj *type, uint32_t attributes, HNObject *phObject); /* createInstance */
} NTypeOps;

struct NTypeMembers_;

struct NTypeObj_ {
	NObjectHdr hdr;
	const char *name;
	NTypeObj *base;
	int32_t typeCode;
	int32_t rootTypeCode;      /* the type code of the underlying primitive (enums, integer wrappers) */
	uint32_t typeFlags;
	size_t valueSize;          /* bytes of one value of this type (0 for classes) */
	NTypeOps ops;
	struct NTypeMembers_ *members; /* reflection tables, NULL when the type declares none */
	HNObject module;           /* borrowed; the module that defines the type */
};

/* Every type of the stand-in (types.c). */
#define NCORE_TYPE(id, base, code, rootCode, flags, size) extern NTypeObj T_##id;
#include "types.def"
#undef NCORE_TYPE

/* Objects (core.c) */
void *ncore_obj_new(NTypeObj *type, size_t size);   /* zero-filled, refCount 1 */
HNObject ncore_ref(HNObject hObject);               /* NULL-safe, returns hObject */
void ncore_unref(HNObject hObject);                 /* NULL-safe */
void ncore_set(HNObject *phDst, HNObject hValue);   /* ref hValue, unref the old *phDst */
NBool ncore_is_type(NTypeObj *type, NTypeObj *base); /* type derives from base (or is it) */
NBool ncore_is(HNObject hObject, NTypeObj *base);
NResult ncore_check_type(HNObject hObject, NTypeObj *base, const char *paramName); /* null / cast errors */
NResult ncore_type_out(NTypeObj *type, HNObject *phValue); /* a *TypeOf body */
NTypeObj *ncore_type_find(const NWChar *name, size_t length); /* by name, NULL when absent */
NTypeObj *ncore_type_find_a(const char *name);
/* Operation lookup along the base chain: e.g. NCORE_OP(type, toString). */
#define NCORE_OP(t, op) ncore_type_op_((t), offsetof(NTypeOps, op))
void *ncore_type_op_(NTypeObj *type, size_t offset);
/* Hands out an array of +1 handles allocated with the NCore allocator. */
NResult ncore_out_array(HNObject *arhValues, int32_t count, HNObject **parhValues, int32_t *pCount);

/* Memory (core.c): the allocator behind NCore.alloc/free. */
void *ncore_alloc(size_t size);
void *ncore_calloc(size_t size);
void ncore_free(void *p);

/* Strings (strings.c): UTF-16 code units, not NUL-terminated (a NUL is kept after the text). */
struct NStringObj_ {
	uint32_t flags;            /* NSF_* */
	uint32_t reserved;
	size_t length;             /* code units */
	NWChar *chars;
	size_t reserved2;
};
#define NSF_WRAPPER 0x1
HNString nstr_new(const NWChar *chars, size_t length);     /* copies */
HNString nstr_from_a(const char *utf8);                    /* NULL gives NULL */
HNString nstr_printf(const char *format, ...);
HNString nstr_clone(HNString hValue);
void nstr_free(HNString hValue);
char *nstr_to_a(HNString hValue);                          /* malloc'd UTF-8, NULL for NULL */
char *nstr_chars_to_a(const NWChar *chars, size_t length);
NBool nstr_eq_a(HNString hValue, const char *utf8);
int nstr_cmp(HNString a, HNString b);                      /* NULL first */
size_t nstr_len(HNString hValue);
const NWChar *nstr_chars(HNString hValue);
NResult nstr_out(HNString hValue, HNString *phValue);      /* hands out a clone (NULL for NULL) */

/* Callbacks (core.c). A proc is called as proc(args..., param). */
struct NCallbackObj_ {
	volatile int32_t refCount;
	void *proc;
	void *param;
	void (*freeProc)(void *param, void *reserved);
	NResult (*hashProc)(void *param, int32_t *pValue, void *reserved);
	NResult (*equalsProc)(void *param, void *otherParam, NBool *pResult, void *reserved);
};
HNCallback ncb_clone(HNCallback hCallback);
void ncb_free(HNCallback hCallback);
NBool ncb_equals(HNCallback a, HNCallback b);
int32_t ncb_hash(HNCallback hCallback);

/* Listener lists (core.c): callbacks kept by an object, removed by ncb_equals. */
struct NListenerList_ {
	int32_t count, capacity;
	HNCallback *items;
};
NResult nlisteners_add(NListenerList **ppList, HNCallback hCallback);
NResult nlisteners_remove(NListenerList **ppList, HNCallback hCallback);
void nlisteners_free(NListenerList **ppList);
/* A copy of the callbacks (each cloned) for calling outside locks; free with nlisteners_free_copy. */
HNCallback *nlisteners_copy(NListenerList *pList, int32_t *pCount);
void nlisteners_free_copy(HNCallback *arhCallbacks, int32_t count);
/* Tells each PropertyChanged handler of hObject: proc(hObject, hName, param). */
NResult ncore_property_changed(HNObject hObject, const char *name);

/* Errors (error.c): the calling thread's last error. */
NResult ncore_error(NResult code, const char *format, ...);           /* sets the last error, returns code */
NResult ncore_error_param(NResult code, const char *param, const char *format, ...);
NResult ncore_error_null(const char *paramName);                        /* -3 with the parameter's name */
void ncore_error_clear(void);

/* Values (values.c): an NValue holds one value of valueType; an NArray count values. The content
 * rules for a value type: strings are owned HNStrings (cloned), objects are +1 handles, callbacks
 * are cloned HNCallbacks, the pair structures (NKeyValuePair, NNameValuePair, NNameStringPair) own
 * their string and object fields likewise; all other types are plain bytes of valueType->valueSize. */
typedef struct NValueObj_ {
	NObjectHdr hdr;
	NTypeObj *valueType;
	uint32_t attributes;       /* NAttribute bits */
	size_t size;               /* bytes in data */
	void *data;
	HNCallback freeCallback, hashCallback, equalsCallback; /* custom values (values.c), else NULL */
} NValueObj;
typedef struct NArrayObj_ {
	NObjectHdr hdr;
	NTypeObj *valueType;
	uint32_t attributes;
	int32_t count;
	size_t elementSize;
	void *data;
	HNCallback freeCallback, hashCallback, equalsCallback; /* custom arrays (values.c), else NULL */
} NArrayObj;
/* NAttribute bits (lang/NAttribute.java). */
#define NA_ARRAY 0x1
#define NA_CACHE 0x2
#define NA_GLOBAL 0x4
#define NA_LOCAL 0x8
#define NA_NO_WRITE 0x10
#define NA_NULLABLE 0x20
#define NA_PROMOTE_VALUE 0x40
#define NA_SIGN_NEUTRAL 0x80
#define NA_SINGLE_VALUE 0x100
/* NModuleOption bits (lang/NModuleOption.java). */
#define NMO_UNICODE 0x1
#define NMO_NOUNICODE 0x2
/* Element kinds by which content is owned. */
#define NVK_PLAIN 0
#define NVK_STRING 1
#define NVK_OBJECT 2
#define NVK_CALLBACK 3
#define NVK_PAIR 4        /* name/value, key/value and name/string pairs: a string or object per field */
int nvalue_kind(NTypeObj *valueType);
size_t nvalue_elem_size(NTypeObj *valueType);
void nvalue_copy_elems(NTypeObj *valueType, void *dst, const void *src, size_t count); /* refs / clones */
void nvalue_free_elems(NTypeObj *valueType, void *data, size_t count);
NValueObj *nvalue_new(NTypeObj *valueType, uint32_t attributes, const void *src, size_t size); /* copies src */
NArrayObj *narray_new(NTypeObj *valueType, uint32_t attributes, const void *src, int32_t count);
/* Shorthands for the areas that hand out values. */
HNObject nvalue_from_int32(int32_t value);
HNObject nvalue_from_int64(int64_t value);
HNObject nvalue_from_bool(NBool value);
HNObject nvalue_from_double(double value);
HNObject nvalue_from_string(HNString hValue);             /* cloned; NULL gives a value holding NULL */
HNObject nvalue_from_object(HNObject hValue);             /* +1 inside */
/* Reads a value converted to a type (numbers widen/narrow with range checks, -8 on overflow). */
NResult nvalue_to(HNObject hValue, NTypeObj *type, void *pDst);
NResult nvalue_to_string(HNObject hValue, HNString *phValue); /* the value's string content (cloned) */

/* Reflection tables: what a type declares (type->members), read by the generic reflection
 * functions. Values cross as NValues: a getter hands out a +1 NValue (or NULL for null), a setter
 * and a method get their arguments already converted to the declared types (borrowed). Texts of
 * default, minimum, maximum and standard values are parsed into the member's type. */
typedef NResult (*NPropertyGetProc)(HNObject hObject, HNObject *phValue);
typedef NResult (*NPropertySetProc)(HNObject hObject, HNObject hValue);
typedef NResult (*NPropertyResetProc)(HNObject hObject);
typedef NResult (*NMethodProc)(HNObject hObject, HNObject *arhParameters, int32_t parameterCount, HNObject *phResult);
typedef NResult (*NEventProc)(HNObject hObject, HNCallback hCallback);
typedef struct NParameterDef_ {
	const char *name;
	NTypeObj *type;
	uint32_t attributes;
} NParameterDef;
typedef struct NPropertyDef_ {
	const char *name;
	NTypeObj *type;
	uint32_t attributes;       /* NA_* (NA_NO_WRITE when there is no setter) */
	NPropertyGetProc get;
	NPropertySetProc set;
	NPropertyResetProc reset;  /* NULL: reset sets the default value, when there is one */
	const char *format, *defaultValue, *minValue, *maxValue;
	const char *const *standardValues; /* NULL-terminated, or NULL */
} NPropertyDef;
typedef struct NMethodDef_ {
	const char *name;
	NTypeObj *returnType;      /* NULL for none */
	const NParameterDef *parameters;
	int32_t parameterCount;
	NMethodProc proc;
	uint32_t attributes;
} NMethodDef;
typedef struct NEventDef_ {
	const char *name;
	NTypeObj *callbackType;
	NEventProc add, remove;    /* NULL for PropertyChanged-style lists kept in the object header */
} NEventDef;
typedef struct NConstantDef_ {
	const char *name;
	NTypeObj *type;
	int64_t value;
} NConstantDef;
#define NPART_COLLECTION 0
#define NPART_DICTIONARY 1
#define NPART_ARRAY_COLLECTION 2
typedef struct NPartDef_ {
	const char *name;
	int32_t kind;              /* NPART_* */
	NTypeObj *partType;        /* NCollection, NDictionary or NArrayCollection */
	NTypeObj *itemType;        /* items (collections), values (dictionaries) */
	NTypeObj *keyType;         /* dictionaries */
	HNObject (*get)(HNObject hObject); /* the object's part, borrowed */
} NPartDef;
typedef struct NTypeMembers_ {
	const NPropertyDef *properties;
	int32_t propertyCount;
	const NMethodDef *methods;
	int32_t methodCount;
	const NEventDef *events;
	int32_t eventCount;
	const NConstantDef *constants;
	int32_t constantCount;
	const NConstantDef *enumConstants;
	int32_t enumConstantCount;
	const NPartDef *parts;
	int32_t partCount;
} NTypeMembers;
#define NCORE_COUNT(array) ((int32_t)(sizeof(array) / sizeof((array)[0])))

/* Modules (module.c). */
HNObject ncore_core_module(void); /* borrowed */

/* Asynchronous operations (async.c) and their errors. */
/* Sets the last error with hInner (referenced) as its inner error (error.c); returns code. */
NResult ncore_error_inner(NResult code, HNObject hInner, const char *format, ...);
/* The method DivideAsync(Int32 delayMilliseconds, Int32 dividend, Int32 divisor) that starts an
 * NAsyncOperation (async.c documents it); an NMethodProc for a type's method table. */
NResult ncore_divide_async(HNObject hObject, HNObject *arhParameters, int32_t parameterCount, HNObject *phResult);
extern const NParameterDef ncore_divide_async_parameters[3];

#endif

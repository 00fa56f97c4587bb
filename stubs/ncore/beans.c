/*
 * Stand-in for the native core runtime: the beans descriptors (NDescriptor, NParameterDescriptor,
 * NMemberDescriptor, NPropertyDescriptor, NMethodDescriptor, NEventDescriptor, their NCustom*
 * kinds and NPluginPropertyDescriptor) and NTypeDescriptor.
 *
 * Rules:
 * - A descriptor is a view of a reflection info (reflect.c) of the member tables (ncore.h): its
 *   name, attributes, type, format, default, minimum, maximum and standard values are read from
 *   the info when the descriptor is made; getting, setting and resetting a property, invoking a
 *   method and adding or removing an event handler go through the info, so they follow the rules
 *   of reflect.c (conversion, read-only properties, PropertyChanged, argument forms).
 * - NTypeDescriptor lists the members of a type (or of an object's type) along its base chain:
 *   first those the type declares, in table order, then those of its base, and so on.
 *   The default property of a type is the first property of that list (the stand-in's tables
 *   mark no default property); a type without properties has none (NULL).
 * - The component type of a member descriptor is the type that declares the member.
 * - Custom parameter descriptors and plugin property descriptors hold what they were created
 *   with (the name, the type, the attribute bits, the format, the default, minimum and maximum
 *   values, the standard values and the data, each as given, not converted); they describe no
 *   member of a type, so getting, setting or resetting their value fails (-7).
 * - A value change listener of a property descriptor is told, as proc(hComponent, param), each
 *   time the property of that component is set or reset through the core; listeners are kept
 *   with the component's PropertyChanged handlers and removed by callback equality.
 */
#include "beans.h"

#include <stdlib.h>
#include <string.h>

/* Exported natives of reflect.c used here. */
NResult NMemberInfoGetDeclaringType(HNObject h, HNObject *phValue);
NResult NMemberInfoGetName(HNObject h, HNString *phValue);
NResult NMemberInfoGetAttributes(HNObject h, int32_t *pValue);
NResult NPropertyInfoGetPropertyType(HNObject h, HNObject *phValue);
NResult NPropertyInfoGetFormat(HNObject h, HNString *phValue);
NResult NPropertyInfoGetDefaultValue(HNObject h, HNObject *phValue);
NResult NPropertyInfoGetMinValue(HNObject h, HNObject *phValue);
NResult NPropertyInfoGetMaxValue(HNObject h, HNObject *phValue);
NResult NPropertyInfoGetStdValues(HNObject h, NReflectNameValue **parValues, int32_t *pCount);
NResult NPropertyInfoGetValueN(HNObject h, HNObject hObject, HNObject *phValue);
NResult NPropertyInfoSetValueN(HNObject h, HNObject hObject, HNObject hValue);
NResult NPropertyInfoCanResetValue(HNObject h, NBool *pValue);
NResult NPropertyInfoResetValue(HNObject h, HNObject hObject);
NResult NMethodInfoGetParameterCount(HNObject h, int32_t *pValue);
NResult NMethodInfoGetParameter(HNObject h, int32_t index, HNObject *phValue);
NResult NMethodInfoGetParameters(HNObject h, HNObject **parhValues, int32_t *pCount);
NResult NMethodInfoGetReturnParameter(HNObject h, HNObject *phValue);
NResult NMethodInfoInvoke(HNObject h, HNObject hObject, HNObject *arhArgs, int32_t count, HNObject *phResult);
NResult NMethodInfoInvokeWithPropertyBag(HNObject h, HNObject hObject, HNObject hBag, HNObject *phResult);
NResult NMethodInfoInvokeWithStringN(HNObject h, HNObject hObject, HNString hText, HNObject *phResult);
NResult NParameterInfoGetName(HNObject h, HNString *phValue);
NResult NParameterInfoGetParameterType(HNObject h, HNObject *phValue);
NResult NParameterInfoGetAttributes(HNObject h, int32_t *pValue);
NResult NParameterInfoGetFormat(HNObject h, HNString *phValue);
NResult NParameterInfoGetDefaultValue(HNObject h, HNObject *phValue);
NResult NParameterInfoGetMinValue(HNObject h, HNObject *phValue);
NResult NParameterInfoGetMaxValue(HNObject h, HNObject *phValue);
NResult NParameterInfoGetStdValues(HNObject h, NReflectNameValue **parValues, int32_t *pCount);
NResult NEventInfoGetEventType(HNObject h, HNObject *phValue);
NResult NEventInfoAddHandlerN(HNObject h, HNObject hObject, HNObject hHandler);
NResult NEventInfoRemoveHandlerN(HNObject h, HNObject hObject, HNObject hHandler);
NResult NTypeGetDeclaredProperties(HNObject h, HNObject **parhValues, int32_t *pCount);
NResult NTypeGetDeclaredMethods(HNObject h, HNObject **parhValues, int32_t *pCount);
NResult NTypeGetDeclaredEvents(HNObject h, HNObject **parhValues, int32_t *pCount);

/* How the parts of a descriptor are read from the info of its kind (NULL: the kind has none). */
typedef NResult (*ValueReader)(HNObject h, HNObject *phValue);
typedef struct {
	NTypeObj *descriptorType;
	NResult (*name)(HNObject h, HNString *phValue);
	NResult (*attributes)(HNObject h, int32_t *pValue);
	ValueReader type;
	NResult (*format)(HNObject h, HNString *phValue);
	ValueReader values[3];     /* default, minimum, maximum */
	NResult (*stdValues)(HNObject h, NReflectNameValue **parValues, int32_t *pCount);
	ValueReader componentType;
} InfoReaders;

static const InfoReaders parameterReaders = { &T_ParameterDescriptor, NParameterInfoGetName, NParameterInfoGetAttributes,
	NParameterInfoGetParameterType, NParameterInfoGetFormat,
	{ NParameterInfoGetDefaultValue, NParameterInfoGetMinValue, NParameterInfoGetMaxValue }, NParameterInfoGetStdValues, NULL };
static const InfoReaders propertyReaders = { &T_PropertyDescriptor, NMemberInfoGetName, NMemberInfoGetAttributes,
	NPropertyInfoGetPropertyType, NPropertyInfoGetFormat,
	{ NPropertyInfoGetDefaultValue, NPropertyInfoGetMinValue, NPropertyInfoGetMaxValue }, NPropertyInfoGetStdValues,
	NMemberInfoGetDeclaringType };
static const InfoReaders methodReaders = { &T_MethodDescriptor, NMemberInfoGetName, NMemberInfoGetAttributes,
	NULL, NULL, { NULL, NULL, NULL }, NULL, NMemberInfoGetDeclaringType };
static const InfoReaders eventReaders = { &T_EventDescriptor, NMemberInfoGetName, NMemberInfoGetAttributes,
	NEventInfoGetEventType, NULL, { NULL, NULL, NULL }, NULL, NMemberInfoGetDeclaringType };

void nbeans_pairs_free(NReflectNameValue *ar, int32_t count)
{
	int32_t i;
	for (i = 0; i < count; i++) {
		nstr_free(ar[i].name);
		ncore_unref(ar[i].value);
	}
	ncore_free(ar);
}

static void descriptor_dispose(HNObject h)
{
	NBeanDescriptorObj *d = (NBeanDescriptorObj *)h;
	int32_t i;
	ncore_unref(d->info);
	nstr_free(d->name);
	nstr_free(d->format);
	for (i = 0; i < 3; i++) ncore_unref(d->values[i]);
	ncore_unref(d->data);
	nbeans_pairs_free(d->stdValues, d->stdValueCount);
}

__attribute__((constructor)) static void beans_init(void)
{
	T_Descriptor.ops.dispose = descriptor_dispose;
}

/* A new descriptor (+1) of the info (borrowed), its parts read by the readers. */
static NResult descriptor_from_info(HNObject hInfo, const InfoReaders *r, HNObject *phValue)
{
	NBeanDescriptorObj *d = ncore_obj_new(r->descriptorType, sizeof(NBeanDescriptorObj));
	HNObject hType = NULL;
	int32_t attributes = 0, i;
	NResult result;
	*phValue = NULL;
	if (!d) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	d->info = ncore_ref(hInfo);
	result = r->name(hInfo, &d->name);
	if (result >= 0) result = r->attributes(hInfo, &attributes);
	d->attributes = (uint32_t)attributes;
	if (result >= 0 && r->type && (result = r->type(hInfo, &hType)) >= 0) d->type = (NTypeObj *)hType;
	if (result >= 0 && r->componentType && (result = r->componentType(hInfo, &hType)) >= 0) d->componentType = (NTypeObj *)hType;
	if (result >= 0 && r->format) result = r->format(hInfo, &d->format);
	for (i = 0; i < 3 && result >= 0; i++) {
		if (r->values[i]) result = r->values[i](hInfo, &d->values[i]);
	}
	if (result >= 0 && r->stdValues) result = r->stdValues(hInfo, &d->stdValues, &d->stdValueCount);
	if (result < 0) {
		ncore_unref(&d->hdr);
		return result;
	}
	*phValue = &d->hdr;
	return 0;
}

/* Descriptors (+1 each, in an NCore-allocated array) of the infos, which are released. */
static NResult descriptors_from_infos(HNObject *arhInfos, int32_t count, const InfoReaders *r, HNObject **parhValues, int32_t *pCount)
{
	HNObject *ar = ncore_calloc(sizeof(HNObject) * (count ? count : 1));
	NResult result = 0;
	int32_t i;
	for (i = 0; i < count && result >= 0; i++) result = descriptor_from_info(arhInfos[i], r, &ar[i]);
	NObjectUnrefElements(arhInfos, count);
	ncore_free(arhInfos);
	if (result < 0) {
		NObjectUnrefArray(ar, count);
		return result;
	}
	*parhValues = ar;
	*pCount = count;
	return 0;
}

/* A descriptor of the given type (or a type derived from it). */
static NResult get_descriptor(HNObject h, NTypeObj *type, NBeanDescriptorObj **pd)
{
	*pd = (NBeanDescriptorObj *)h;
	return ncore_check_type(h, type, "hDescriptor");
}

/* The info a descriptor views; custom descriptors have none. */
static NResult get_info(HNObject h, NTypeObj *type, HNObject *phInfo)
{
	NBeanDescriptorObj *d;
	NResult result = get_descriptor(h, type, &d);
	*phInfo = NULL;
	if (result < 0) return result;
	if (!d->info) return ncore_error(N_E_INVALID_OPERATION, "The descriptor describes no member of a type");
	*phInfo = d->info;
	return 0;
}

/* ---- NDescriptor, NMemberDescriptor ---- */

NCORE_API NResult NDescriptorGetName(HNObject h, HNString *phValue)
{
	NBeanDescriptorObj *d;
	NResult result = get_descriptor(h, &T_Descriptor, &d);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	return nstr_out(d->name, phValue);
}

NCORE_API NResult NDescriptorGetAttributes(HNObject h, int32_t *pValue)
{
	NBeanDescriptorObj *d;
	NResult result = get_descriptor(h, &T_Descriptor, &d);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = (int32_t)d->attributes;
	return 0;
}

static NResult out_type(HNObject h, NTypeObj *descriptorType, NBool component, HNObject *phValue)
{
	NBeanDescriptorObj *d;
	NResult result = get_descriptor(h, descriptorType, &d);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = ncore_ref((HNObject)(component ? d->componentType : d->type));
	return 0;
}

NCORE_API NResult NMemberDescriptorGetComponentType(HNObject h, HNObject *phValue)
{
	return out_type(h, &T_MemberDescriptor, 1, phValue);
}

/* ---- the parts parameter and property descriptors share ---- */

static NResult out_format(HNObject h, NTypeObj *descriptorType, HNString *phValue)
{
	NBeanDescriptorObj *d;
	NResult result = get_descriptor(h, descriptorType, &d);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	return nstr_out(d->format, phValue);
}

static NResult out_value(HNObject h, NTypeObj *descriptorType, int32_t which, HNObject *phValue)
{
	NBeanDescriptorObj *d;
	NResult result = get_descriptor(h, descriptorType, &d);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = ncore_ref(which < 3 ? d->values[which] : d->data);
	return 0;
}

static NResult std_count(HNObject h, NTypeObj *descriptorType, int32_t *pValue)
{
	NBeanDescriptorObj *d;
	NResult result = get_descriptor(h, descriptorType, &d);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = d->stdValueCount;
	return 0;
}

void nbeans_pair_copy(const NReflectNameValue *src, NReflectNameValue *dst)
{
	dst->name = nstr_clone(src->name);
	dst->value = ncore_ref(src->value);
}

static NResult std_get(HNObject h, NTypeObj *descriptorType, int32_t index, NReflectNameValue *pValue)
{
	NBeanDescriptorObj *d;
	NResult result = get_descriptor(h, descriptorType, &d);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	if (index < 0 || index >= d->stdValueCount) return ncore_error_param(N_E_INDEX_OUT_OF_RANGE, "index", "Index %d is out of range", index);
	nbeans_pair_copy(&d->stdValues[index], pValue);
	return 0;
}

static NResult std_all(HNObject h, NTypeObj *descriptorType, NReflectNameValue **parValues, int32_t *pCount)
{
	NBeanDescriptorObj *d;
	NReflectNameValue *ar;
	int32_t i;
	NResult result = get_descriptor(h, descriptorType, &d);
	if (result < 0) return result;
	if (!parValues || !pCount) return ncore_error_null("parValues");
	ar = ncore_calloc(sizeof(NReflectNameValue) * (d->stdValueCount ? d->stdValueCount : 1));
	for (i = 0; i < d->stdValueCount; i++) nbeans_pair_copy(&d->stdValues[i], &ar[i]);
	*parValues = ar;
	*pCount = d->stdValueCount;
	return 0;
}

NCORE_API NResult NParameterDescriptorGetFormat(HNObject h, HNString *phValue) { return out_format(h, &T_ParameterDescriptor, phValue); }
NCORE_API NResult NParameterDescriptorGetDefaultValue(HNObject h, HNObject *phValue) { return out_value(h, &T_ParameterDescriptor, 0, phValue); }
NCORE_API NResult NParameterDescriptorGetMinValue(HNObject h, HNObject *phValue) { return out_value(h, &T_ParameterDescriptor, 1, phValue); }
NCORE_API NResult NParameterDescriptorGetMaxValue(HNObject h, HNObject *phValue) { return out_value(h, &T_ParameterDescriptor, 2, phValue); }
NCORE_API NResult NParameterDescriptorGetStdValueCount(HNObject h, int32_t *pValue) { return std_count(h, &T_ParameterDescriptor, pValue); }
NCORE_API NResult NParameterDescriptorGetStdValue(HNObject h, int32_t index, NReflectNameValue *pValue) { return std_get(h, &T_ParameterDescriptor, index, pValue); }
NCORE_API NResult NParameterDescriptorGetStdValues(HNObject h, NReflectNameValue **parValues, int32_t *pCount) { return std_all(h, &T_ParameterDescriptor, parValues, pCount); }

NCORE_API NResult NPropertyDescriptorGetFormat(HNObject h, HNString *phValue) { return out_format(h, &T_PropertyDescriptor, phValue); }
NCORE_API NResult NPropertyDescriptorGetDefaultValue(HNObject h, HNObject *phValue) { return out_value(h, &T_PropertyDescriptor, 0, phValue); }
NCORE_API NResult NPropertyDescriptorGetMinValue(HNObject h, HNObject *phValue) { return out_value(h, &T_PropertyDescriptor, 1, phValue); }
NCORE_API NResult NPropertyDescriptorGetMaxValue(HNObject h, HNObject *phValue) { return out_value(h, &T_PropertyDescriptor, 2, phValue); }
NCORE_API NResult NPropertyDescriptorGetStdValueCount(HNObject h, int32_t *pValue) { return std_count(h, &T_PropertyDescriptor, pValue); }
NCORE_API NResult NPropertyDescriptorGetStdValue(HNObject h, int32_t index, NReflectNameValue *pValue) { return std_get(h, &T_PropertyDescriptor, index, pValue); }
NCORE_API NResult NPropertyDescriptorGetStdValues(HNObject h, NReflectNameValue **parValues, int32_t *pCount) { return std_all(h, &T_PropertyDescriptor, parValues, pCount); }

NCORE_API NResult NParameterDescriptorGetParameterType(HNObject h, HNObject *phValue)
{
	return out_type(h, &T_ParameterDescriptor, 0, phValue);
}

NCORE_API NResult NPropertyDescriptorGetPropertyType(HNObject h, HNObject *phValue)
{
	return out_type(h, &T_PropertyDescriptor, 0, phValue);
}

NCORE_API NResult NEventDescriptorGetEventType(HNObject h, HNObject *phValue)
{
	return out_type(h, &T_EventDescriptor, 0, phValue);
}

NCORE_API NResult NCustomParameterDescriptorGetData(HNObject h, HNObject *phValue)
{
	return out_value(h, &T_CustomParameterDescriptor, 3, phValue);
}

NCORE_API NResult NCustomPropertyDescriptorGetData(HNObject h, HNObject *phValue)
{
	return out_value(h, &T_CustomPropertyDescriptor, 3, phValue);
}

NCORE_API NResult NCustomMethodDescriptorGetData(HNObject h, HNObject *phValue)
{
	return out_value(h, &T_CustomMethodDescriptor, 3, phValue);
}

NCORE_API NResult NCustomEventDescriptorGetData(HNObject h, HNObject *phValue)
{
	return out_value(h, &T_CustomEventDescriptor, 3, phValue);
}

/* ---- custom descriptors ---- */

static NResult custom_create(NTypeObj *descriptorType, HNString hName, HNObject hType, int32_t attributes, HNString hFormat,
	HNObject hDefaultValue, HNObject hMinValue, HNObject hMaxValue, const NReflectNameValue *arStdValues, int32_t stdValueCount,
	HNObject hData, HNObject *phValue)
{
	NBeanDescriptorObj *d;
	NResult result;
	int32_t i;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	if (!hName) return ncore_error_null("hName");
	if ((result = ncore_check_type(hType, &T_Type, "hType")) < 0) return result;
	if (stdValueCount < 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "stdValueCount", "stdValueCount is negative");
	if (stdValueCount && !arStdValues) return ncore_error_null("arStdValues");
	if (!(d = ncore_obj_new(descriptorType, sizeof(NBeanDescriptorObj)))) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	d->name = nstr_clone(hName);
	d->type = (NTypeObj *)hType;
	d->attributes = (uint32_t)attributes;
	d->format = nstr_clone(hFormat);
	d->values[0] = ncore_ref(hDefaultValue);
	d->values[1] = ncore_ref(hMinValue);
	d->values[2] = ncore_ref(hMaxValue);
	d->data = ncore_ref(hData);
	d->stdValues = ncore_calloc(sizeof(NReflectNameValue) * (stdValueCount ? stdValueCount : 1));
	d->stdValueCount = stdValueCount;
	for (i = 0; i < stdValueCount; i++) nbeans_pair_copy(&arStdValues[i], &d->stdValues[i]);
	*phValue = &d->hdr;
	return 0;
}

NCORE_API NResult NCustomParameterDescriptorCreate(HNString hName, HNObject hType, int32_t attributes, HNString hFormat,
	HNObject hDefaultValue, HNObject hMinValue, HNObject hMaxValue, const NReflectNameValue *arStdValues, int32_t stdValueCount,
	HNObject hData, HNObject *phValue)
{
	return custom_create(&T_CustomParameterDescriptor, hName, hType, attributes, hFormat, hDefaultValue, hMinValue, hMaxValue,
		arStdValues, stdValueCount, hData, phValue);
}

NCORE_API NResult NPluginPropertyDescriptorCreate(HNString hName, HNObject hType, int32_t attributes, HNString hFormat,
	HNObject hDefaultValue, HNObject hMinValue, HNObject hMaxValue, const NReflectNameValue *arStdValues, int32_t stdValueCount,
	HNObject hData, HNObject *phValue)
{
	return custom_create(&T_PluginPropertyDescriptor, hName, hType, attributes, hFormat, hDefaultValue, hMinValue, hMaxValue,
		arStdValues, stdValueCount, hData, phValue);
}

/* ---- NMethodDescriptor ---- */

NCORE_API NResult NMethodDescriptorGetParameterCount(HNObject h, int32_t *pValue)
{
	HNObject hInfo;
	NResult result = get_info(h, &T_MethodDescriptor, &hInfo);
	return result < 0 ? result : NMethodInfoGetParameterCount(hInfo, pValue);
}

NCORE_API NResult NMethodDescriptorGetParameter(HNObject h, int32_t index, HNObject *phValue)
{
	HNObject hInfo, hParameter = NULL;
	NResult result = get_info(h, &T_MethodDescriptor, &hInfo);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	if ((result = NMethodInfoGetParameter(hInfo, index, &hParameter)) < 0) return result;
	result = descriptor_from_info(hParameter, &parameterReaders, phValue);
	ncore_unref(hParameter);
	return result;
}

NCORE_API NResult NMethodDescriptorGetParameters(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	HNObject hInfo, *arhInfos = NULL;
	int32_t count = 0;
	NResult result = get_info(h, &T_MethodDescriptor, &hInfo);
	if (result < 0) return result;
	if (!parhValues || !pCount) return ncore_error_null("parhValues");
	if ((result = NMethodInfoGetParameters(hInfo, &arhInfos, &count)) < 0) return result;
	return descriptors_from_infos(arhInfos, count, &parameterReaders, parhValues, pCount);
}

NCORE_API NResult NMethodDescriptorGetReturnParameter(HNObject h, HNObject *phValue)
{
	HNObject hInfo, hParameter = NULL;
	NResult result = get_info(h, &T_MethodDescriptor, &hInfo);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	if ((result = NMethodInfoGetReturnParameter(hInfo, &hParameter)) < 0 || !hParameter) return result;
	result = descriptor_from_info(hParameter, &parameterReaders, phValue);
	ncore_unref(hParameter);
	return result;
}

NCORE_API NResult NMethodDescriptorInvoke(HNObject h, HNObject hObject, HNObject *arhArgs, int32_t count, HNObject *phResult)
{
	HNObject hInfo;
	NResult result = get_info(h, &T_MethodDescriptor, &hInfo);
	return result < 0 ? result : NMethodInfoInvoke(hInfo, hObject, arhArgs, count, phResult);
}

NCORE_API NResult NMethodDescriptorInvokeWithPropertyBag(HNObject h, HNObject hObject, HNObject hBag, HNObject *phResult)
{
	HNObject hInfo;
	NResult result = get_info(h, &T_MethodDescriptor, &hInfo);
	return result < 0 ? result : NMethodInfoInvokeWithPropertyBag(hInfo, hObject, hBag, phResult);
}

NCORE_API NResult NMethodDescriptorInvokeWithStringN(HNObject h, HNObject hObject, HNString hText, HNObject *phResult)
{
	HNObject hInfo;
	NResult result = get_info(h, &T_MethodDescriptor, &hInfo);
	return result < 0 ? result : NMethodInfoInvokeWithStringN(hInfo, hObject, hText, phResult);
}

/* ---- NPropertyDescriptor: values ---- */

NCORE_API NResult NPropertyDescriptorGetValueN(HNObject h, HNObject hComponent, HNObject *phValue)
{
	HNObject hInfo;
	NResult result = get_info(h, &T_PropertyDescriptor, &hInfo);
	return result < 0 ? result : NPropertyInfoGetValueN(hInfo, hComponent, phValue);
}

NCORE_API NResult NPropertyDescriptorSetValueN(HNObject h, HNObject hComponent, HNObject hValue)
{
	HNObject hInfo;
	NResult result = get_info(h, &T_PropertyDescriptor, &hInfo);
	return result < 0 ? result : NPropertyInfoSetValueN(hInfo, hComponent, hValue);
}

NCORE_API NResult NPropertyDescriptorCanResetValue(HNObject h, HNObject hComponent, NBool *pValue)
{
	HNObject hInfo;
	NResult result = get_info(h, &T_PropertyDescriptor, &hInfo);
	if (result < 0) return result;
	if ((result = ncore_check_type(hComponent, ((NBeanDescriptorObj *)h)->componentType, "hComponent")) < 0) return result;
	return NPropertyInfoCanResetValue(hInfo, pValue);
}

NCORE_API NResult NPropertyDescriptorResetValue(HNObject h, HNObject hComponent)
{
	HNObject hInfo;
	NResult result = get_info(h, &T_PropertyDescriptor, &hInfo);
	return result < 0 ? result : NPropertyInfoResetValue(hInfo, hComponent);
}

/* ---- NPropertyDescriptor: value change listeners ---- */

/* The param of a PropertyChanged handler that tells one value change listener. */
typedef struct {
	HNString name;             /* the property's */
	HNCallback listener;       /* proc(hComponent, param) */
} ValueChangedParam;

static NResult value_changed_proc(HNObject hObject, HNString hName, void *param)
{
	ValueChangedParam *p = param;
	if (nstr_cmp(hName, p->name)) return 0;
	return ((NResult (*)(HNObject, void *))p->listener->proc)(hObject, p->listener->param);
}

static void value_changed_free(void *param, void *reserved)
{
	ValueChangedParam *p = param;
	nstr_free(p->name);
	ncb_free(p->listener);
	free(p);
}

static NResult value_changed_hash(void *param, int32_t *pValue, void *reserved)
{
	*pValue = ncb_hash(((ValueChangedParam *)param)->listener);
	return 0;
}

static NResult value_changed_equals(void *param, void *otherParam, NBool *pResult, void *reserved)
{
	ValueChangedParam *p = param, *other = otherParam;
	*pResult = !nstr_cmp(p->name, other->name) && ncb_equals(p->listener, other->listener);
	return 0;
}

static NResult value_changed(HNObject h, HNObject hComponent, HNCallback hCallback, NBool add)
{
	HNObject hInfo;
	HNCallback hHandler;
	ValueChangedParam *p;
	NResult result = get_info(h, &T_PropertyDescriptor, &hInfo);
	if (result < 0) return result;
	if ((result = ncore_check_type(hComponent, ((NBeanDescriptorObj *)h)->componentType, "hComponent")) < 0) return result;
	if (!hCallback) return ncore_error_null("hCallback");
	p = calloc(1, sizeof(*p));
	p->name = nstr_clone(((NBeanDescriptorObj *)h)->name);
	p->listener = ncb_clone(hCallback);
	NCallbackCreateCustomRaw(value_changed_proc, p, value_changed_free, value_changed_hash, value_changed_equals, &hHandler);
	result = add ? nlisteners_add(&hComponent->propertyChanged, hHandler) : nlisteners_remove(&hComponent->propertyChanged, hHandler);
	ncb_free(hHandler);
	return result;
}

NCORE_API NResult NPropertyDescriptorAddValueChanged(HNObject h, HNObject hComponent, HNCallback hCallback)
{
	return value_changed(h, hComponent, hCallback, 1);
}

NCORE_API NResult NPropertyDescriptorRemoveValueChanged(HNObject h, HNObject hComponent, HNCallback hCallback)
{
	return value_changed(h, hComponent, hCallback, 0);
}

/* ---- NEventDescriptor ---- */

NCORE_API NResult NEventDescriptorAddHandlerN(HNObject h, HNObject hObject, HNObject hHandler)
{
	HNObject hInfo;
	NResult result = get_info(h, &T_EventDescriptor, &hInfo);
	return result < 0 ? result : NEventInfoAddHandlerN(hInfo, hObject, hHandler);
}

NCORE_API NResult NEventDescriptorRemoveHandlerN(HNObject h, HNObject hObject, HNObject hHandler)
{
	HNObject hInfo;
	NResult result = get_info(h, &T_EventDescriptor, &hInfo);
	return result < 0 ? result : NEventInfoRemoveHandlerN(hInfo, hObject, hHandler);
}

/* ---- NTypeDescriptor ---- */

typedef NResult (*DeclaredReader)(HNObject h, HNObject **parhValues, int32_t *pCount);

/* The descriptors of the members of t along its base chain (see the top). */
static NResult describe(NTypeObj *t, DeclaredReader declared, const InfoReaders *r, HNObject **parhValues, int32_t *pCount)
{
	HNObject *ar = NULL, *arPart;
	int32_t count = 0, partCount;
	NResult result = 0;
	if (!parhValues || !pCount) return ncore_error_null("parhValues");
	for (; t && result >= 0; t = t->base) {
		HNObject *arhInfos = NULL;
		if ((result = declared((HNObject)t, &arhInfos, &partCount)) < 0) break;
		if ((result = descriptors_from_infos(arhInfos, partCount, r, &arPart, &partCount)) < 0) break;
		ar = realloc(ar, sizeof(HNObject) * (count + partCount + 1));
		memcpy(ar + count, arPart, sizeof(HNObject) * partCount);
		count += partCount;
		ncore_free(arPart);
	}
	if (result >= 0) result = ncore_out_array(ar, count, parhValues, pCount);
	NObjectUnrefElements(ar, count);
	free(ar);
	return result;
}

static NResult object_type(HNObject hObject, NTypeObj **pt)
{
	*pt = hObject ? hObject->type : NULL;
	return hObject ? 0 : ncore_error_null("hObject");
}

static NResult type_arg(HNObject hType, NTypeObj **pt)
{
	*pt = (NTypeObj *)hType;
	return ncore_check_type(hType, &T_Type, "hType");
}

static NResult describe_object(HNObject hObject, DeclaredReader declared, const InfoReaders *r, HNObject **parhValues, int32_t *pCount)
{
	NTypeObj *t;
	NResult result = object_type(hObject, &t);
	return result < 0 ? result : describe(t, declared, r, parhValues, pCount);
}

static NResult describe_type(HNObject hType, DeclaredReader declared, const InfoReaders *r, HNObject **parhValues, int32_t *pCount)
{
	NTypeObj *t;
	NResult result = type_arg(hType, &t);
	return result < 0 ? result : describe(t, declared, r, parhValues, pCount);
}

NCORE_API NResult NTypeDescriptorGetProperties(HNObject hObject, HNObject **parhValues, int32_t *pCount) { return describe_object(hObject, NTypeGetDeclaredProperties, &propertyReaders, parhValues, pCount); }
NCORE_API NResult NTypeDescriptorGetPropertiesForType(HNObject hType, HNObject **parhValues, int32_t *pCount) { return describe_type(hType, NTypeGetDeclaredProperties, &propertyReaders, parhValues, pCount); }
NCORE_API NResult NTypeDescriptorGetMethods(HNObject hObject, HNObject **parhValues, int32_t *pCount) { return describe_object(hObject, NTypeGetDeclaredMethods, &methodReaders, parhValues, pCount); }
NCORE_API NResult NTypeDescriptorGetMethodsForType(HNObject hType, HNObject **parhValues, int32_t *pCount) { return describe_type(hType, NTypeGetDeclaredMethods, &methodReaders, parhValues, pCount); }
NCORE_API NResult NTypeDescriptorGetEvents(HNObject hObject, HNObject **parhValues, int32_t *pCount) { return describe_object(hObject, NTypeGetDeclaredEvents, &eventReaders, parhValues, pCount); }
NCORE_API NResult NTypeDescriptorGetEventsForType(HNObject hType, HNObject **parhValues, int32_t *pCount) { return describe_type(hType, NTypeGetDeclaredEvents, &eventReaders, parhValues, pCount); }

static NResult default_property_name(NTypeObj *t, HNString *phValue)
{
	HNObject *arhInfos = NULL;
	int32_t count = 0;
	NResult result = 0;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	for (; t && result >= 0 && !*phValue; t = t->base) {
		if ((result = NTypeGetDeclaredProperties((HNObject)t, &arhInfos, &count)) < 0) break;
		if (count) result = NMemberInfoGetName(arhInfos[0], phValue);
		NObjectUnrefElements(arhInfos, count);
		ncore_free(arhInfos);
	}
	return result;
}

NCORE_API NResult NTypeDescriptorGetDefaultPropertyName(HNObject hObject, HNString *phValue)
{
	NTypeObj *t;
	NResult result = object_type(hObject, &t);
	return result < 0 ? result : default_property_name(t, phValue);
}

NCORE_API NResult NTypeDescriptorGetDefaultPropertyNameForType(HNObject hType, HNString *phValue)
{
	NTypeObj *t;
	NResult result = type_arg(hType, &t);
	return result < 0 ? result : default_property_name(t, phValue);
}

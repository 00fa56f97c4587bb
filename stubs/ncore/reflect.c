/*
 * Stand-in for the native core runtime: reflection. The generic functions that read the member
 * tables of ncore.h (type->members): the member info objects (NMemberInfo, NPropertyInfo,
 * NMethodInfo, NParameterInfo, NEventInfo, NConstantInfo, NEnumConstantInfo), the NType*Declared*
 * look-ups, and properties, methods and events reached by name through NType and NObject.
 *
 * Rules:
 * - Declared members are those of the type's own table; access by name through an object or a
 *   type walks the base chain. An unknown name fails with -10 (argument, param "name"); the
 *   NTypeGetDeclared*WithNameN look-ups give NULL instead.
 * - A property set through the core converts the value to the property type, refuses a
 *   property without a setter (-6, not supported), and tells the object's PropertyChanged
 *   handlers once. Reset calls the property's reset, or sets its default value.
 * - Methods check the argument count (-10) and convert each argument to its parameter type
 *   (numbers and enums convert with range checks, -8 on overflow; other mismatches -18; a null
 *   for a plain-valued parameter -3). The get and set methods of a property, the add and remove
 *   methods of an event and a type's constructor (its create operation, named ".ctor") are
 *   method infos too, and invoke what they stand for.
 * - Events take a callback NValue of the event's callback type. PropertyChanged (declared by
 *   NObject) keeps its handlers in the object header; removal matches callbacks by equality.
 * - The standard values of a property or parameter of an enum type are the enum's constants.
 *
 * Text form of a value (defaults, minimum, maximum and standard values of the tables, and the
 * arguments of NObjectInvokeWithStringN / NTypeInvokeMethodWithStringN /
 * NMethodInfoInvokeWithStringN):
 *   numbers as in C (decimal, 0x hex, reals with '.' or exponent); booleans true/false (or a
 *   number); enum constants by name (the Java constant name, e.g. BEGIN), several joined with
 *   '|' for flags enums, or by number; strings bare or in double quotes (\" and \\ escape);
 *   null for no value of a string or object type.
 * Invoke-with-string text: the arguments in parameter order, separated by commas, each in the
 *   text form of its parameter's type, e.g.  "NModule", true   or   10, BEGIN  ("" = none).
 *   A comma inside a quoted string belongs to the string.
 *
 * NTypeIdentifierToStringN(identifier, format): splits an identifier into words at '_', '-',
 * spaces, lower-to-upper and letter/digit changes and before the last capital of a run of
 * capitals followed by a lower-case letter ("IOTypes" -> "IO Types"), and joins them. Format:
 * NULL or "" or "G": words as they are, joined by a space ("VersionMajor" -> "Version Major");
 * "L": lower case; "U": upper case; "T": title case (first letter upper, rest lower). A second
 * character, when given, is the separator instead of the space ("L_" -> "version_major").
 * Any other format fails with -13 (format).
 */
#include "reflect.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <errno.h>

/* Exported natives of other areas (util) used here. */
NResult NPropertyBagGetCount(HNObject hBag, int32_t *pValue);
NResult NPropertyBagTryGetN(HNObject hBag, HNString hKey, HNObject *phValue, NBool *pResult);
NResult NPropertyBagSetN(HNObject hBag, HNString hKey, HNObject hValue);
NResult NPropertyBagGetKey(HNObject hBag, int32_t index, HNString *phValue);
NResult NPropertyBagGetValue(HNObject hBag, int32_t index, HNObject *phValue);
NResult NTypeGetTypeWithNameN(HNString hName, NBool mustExist, HNObject *phValue);

/* ---- value texts and conversion ---- */

typedef union {
	int64_t i;
	double d;
	void *p;
	char bytes[32];
} ValueBuffer;

static NResult value_from_number(NTypeObj *t, NTypeObj *srcType, const void *src, HNObject *ph)
{
	ValueBuffer buf;
	NResult result;
	HNObject tmp = (HNObject)nvalue_new(srcType, 0, src, srcType->valueSize);
	if (!tmp) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	result = nvalue_to(tmp, t, &buf);
	ncore_unref(tmp);
	if (result < 0) return result;
	*ph = (HNObject)nvalue_new(t, 0, &buf, t->valueSize);
	return 0;
}

static NBool text_eq(const char *s, size_t n, const char *word)
{
	return strlen(word) == n && !strncasecmp(s, word, n);
}

static const NConstantDef *enum_constant_find(NTypeObj *t, const char *s, size_t n)
{
	int32_t i;
	if (!t->members) return NULL;
	for (i = 0; i < t->members->enumConstantCount; i++) {
		const NConstantDef *c = &t->members->enumConstants[i];
		if (strlen(c->name) == n && !strncmp(c->name, s, n)) return c;
	}
	return NULL;
}

NResult nreflect_parse_value(NTypeObj *t, const char *s, size_t n, HNObject *ph)
{
	char *text, *end;
	NResult result;
	*ph = NULL;
	while (n && isspace((unsigned char)*s)) s++, n--;
	while (n && isspace((unsigned char)s[n - 1])) n--;
	if (text_eq(s, n, "null") && nvalue_kind(t) != NVK_PLAIN) return 0;
	if (t->typeCode == N_TC_STRING) {
		HNString hValue;
		size_t i, j = 0;
		text = malloc(n + 1);
		if (n >= 2 && s[0] == '"' && s[n - 1] == '"') {
			for (i = 1; i < n - 1; i++) {
				if (s[i] == '\\' && i + 1 < n - 1) i++;
				text[j++] = s[i];
			}
		} else {
			memcpy(text, s, n);
			j = n;
		}
		text[j] = 0;
		hValue = nstr_from_a(text);
		free(text);
		*ph = nvalue_from_string(hValue);
		nstr_free(hValue);
		return 0;
	}
	if (t->typeFlags & NTF_ENUM) {
		int64_t value = 0;
		size_t start = 0, i;
		for (i = 0; i <= n; i++) {
			if (i == n || s[i] == '|') {
				const char *w = s + start;
				size_t wn = i - start;
				const NConstantDef *c;
				while (wn && isspace((unsigned char)*w)) w++, wn--;
				while (wn && isspace((unsigned char)w[wn - 1])) wn--;
				if ((c = enum_constant_find(t, w, wn))) {
					value |= c->value;
				} else {
					text = strndup(w, wn);
					errno = 0;
					value |= strtoll(text, &end, 0);
					if (!wn || *end || errno) {
						result = ncore_error_param(N_E_FORMAT, "value", "'%s' is not a constant of %s", text, t->name);
						free(text);
						return result;
					}
					free(text);
				}
				start = i + 1;
			}
		}
		return value_from_number(t, &T_Int64, &value, ph);
	}
	if (t->typeCode == N_TC_BOOLEAN && (text_eq(s, n, "true") || text_eq(s, n, "false"))) {
		NBool value = text_eq(s, n, "true");
		*ph = (HNObject)nvalue_new(t, 0, &value, sizeof(value));
		return 0;
	}
	if (t->typeFlags & NTF_PRIMITIVE) {
		text = strndup(s, n);
		errno = 0;
		if (strpbrk(text, ".eE") && strncasecmp(text, "0x", 2) && strncasecmp(text, "-0x", 3)) {
			double d = strtod(text, &end);
			if (n && !*end && !errno) result = value_from_number(t, &T_Double, &d, ph);
			else result = ncore_error_param(N_E_FORMAT, "value", "'%s' is not a number", text);
		} else if (text[0] == '-') {
			int64_t i = strtoll(text, &end, 0);
			if (n && !*end && !errno) result = value_from_number(t, &T_Int64, &i, ph);
			else result = ncore_error_param(N_E_FORMAT, "value", "'%s' is not a number", text);
		} else {
			uint64_t u = strtoull(text, &end, 0);
			if (n && !*end && !errno) result = value_from_number(t, &T_UInt64, &u, ph);
			else result = ncore_error_param(N_E_FORMAT, "value", "'%s' is not a number", text);
		}
		free(text);
		return result;
	}
	text = strndup(s, n);
	result = ncore_error(N_E_INVALID_CAST, "'%s' can not be read as %s", text, t->name);
	free(text);
	return result;
}

static NResult parse_a(NTypeObj *t, const char *text, HNObject *ph)
{
	*ph = NULL;
	return text ? nreflect_parse_value(t, text, strlen(text), ph) : 0;
}

NResult nreflect_convert(NTypeObj *t, HNObject hValue, const char *paramName, HNObject *ph)
{
	ValueBuffer buf;
	NValueObj *p = (NValueObj *)hValue;
	NResult result;
	*ph = NULL;
	if (t == &T_Value) { /* any value, as it is */
		*ph = ncore_ref(hValue);
		return 0;
	}
	if (!hValue) {
		if (nvalue_kind(t) == NVK_PLAIN) return ncore_error_null(paramName);
		*ph = (HNObject)nvalue_new(t, 0, NULL, nvalue_elem_size(t));
		return 0;
	}
	if (!ncore_is(hValue, &T_Value)) {
		if (nvalue_kind(t) == NVK_OBJECT && ncore_is(hValue, t)) {
			*ph = (HNObject)nvalue_new(t, 0, &hValue, sizeof(HNObject));
			return 0;
		}
		return ncore_error_param(N_E_INVALID_CAST, paramName, "%s is not a value of type %s", hValue->type->name, t->name);
	}
	if (p->valueType == t && !ncore_is(hValue, &T_Array)) {
		*ph = ncore_ref(hValue);
		return 0;
	}
	memset(&buf, 0, sizeof(buf));
	if ((result = nvalue_to(hValue, t, &buf)) < 0) return result;
	*ph = (HNObject)nvalue_new(t, 0, &buf, nvalue_elem_size(t));
	nvalue_free_elems(t, &buf, 1);
	return 0;
}

/* ---- tables ---- */

static int32_t table(NTypeObj *t, int32_t kind, const void **pItems, size_t *pItemSize)
{
	const NTypeMembers *m = t->members;
	*pItems = NULL;
	*pItemSize = 0;
	if (kind == RK_CONSTRUCTOR) {
		*pItems = t;
		return t->ops.create ? 1 : 0;
	}
	if (!m) return 0;
	switch (kind) {
	case RK_PROPERTY: *pItems = m->properties; *pItemSize = sizeof(NPropertyDef); return m->propertyCount;
	case RK_METHOD: *pItems = m->methods; *pItemSize = sizeof(NMethodDef); return m->methodCount;
	case RK_EVENT: *pItems = m->events; *pItemSize = sizeof(NEventDef); return m->eventCount;
	case RK_CONSTANT: *pItems = m->constants; *pItemSize = sizeof(NConstantDef); return m->constantCount;
	case RK_ENUM_CONSTANT: *pItems = m->enumConstants; *pItemSize = sizeof(NConstantDef); return m->enumConstantCount;
	case RK_PART: *pItems = m->parts; *pItemSize = sizeof(NPartDef); return m->partCount;
	}
	return 0;
}

static const void *table_item(NTypeObj *t, int32_t kind, int32_t index)
{
	const void *items;
	size_t size;
	int32_t count = table(t, kind, &items, &size);
	if (index < 0 || index >= count) return NULL;
	return (const char *)items + size * index;
}

static const char *def_name(int32_t kind, const void *def)
{
	switch (kind) {
	case RK_PROPERTY: return ((const NPropertyDef *)def)->name;
	case RK_METHOD: return ((const NMethodDef *)def)->name;
	case RK_EVENT: return ((const NEventDef *)def)->name;
	case RK_CONSTANT: case RK_ENUM_CONSTANT: return ((const NConstantDef *)def)->name;
	case RK_PART: return ((const NPartDef *)def)->name;
	case RK_CONSTRUCTOR: return ".ctor";
	}
	return NULL;
}

/* The declared entry of kind named hName (and taking parameterCount parameters, unless -1). */
static const void *declared_find(NTypeObj *t, int32_t kind, HNString hName, int32_t parameterCount)
{
	const void *items;
	size_t size;
	int32_t count = table(t, kind, &items, &size), i;
	for (i = 0; i < count; i++) {
		const void *def = kind == RK_CONSTRUCTOR ? items : (const char *)items + size * i;
		if (!nstr_eq_a(hName, def_name(kind, def))) continue;
		if (parameterCount >= 0 && kind == RK_METHOD && ((const NMethodDef *)def)->parameterCount != parameterCount) continue;
		return def;
	}
	return NULL;
}

/* Along the base chain; fails with -10 when the name is unknown. */
static NResult find(NTypeObj *t, int32_t kind, HNString hName, int32_t parameterCount, NTypeObj **pDecl, const void **pDef)
{
	static const char *kinds[] = { "", "property", "method", "event", "constant", "enum constant", "part" };
	NTypeObj *start = t;
	char *s;
	NResult result;
	if (!hName) return ncore_error_null("hName");
	for (; t; t = t->base) {
		if ((*pDef = declared_find(t, kind, hName, parameterCount))) {
			*pDecl = t;
			return 0;
		}
	}
	if (kind == RK_METHOD && parameterCount >= 0) {
		for (t = start; t; t = t->base) {
			if (declared_find(t, kind, hName, -1)) {
				s = nstr_to_a(hName);
				result = ncore_error_param(N_E_ARGUMENT, "parameters", "No method %s of %s takes %d parameters", s, start->name, parameterCount);
				free(s);
				return result;
			}
		}
	}
	s = nstr_to_a(hName);
	result = ncore_error_param(N_E_ARGUMENT, "name", "%s has no %s named '%s'", start->name, kinds[kind], s);
	free(s);
	return result;
}

/* ---- member info objects ---- */

typedef struct {
	NObjectHdr hdr;
	HNObject hMethod;          /* +1 method info whose storage def points into */
	const NParameterDef *def;
	NParameterDef returnDef;
} NParameterInfoObj;

static NTypeObj *kind_type(int32_t kind)
{
	switch (kind) {
	case RK_PROPERTY: return &T_PropertyInfo;
	case RK_EVENT: return &T_EventInfo;
	case RK_CONSTANT: return &T_ConstantInfo;
	case RK_ENUM_CONSTANT: return &T_EnumConstantInfo;
	default: return &T_MethodInfo;
	}
}

HNObject nreflect_member_new(NTypeObj *decl, int32_t kind, const void *def)
{
	NMemberInfoObj *m = ncore_obj_new(kind_type(kind), sizeof(NMemberInfoObj));
	if (!m) return NULL;
	m->declaringType = decl;
	m->kind = kind;
	m->def = def;
	switch (kind) {
	case RK_METHOD:
		m->method = *(const NMethodDef *)def;
		break;
	case RK_GETTER: {
		const NPropertyDef *p = def;
		snprintf(m->name, sizeof(m->name), "Get%s", p->name);
		m->method.returnType = p->type;
		break;
	}
	case RK_SETTER: {
		const NPropertyDef *p = def;
		snprintf(m->name, sizeof(m->name), "Set%s", p->name);
		m->parameter.name = "value";
		m->parameter.type = p->type;
		m->method.parameterCount = 1;
		break;
	}
	case RK_EVENT_ADD: case RK_EVENT_REMOVE: {
		const NEventDef *e = def;
		snprintf(m->name, sizeof(m->name), "%s%s", kind == RK_EVENT_ADD ? "Add" : "Remove", e->name);
		m->parameter.name = "handler";
		m->parameter.type = e->callbackType;
		m->method.parameterCount = 1;
		break;
	}
	case RK_CONSTRUCTOR:
		snprintf(m->name, sizeof(m->name), ".ctor");
		m->method.returnType = decl;
		break;
	}
	if (kind >= RK_GETTER) {
		m->method.name = m->name;
		m->method.parameters = &m->parameter;
	}
	return &m->hdr;
}

static int32_t member_kind(NMemberInfoObj *m)
{
	return ncore_is(&m->hdr, &T_ObjectPartInfo) ? RK_PART : m->kind;
}

static NResult member_equals(HNObject h, HNObject hOther, NBool *pResult)
{
	NMemberInfoObj *a = (NMemberInfoObj *)h, *b = (NMemberInfoObj *)hOther;
	*pResult = a->declaringType == b->declaringType && member_kind(a) == member_kind(b) && a->def == b->def;
	return 0;
}

static NResult member_hash(HNObject h, int32_t *pValue)
{
	NMemberInfoObj *m = (NMemberInfoObj *)h;
	*pValue = (int32_t)(((uintptr_t)m->def >> 3) ^ (uintptr_t)member_kind(m));
	return 0;
}

static const char *member_name(NMemberInfoObj *m)
{
	int32_t kind = member_kind(m);
	return kind >= RK_GETTER || kind == RK_METHOD ? m->method.name : def_name(kind, m->def);
}

static NResult member_to_string(HNObject h, const NWChar *format, size_t formatLength, HNString *phValue)
{
	NMemberInfoObj *m = (NMemberInfoObj *)h;
	(void)format; (void)formatLength;
	*phValue = nstr_printf("%s.%s", m->declaringType->name, member_name(m));
	return 0;
}

static void parameter_dispose(HNObject h)
{
	ncore_unref(((NParameterInfoObj *)h)->hMethod);
}

__attribute__((constructor)) static void reflect_init(void)
{
	T_MemberInfo.ops.equals = member_equals;
	T_MemberInfo.ops.hash = member_hash;
	T_MemberInfo.ops.toString = member_to_string;
	T_ParameterInfo.ops.dispose = parameter_dispose;
}

static NResult get_member(HNObject h, NTypeObj *type, NMemberInfoObj **pm)
{
	*pm = (NMemberInfoObj *)h;
	return ncore_check_type(h, type, "hMember");
}

static NResult get_method(HNObject h, NMemberInfoObj **pm)
{
	NResult result = get_member(h, &T_MethodInfo, pm);
	return result;
}

static NResult get_type(HNObject h, NTypeObj **pt)
{
	*pt = (NTypeObj *)h;
	return ncore_check_type(h, &T_Type, "hType");
}

/* ---- property, method and event operations ---- */

static NResult check_target(NTypeObj *decl, HNObject hObject)
{
	return ncore_check_type(hObject, decl, "hObject");
}

static NResult prop_get(NTypeObj *decl, const NPropertyDef *p, HNObject hObject, HNObject *ph)
{
	NResult result = check_target(decl, hObject);
	if (result < 0) return result;
	if (!ph) return ncore_error_null("phValue");
	*ph = NULL;
	if (!p->get) return ncore_error(N_E_NOT_SUPPORTED, "Property %s of %s can not be read", p->name, decl->name);
	return p->get(hObject, ph);
}

static NResult prop_set(NTypeObj *decl, const NPropertyDef *p, HNObject hObject, HNObject hValue)
{
	HNObject hConverted;
	NResult result = check_target(decl, hObject);
	if (result < 0) return result;
	if (!p->set || (p->attributes & NA_NO_WRITE))
		return ncore_error(N_E_NOT_SUPPORTED, "Property %s of %s is read-only", p->name, decl->name);
	if ((result = nreflect_convert(p->type, hValue, "hValue", &hConverted)) < 0) return result;
	result = p->set(hObject, hConverted);
	ncore_unref(hConverted);
	if (result < 0) return result;
	return ncore_property_changed(hObject, p->name);
}

static NBool prop_can_reset(const NPropertyDef *p)
{
	return p->reset || (p->defaultValue && p->set && !(p->attributes & NA_NO_WRITE));
}

static NResult prop_reset(NTypeObj *decl, const NPropertyDef *p, HNObject hObject)
{
	HNObject hValue;
	NResult result = check_target(decl, hObject);
	if (result < 0) return result;
	if (p->reset) {
		if ((result = p->reset(hObject)) < 0) return result;
		return ncore_property_changed(hObject, p->name);
	}
	if (!prop_can_reset(p)) return ncore_error(N_E_NOT_SUPPORTED, "Property %s of %s can not be reset", p->name, decl->name);
	if ((result = parse_a(p->type, p->defaultValue, &hValue)) < 0) return result;
	result = prop_set(decl, p, hObject, hValue);
	ncore_unref(hValue);
	return result;
}

static NResult event_handler(NTypeObj *decl, const NEventDef *e, HNObject hObject, HNObject hHandler, NBool add)
{
	HNCallback hCallback = NULL;
	NResult result = check_target(decl, hObject);
	if (result < 0) return result;
	if (!hHandler) return ncore_error_null("hHandler");
	if ((result = nvalue_to(hHandler, e->callbackType, &hCallback)) < 0) return result;
	if (!hCallback) return ncore_error_null("hHandler");
	if (add) result = e->add ? e->add(hObject, hCallback) : nlisteners_add(&hObject->propertyChanged, hCallback);
	else result = e->remove ? e->remove(hObject, hCallback) : nlisteners_remove(&hObject->propertyChanged, hCallback);
	ncb_free(hCallback);
	return result;
}

static NResult boxed(HNObject hObject, HNObject *ph)
{
	if (hObject && !ncore_is(hObject, &T_Value)) {
		*ph = nvalue_from_object(hObject);
		ncore_unref(hObject);
	} else {
		*ph = hObject;
	}
	return 0;
}

static NResult create_instance(NTypeObj *t, uint32_t attributes, HNObject *ph)
{
	HNObject hObject = NULL;
	NResult (*create)(NTypeObj *, uint32_t, HNObject *) = t->ops.create;
	NResult result;
	if (!ph) return ncore_error_null("phValue");
	*ph = NULL;
	if (!create || (t->typeFlags & (NTF_ABSTRACT | NTF_STATIC)))
		return ncore_error(N_E_INVALID_OPERATION, "Instances of %s can not be created", t->name);
	if ((result = create(t, attributes, &hObject)) < 0) return result;
	return boxed(hObject, ph);
}

/* Invokes a method info with arguments (borrowed NValues, converted here). */
static NResult invoke(NMemberInfoObj *m, HNObject hObject, HNObject *arhArgs, int32_t count, HNObject *phResult)
{
	HNObject *conv;
	HNObject hResult = NULL;
	NResult result = 0;
	int32_t i;
	if (!phResult) return ncore_error_null("phResult");
	*phResult = NULL;
	if (m->kind != RK_CONSTRUCTOR && (result = check_target(m->declaringType, hObject)) < 0) return result;
	if (count != m->method.parameterCount)
		return ncore_error_param(N_E_ARGUMENT, "parameters", "Method %s of %s takes %d parameters, not %d", m->method.name, m->declaringType->name, m->method.parameterCount, count);
	if (count && !arhArgs) return ncore_error_null("parameters");
	conv = calloc(count ? count : 1, sizeof(HNObject));
	for (i = 0; i < count && result >= 0; i++) {
		result = nreflect_convert(m->method.parameters[i].type, arhArgs[i], m->method.parameters[i].name, &conv[i]);
	}
	if (result >= 0) {
		switch (m->kind) {
		case RK_METHOD: result = m->method.proc(hObject, conv, count, &hResult); break;
		case RK_GETTER: result = prop_get(m->declaringType, m->def, hObject, &hResult); break;
		case RK_SETTER: result = prop_set(m->declaringType, m->def, hObject, conv[0]); break;
		case RK_EVENT_ADD: result = event_handler(m->declaringType, m->def, hObject, conv[0], 1); break;
		case RK_EVENT_REMOVE: result = event_handler(m->declaringType, m->def, hObject, conv[0], 0); break;
		case RK_CONSTRUCTOR: result = create_instance(m->declaringType, 0, &hResult); break;
		default: result = ncore_error(N_E_INVALID_OPERATION, "%s can not be invoked", m->method.name);
		}
	}
	for (i = 0; i < count; i++) ncore_unref(conv[i]);
	free(conv);
	if (result < 0) {
		ncore_unref(hResult);
		return result;
	}
	return boxed(hResult, phResult);
}

/* The arguments of a method from a property bag, by parameter name. */
static NResult args_from_bag(NMemberInfoObj *m, HNObject hBag, HNObject **parhArgs)
{
	HNObject *ar;
	int32_t count = 0, i;
	NResult result = ncore_check_type(hBag, &T_PropertyBag, "hParameters");
	*parhArgs = NULL;
	if (result < 0) return result;
	if ((result = NPropertyBagGetCount(hBag, &count)) < 0) return result;
	if (count != m->method.parameterCount)
		return ncore_error_param(N_E_ARGUMENT, "parameters", "Method %s takes %d parameters, not %d", m->method.name, m->method.parameterCount, count);
	ar = calloc(count ? count : 1, sizeof(HNObject));
	for (i = 0; i < count && result >= 0; i++) {
		HNString hName = nstr_from_a(m->method.parameters[i].name);
		NBool found = 0;
		result = NPropertyBagTryGetN(hBag, hName, &ar[i], &found);
		nstr_free(hName);
		if (result >= 0 && !found)
			result = ncore_error_param(N_E_ARGUMENT, m->method.parameters[i].name, "Parameter %s of %s is missing", m->method.parameters[i].name, m->method.name);
	}
	if (result < 0) {
		for (i = 0; i < count; i++) ncore_unref(ar[i]);
		free(ar);
		return result;
	}
	*parhArgs = ar;
	return count;
}

/* The arguments of a method from the invoke-with-string text form (see the top). */
static NResult args_from_string(NMemberInfoObj *m, HNString hText, HNObject **parhArgs)
{
	char *text = nstr_to_a(hText), *s;
	HNObject *ar;
	int32_t count = 0, n = m->method.parameterCount, i;
	NResult result = 0;
	NBool quoted = 0, blank = 1;
	*parhArgs = NULL;
	for (s = text; s && *s; s++) if (!isspace((unsigned char)*s)) blank = 0;
	ar = calloc(n + 1, sizeof(HNObject));
	if (text && !blank) {
		char *start = text;
		for (s = text;; s++) {
			if (*s == '"' && (s == text || s[-1] != '\\')) quoted = !quoted;
			if (!*s || (*s == ',' && !quoted)) {
				if (count < n) {
					result = nreflect_parse_value(m->method.parameters[count].type, start, (size_t)(s - start), &ar[count]);
					if (result < 0) break;
				}
				count++;
				start = s + 1;
				if (!*s) break;
			}
		}
	}
	free(text);
	if (result >= 0 && count != n)
		result = ncore_error_param(N_E_ARGUMENT, "parameters", "Method %s takes %d parameters, not %d", m->method.name, n, count);
	if (result < 0) {
		for (i = 0; i < n; i++) ncore_unref(ar[i]);
		free(ar);
		return result;
	}
	*parhArgs = ar;
	return count;
}

#define INVOKE_ARGS_BAG 1
#define INVOKE_ARGS_STRING 2

static NResult invoke_with(NMemberInfoObj *m, HNObject hObject, int32_t form, void *pArgs, HNObject *phResult)
{
	HNObject *ar;
	int32_t count, i;
	NResult result;
	if (!phResult) return ncore_error_null("phResult");
	*phResult = NULL;
	if (m->kind != RK_CONSTRUCTOR && (result = check_target(m->declaringType, hObject)) < 0) return result;
	if (form == INVOKE_ARGS_BAG) count = args_from_bag(m, pArgs, &ar);
	else count = args_from_string(m, pArgs, &ar);
	if (count < 0) return count;
	result = invoke(m, hObject, ar, count, phResult);
	for (i = 0; i < count; i++) ncore_unref(ar[i]);
	free(ar);
	return result;
}

/* A method found by name (and argument count, unless -1) along the chain of t. */
static NResult method_by_name(NTypeObj *t, HNString hName, int32_t count, NMemberInfoObj **pm)
{
	NTypeObj *decl;
	const void *def;
	NResult result = find(t, RK_METHOD, hName, count, &decl, &def);
	*pm = NULL;
	if (result < 0) return result;
	*pm = (NMemberInfoObj *)nreflect_member_new(decl, RK_METHOD, def);
	return 0;
}

static NResult invoke_by_name(NTypeObj *t, HNObject hObject, HNString hName, HNObject *arhArgs, int32_t count, HNObject *phResult)
{
	NMemberInfoObj *m;
	NResult result;
	if (!hObject) return ncore_error_null("hObject");
	if ((result = method_by_name(t, hName, count, &m)) < 0) return result;
	result = invoke(m, hObject, arhArgs, count, phResult);
	ncore_unref(&m->hdr);
	return result;
}

static NResult invoke_by_name_with(NTypeObj *t, HNObject hObject, HNString hName, int32_t form, void *pArgs, HNObject *phResult)
{
	NMemberInfoObj *m;
	NResult result;
	if (!hObject) return ncore_error_null("hObject");
	if (!pArgs) return ncore_error_null("hParameters");
	if ((result = method_by_name(t, hName, -1, &m)) < 0) return result;
	result = invoke_with(m, hObject, form, pArgs, phResult);
	ncore_unref(&m->hdr);
	return result;
}

static NResult property_by_name(NTypeObj *t, HNString hName, NTypeObj **pDecl, const NPropertyDef **pp)
{
	const void *def;
	NResult result = find(t, RK_PROPERTY, hName, -1, pDecl, &def);
	*pp = def;
	return result;
}

static NResult event_by_name(NTypeObj *t, HNObject hObject, HNString hName, HNObject hHandler, NBool add)
{
	NTypeObj *decl;
	const void *def;
	NResult result;
	if (!hObject) return ncore_error_null("hObject");
	if ((result = find(t, RK_EVENT, hName, -1, &decl, &def)) < 0) return result;
	return event_handler(decl, def, hObject, hHandler, add);
}

/* Properties that can be both read and written, along the chain of t. */
static NBool prop_read_write(const NPropertyDef *p)
{
	return p->get && p->set && !(p->attributes & NA_NO_WRITE);
}

static NResult copy_properties(NTypeObj *t, HNObject hDst, HNObject hSrc)
{
	NResult result = 0;
	int32_t i;
	if (!hDst) return ncore_error_null("hDstObject");
	if (!hSrc) return ncore_error_null("hSrcObject");
	if ((result = check_target(t, hSrc)) < 0) return result;
	for (; t && result >= 0; t = t->base) {
		for (i = 0; t->members && i < t->members->propertyCount && result >= 0; i++) {
			const NPropertyDef *p = &t->members->properties[i];
			HNObject hValue = NULL;
			if (!prop_read_write(p) || !ncore_is(hDst, t)) continue;
			if ((result = p->get(hSrc, &hValue)) >= 0) result = prop_set(t, p, hDst, hValue);
			ncore_unref(hValue);
		}
	}
	return result;
}

static NResult capture_properties(NTypeObj *t, HNObject hObject, HNObject hBag)
{
	NResult result = 0;
	int32_t i;
	if (!hObject) return ncore_error_null("hObject");
	if ((result = check_target(t, hObject)) < 0) return result;
	if ((result = ncore_check_type(hBag, &T_PropertyBag, "hProperties")) < 0) return result;
	for (; t && result >= 0; t = t->base) {
		for (i = 0; t->members && i < t->members->propertyCount && result >= 0; i++) {
			const NPropertyDef *p = &t->members->properties[i];
			HNObject hValue = NULL;
			if (!prop_read_write(p)) continue;
			if ((result = p->get(hObject, &hValue)) >= 0) {
				HNString hName = nstr_from_a(p->name);
				result = NPropertyBagSetN(hBag, hName, hValue);
				nstr_free(hName);
			}
			ncore_unref(hValue);
		}
	}
	return result;
}

/* ---- NType: members ---- */

static NResult declared_count(HNObject h, int32_t kind, int32_t *pValue)
{
	NTypeObj *t;
	const void *items;
	size_t size;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = table(t, kind, &items, &size);
	return 0;
}

static NResult declared_get(HNObject h, int32_t kind, int32_t index, HNObject *phValue)
{
	NTypeObj *t;
	const void *def;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	if (!(def = table_item(t, kind, index))) return ncore_error_param(N_E_INDEX_OUT_OF_RANGE, "index", "Index %d is out of range", index);
	*phValue = nreflect_member_new(t, kind, def);
	return 0;
}

static NResult declared_all(HNObject h, int32_t kind, HNString hName, HNObject **parhValues, int32_t *pCount)
{
	NTypeObj *t;
	const void *items;
	size_t size;
	HNObject *ar;
	int32_t count, i, n = 0;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	if (!parhValues || !pCount) return ncore_error_null("parhValues");
	count = table(t, kind, &items, &size);
	ar = ncore_calloc(sizeof(HNObject) * (count ? count : 1));
	for (i = 0; i < count; i++) {
		const void *def = kind == RK_CONSTRUCTOR ? items : (const char *)items + size * i;
		if (hName && !nstr_eq_a(hName, def_name(kind, def))) continue;
		ar[n++] = nreflect_member_new(t, kind, def);
	}
	*parhValues = ar;
	*pCount = n;
	return 0;
}

static NResult declared_with_name(HNObject h, int32_t kind, HNString hName, HNObject *phValue)
{
	NTypeObj *t;
	const void *def;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	if (!hName) return ncore_error_null("hName");
	if (!phValue) return ncore_error_null("phValue");
	def = declared_find(t, kind, hName, -1);
	*phValue = def ? nreflect_member_new(t, kind, def) : NULL;
	return 0;
}

#define DECLARED_COUNT_GET(countName, getName, kind) \
	NCORE_API NResult countName(HNObject h, int32_t *pValue) { return declared_count(h, kind, pValue); } \
	NCORE_API NResult getName(HNObject h, int32_t index, HNObject *phValue) { return declared_get(h, kind, index, phValue); }
#define DECLARED_ALL_NAMED(allName, namedName, kind) \
	NCORE_API NResult allName(HNObject h, HNObject **parhValues, int32_t *pCount) { return declared_all(h, kind, NULL, parhValues, pCount); } \
	NCORE_API NResult namedName(HNObject h, HNString hName, HNObject *phValue) { return declared_with_name(h, kind, hName, phValue); }

DECLARED_COUNT_GET(NTypeGetDeclaredPropertyCount, NTypeGetDeclaredProperty, RK_PROPERTY)
DECLARED_ALL_NAMED(NTypeGetDeclaredProperties, NTypeGetDeclaredPropertyWithNameN, RK_PROPERTY)
DECLARED_COUNT_GET(NTypeGetDeclaredMethodCount, NTypeGetDeclaredMethod, RK_METHOD)
DECLARED_ALL_NAMED(NTypeGetDeclaredMethods, NTypeGetDeclaredMethodWithNameN, RK_METHOD)
DECLARED_COUNT_GET(NTypeGetDeclaredEventCount, NTypeGetDeclaredEvent, RK_EVENT)
DECLARED_ALL_NAMED(NTypeGetDeclaredEvents, NTypeGetDeclaredEventWithNameN, RK_EVENT)
DECLARED_COUNT_GET(NTypeGetDeclaredConstantCount, NTypeGetDeclaredConstant, RK_CONSTANT)
DECLARED_ALL_NAMED(NTypeGetDeclaredConstants, NTypeGetDeclaredConstantWithNameN, RK_CONSTANT)
DECLARED_COUNT_GET(NTypeGetDeclaredEnumConstantCount, NTypeGetDeclaredEnumConstant, RK_ENUM_CONSTANT)
DECLARED_ALL_NAMED(NTypeGetDeclaredEnumConstants, NTypeGetDeclaredEnumConstantWithNameN, RK_ENUM_CONSTANT)
DECLARED_COUNT_GET(NTypeGetDeclaredConstructorCount, NTypeGetDeclaredConstructor, RK_CONSTRUCTOR)

NCORE_API NResult NTypeGetDeclaredConstructors(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	return declared_all(h, RK_CONSTRUCTOR, NULL, parhValues, pCount);
}

NCORE_API NResult NTypeGetDeclaredMethodsWithNameN(HNObject h, HNString hName, HNObject **parhValues, int32_t *pCount)
{
	if (!hName) return ncore_error_null("hName");
	return declared_all(h, RK_METHOD, hName, parhValues, pCount);
}

/* Fields: the stand-in's types declare none (they are plain properties). */
NCORE_API NResult NTypeGetDeclaredFieldCount(HNObject h, int32_t *pValue)
{
	return declared_count(h, 0, pValue);
}

NCORE_API NResult NTypeGetDeclaredField(HNObject h, int32_t index, HNObject *phValue)
{
	return declared_get(h, 0, index, phValue);
}

NCORE_API NResult NTypeGetDeclaredFields(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	return declared_all(h, 0, NULL, parhValues, pCount);
}

NCORE_API NResult NTypeGetDeclaredFieldWithNameN(HNObject h, HNString hName, HNObject *phValue)
{
	return declared_with_name(h, 0, hName, phValue);
}

/* ---- NType: acting on objects ---- */

NCORE_API NResult NTypeGetPropertyValueN(HNObject h, HNObject hObject, HNString hName, HNObject *phValue)
{
	NTypeObj *t, *decl;
	const NPropertyDef *p;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	if ((result = property_by_name(t, hName, &decl, &p)) < 0) return result;
	return prop_get(decl, p, hObject, phValue);
}

NCORE_API NResult NTypeSetPropertyValueN(HNObject h, HNObject hObject, HNString hName, HNObject hValue)
{
	NTypeObj *t, *decl;
	const NPropertyDef *p;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	if ((result = property_by_name(t, hName, &decl, &p)) < 0) return result;
	return prop_set(decl, p, hObject, hValue);
}

NCORE_API NResult NTypeResetPropertyValueN(HNObject h, HNObject hObject, HNString hName)
{
	NTypeObj *t, *decl;
	const NPropertyDef *p;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	if ((result = property_by_name(t, hName, &decl, &p)) < 0) return result;
	return prop_reset(decl, p, hObject);
}

NCORE_API NResult NTypeCopyPropertyValues(HNObject h, HNObject hDst, HNObject hSrc)
{
	NTypeObj *t;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	if ((result = check_target(t, hDst)) < 0) return result;
	return copy_properties(t, hDst, hSrc);
}

NCORE_API NResult NTypeCapturePropertyValues(HNObject h, HNObject hObject, HNObject hBag)
{
	NTypeObj *t;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	return capture_properties(t, hObject, hBag);
}

NCORE_API NResult NTypeInvokeMethodN(HNObject h, HNObject hObject, HNString hName, HNObject *arhArgs, int32_t count, HNObject *phResult)
{
	NTypeObj *t;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	return invoke_by_name(t, hObject, hName, arhArgs, count, phResult);
}

NCORE_API NResult NTypeInvokeMethodWithPropertyBagN(HNObject h, HNObject hObject, HNString hName, HNObject hBag, HNObject *phResult)
{
	NTypeObj *t;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	return invoke_by_name_with(t, hObject, hName, INVOKE_ARGS_BAG, hBag, phResult);
}

NCORE_API NResult NTypeInvokeMethodWithStringN(HNObject h, HNObject hObject, HNString hName, HNString hText, HNObject *phResult)
{
	NTypeObj *t;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	return invoke_by_name_with(t, hObject, hName, INVOKE_ARGS_STRING, hText, phResult);
}

NCORE_API NResult NTypeAddEventHandlerN(HNObject h, HNObject hObject, HNString hName, HNObject hHandler)
{
	NTypeObj *t;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	return event_by_name(t, hObject, hName, hHandler, 1);
}

NCORE_API NResult NTypeRemoveEventHandlerN(HNObject h, HNObject hObject, HNString hName, HNObject hHandler)
{
	NTypeObj *t;
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	return event_by_name(t, hObject, hName, hHandler, 0);
}

/* NTypeCreateInstance and NTypeCreateInstanceWithNameN are in util_parts.c. */

NCORE_API NResult NTypeReset(HNObject h, HNObject hObject)
{
	NTypeObj *t;
	NResult (*reset)(HNObject);
	NResult result = get_type(h, &t);
	if (result < 0) return result;
	if ((result = check_target(t, hObject)) < 0) return result;
	reset = NCORE_OP(t, reset);
	if (!reset) return ncore_error(N_E_INVALID_OPERATION, "Objects of type %s can not be reset", t->name);
	return reset(hObject);
}

/* Identifier words (see the top). */
static NBool is_upper(NWChar c) { return c >= 'A' && c <= 'Z'; }
static NBool is_lower(NWChar c) { return c >= 'a' && c <= 'z'; }
static NBool is_digit(NWChar c) { return c >= '0' && c <= '9'; }

NCORE_API NResult NTypeIdentifierToStringN(HNString hValue, HNString hFormat, HNString *phResult)
{
	const NWChar *s = nstr_chars(hValue), *f = nstr_chars(hFormat);
	size_t n = nstr_len(hValue), fn = nstr_len(hFormat), i, j = 0;
	NWChar mode = fn ? f[0] : 'G', separator = fn > 1 ? f[1] : ' ';
	NWChar *out;
	NBool wordStart = 1, any = 0;
	if (!hValue) return ncore_error_null("hValue");
	if (!phResult) return ncore_error_null("phResult");
	if (fn > 2 || (mode != 'G' && mode != 'L' && mode != 'U' && mode != 'T'))
		return ncore_error_param(N_E_FORMAT, "format", "Unknown identifier format");
	out = malloc(sizeof(NWChar) * (2 * n + 1));
	for (i = 0; i < n; i++) {
		NWChar c = s[i], p = i ? s[i - 1] : 0, nx = i + 1 < n ? s[i + 1] : 0;
		if (c == '_' || c == '-' || c == ' ') {
			wordStart = 1;
			continue;
		}
		if (i && !wordStart && ((is_upper(c) && (is_lower(p) || is_digit(p))) || (is_upper(c) && is_upper(p) && is_lower(nx))
				|| is_digit(c) != is_digit(p))) {
			wordStart = 1;
		}
		if (wordStart && any) out[j++] = separator;
		if (mode == 'L' || (mode == 'T' && !wordStart)) c = is_upper(c) ? c + 32 : c;
		else if (mode == 'U' || (mode == 'T' && wordStart)) c = is_lower(c) ? c - 32 : c;
		out[j++] = c;
		wordStart = 0;
		any = 1;
	}
	*phResult = nstr_new(out, j);
	free(out);
	return 0;
}

/* ---- NObject ---- */

NCORE_API NResult NObjectGetPropertyN(HNObject h, HNString hName, HNObject *phValue)
{
	NTypeObj *decl;
	const NPropertyDef *p;
	NResult result;
	if (!h) return ncore_error_null("hObject");
	if ((result = property_by_name(h->type, hName, &decl, &p)) < 0) return result;
	return prop_get(decl, p, h, phValue);
}

NCORE_API NResult NObjectSetPropertyN(HNObject h, HNString hName, HNObject hValue)
{
	NTypeObj *decl;
	const NPropertyDef *p;
	NResult result;
	if (!h) return ncore_error_null("hObject");
	if ((result = property_by_name(h->type, hName, &decl, &p)) < 0) return result;
	return prop_set(decl, p, h, hValue);
}

NCORE_API NResult NObjectResetPropertyN(HNObject h, HNString hName)
{
	NTypeObj *decl;
	const NPropertyDef *p;
	NResult result;
	if (!h) return ncore_error_null("hObject");
	if ((result = property_by_name(h->type, hName, &decl, &p)) < 0) return result;
	return prop_reset(decl, p, h);
}

NCORE_API NResult NObjectCopyProperties(HNObject hDst, HNObject hSrc)
{
	if (!hSrc) return ncore_error_null("hSrcObject");
	return copy_properties(hSrc->type, hDst, hSrc);
}

NCORE_API NResult NObjectCaptureProperties(HNObject h, HNObject hBag)
{
	if (!h) return ncore_error_null("hObject");
	return capture_properties(h->type, h, hBag);
}

NCORE_API NResult NObjectInvokeN(HNObject h, HNString hName, HNObject *arhArgs, int32_t count, HNObject *phResult)
{
	if (!h) return ncore_error_null("hObject");
	return invoke_by_name(h->type, h, hName, arhArgs, count, phResult);
}

NCORE_API NResult NObjectInvokeWithPropertyBagN(HNObject h, HNString hName, HNObject hBag, HNObject *phResult)
{
	if (!h) return ncore_error_null("hObject");
	return invoke_by_name_with(h->type, h, hName, INVOKE_ARGS_BAG, hBag, phResult);
}

NCORE_API NResult NObjectInvokeWithStringN(HNObject h, HNString hName, HNString hText, HNObject *phResult)
{
	if (!h) return ncore_error_null("hObject");
	return invoke_by_name_with(h->type, h, hName, INVOKE_ARGS_STRING, hText, phResult);
}

NCORE_API NResult NObjectAddHandlerN(HNObject h, HNString hName, HNObject hHandler)
{
	if (!h) return ncore_error_null("hObject");
	return event_by_name(h->type, h, hName, hHandler, 1);
}

NCORE_API NResult NObjectRemoveHandlerN(HNObject h, HNString hName, HNObject hHandler)
{
	if (!h) return ncore_error_null("hObject");
	return event_by_name(h->type, h, hName, hHandler, 0);
}

/* NPropertyBag.applyTo: sets each property of the bag on the object, in the bag's order. */
NCORE_API NResult NPropertyBagApplyTo(HNObject hBag, HNObject hObject)
{
	int32_t count = 0, i;
	NResult result = ncore_check_type(hBag, &T_PropertyBag, "hPropertyBag");
	if (result < 0) return result;
	if (!hObject) return ncore_error_null("hObject");
	if ((result = NPropertyBagGetCount(hBag, &count)) < 0) return result;
	for (i = 0; i < count && result >= 0; i++) {
		HNString hKey = NULL;
		HNObject hValue = NULL;
		if ((result = NPropertyBagGetKey(hBag, i, &hKey)) >= 0 && (result = NPropertyBagGetValue(hBag, i, &hValue)) >= 0)
			result = NObjectSetPropertyN(hObject, hKey, hValue);
		nstr_free(hKey);
		ncore_unref(hValue);
	}
	return result;
}

/* ---- NMemberInfo ---- */

NCORE_API NResult NMemberInfoGetDeclaringType(HNObject h, HNObject *phValue)
{
	NMemberInfoObj *m;
	NResult result = get_member(h, &T_MemberInfo, &m);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = (HNObject)m->declaringType;
	return 0;
}

NCORE_API NResult NMemberInfoGetName(HNObject h, HNString *phValue)
{
	NMemberInfoObj *m;
	NResult result = get_member(h, &T_MemberInfo, &m);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = nstr_from_a(member_name(m));
	return 0;
}

NCORE_API NResult NMemberInfoGetAttributes(HNObject h, int32_t *pValue)
{
	NMemberInfoObj *m;
	NResult result = get_member(h, &T_MemberInfo, &m);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	switch (member_kind(m)) {
	case RK_PROPERTY: {
		const NPropertyDef *p = m->def;
		*pValue = (int32_t)(p->attributes | (prop_read_write(p) || (p->set && !(p->attributes & NA_NO_WRITE)) ? 0 : NA_NO_WRITE));
		break;
	}
	case RK_METHOD: *pValue = (int32_t)m->method.attributes; break;
	default: *pValue = 0;
	}
	return 0;
}

/* ---- standard values (name/value pairs) ---- */

int32_t nreflect_std_count(NTypeObj *t, const char *const *std)
{
	int32_t n = 0;
	if (std) {
		while (std[n]) n++;
		return n;
	}
	return (t->typeFlags & NTF_ENUM) && t->members ? t->members->enumConstantCount : 0;
}

/* An entry "name=value", or "value" named by its text; for enums the constants. */
NResult nreflect_std_get(NTypeObj *t, const char *const *std, int32_t index, NReflectNameValue *pPair)
{
	NResult result;
	if (!pPair) return ncore_error_null("pValue");
	pPair->name = NULL;
	pPair->value = NULL;
	if (index < 0 || index >= nreflect_std_count(t, std)) return ncore_error_param(N_E_INDEX_OUT_OF_RANGE, "index", "Index %d is out of range", index);
	if (std) {
		const char *eq = strchr(std[index], '=');
		const char *text = eq ? eq + 1 : std[index];
		char *name = eq ? strndup(std[index], (size_t)(eq - std[index])) : strdup(std[index]);
		if ((result = nreflect_parse_value(t, text, strlen(text), &pPair->value)) < 0) {
			free(name);
			return result;
		}
		pPair->name = nstr_from_a(name);
		free(name);
	} else {
		const NConstantDef *c = &t->members->enumConstants[index];
		int32_t value = (int32_t)c->value;
		pPair->name = nstr_from_a(c->name);
		pPair->value = (HNObject)nvalue_new(t, 0, &value, sizeof(value));
	}
	return 0;
}

NResult nreflect_std_all(NTypeObj *t, const char *const *std, NReflectNameValue **parValues, int32_t *pCount)
{
	int32_t count = nreflect_std_count(t, std), i;
	NReflectNameValue *ar;
	NResult result = 0;
	if (!parValues || !pCount) return ncore_error_null("parValues");
	ar = ncore_calloc(sizeof(NReflectNameValue) * (count ? count : 1));
	for (i = 0; i < count && result >= 0; i++) result = nreflect_std_get(t, std, i, &ar[i]);
	if (result < 0) {
		for (i = 0; i < count; i++) {
			nstr_free(ar[i].name);
			ncore_unref(ar[i].value);
		}
		ncore_free(ar);
		return result;
	}
	*parValues = ar;
	*pCount = count;
	return 0;
}

/* ---- NPropertyInfo ---- */

#define PROPERTY_BODY(h) \
	NMemberInfoObj *m; \
	const NPropertyDef *p; \
	NResult result = get_member(h, &T_PropertyInfo, &m); \
	if (result < 0) return result; \
	p = m->def;

NCORE_API NResult NPropertyInfoGetPropertyType(HNObject h, HNObject *phValue)
{
	PROPERTY_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = (HNObject)p->type;
	return 0;
}

NCORE_API NResult NPropertyInfoGetFormat(HNObject h, HNString *phValue)
{
	PROPERTY_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = nstr_from_a(p->format);
	return 0;
}

NCORE_API NResult NPropertyInfoGetDefaultValue(HNObject h, HNObject *phValue)
{
	PROPERTY_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	return parse_a(p->type, p->defaultValue, phValue);
}

NCORE_API NResult NPropertyInfoGetMinValue(HNObject h, HNObject *phValue)
{
	PROPERTY_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	return parse_a(p->type, p->minValue, phValue);
}

NCORE_API NResult NPropertyInfoGetMaxValue(HNObject h, HNObject *phValue)
{
	PROPERTY_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	return parse_a(p->type, p->maxValue, phValue);
}

NCORE_API NResult NPropertyInfoGetStdValueCount(HNObject h, int32_t *pValue)
{
	PROPERTY_BODY(h);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = nreflect_std_count(p->type, p->standardValues);
	return 0;
}

NCORE_API NResult NPropertyInfoGetStdValue(HNObject h, int32_t index, NReflectNameValue *pValue)
{
	PROPERTY_BODY(h);
	return nreflect_std_get(p->type, p->standardValues, index, pValue);
}

NCORE_API NResult NPropertyInfoGetStdValues(HNObject h, NReflectNameValue **parValues, int32_t *pCount)
{
	PROPERTY_BODY(h);
	return nreflect_std_all(p->type, p->standardValues, parValues, pCount);
}

NCORE_API NResult NPropertyInfoGetGetMethod(HNObject h, HNObject *phValue)
{
	PROPERTY_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = p->get ? nreflect_member_new(m->declaringType, RK_GETTER, p) : NULL;
	return 0;
}

NCORE_API NResult NPropertyInfoGetSetMethod(HNObject h, HNObject *phValue)
{
	PROPERTY_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = p->set && !(p->attributes & NA_NO_WRITE) ? nreflect_member_new(m->declaringType, RK_SETTER, p) : NULL;
	return 0;
}

NCORE_API NResult NPropertyInfoGetValueN(HNObject h, HNObject hObject, HNObject *phValue)
{
	PROPERTY_BODY(h);
	return prop_get(m->declaringType, p, hObject, phValue);
}

NCORE_API NResult NPropertyInfoSetValueN(HNObject h, HNObject hObject, HNObject hValue)
{
	PROPERTY_BODY(h);
	return prop_set(m->declaringType, p, hObject, hValue);
}

NCORE_API NResult NPropertyInfoCanResetValue(HNObject h, NBool *pValue)
{
	PROPERTY_BODY(h);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = prop_can_reset(p);
	return 0;
}

NCORE_API NResult NPropertyInfoResetValue(HNObject h, HNObject hObject)
{
	PROPERTY_BODY(h);
	return prop_reset(m->declaringType, p, hObject);
}

/* ---- NMethodInfo and NParameterInfo ---- */

static HNObject parameter_new(NMemberInfoObj *m, const NParameterDef *def)
{
	NParameterInfoObj *p = ncore_obj_new(&T_ParameterInfo, sizeof(NParameterInfoObj));
	if (!p) return NULL;
	p->hMethod = ncore_ref(&m->hdr);
	p->def = def;
	return &p->hdr;
}

NCORE_API NResult NMethodInfoGetParameterCount(HNObject h, int32_t *pValue)
{
	NMemberInfoObj *m;
	NResult result = get_method(h, &m);
	if (result < 0) return result;
	if (!pValue) return ncore_error_null("pValue");
	*pValue = m->method.parameterCount;
	return 0;
}

NCORE_API NResult NMethodInfoGetParameter(HNObject h, int32_t index, HNObject *phValue)
{
	NMemberInfoObj *m;
	NResult result = get_method(h, &m);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	if (index < 0 || index >= m->method.parameterCount) return ncore_error_param(N_E_INDEX_OUT_OF_RANGE, "index", "Index %d is out of range", index);
	*phValue = parameter_new(m, &m->method.parameters[index]);
	return 0;
}

NCORE_API NResult NMethodInfoGetParameters(HNObject h, HNObject **parhValues, int32_t *pCount)
{
	NMemberInfoObj *m;
	HNObject *ar;
	int32_t i;
	NResult result = get_method(h, &m);
	if (result < 0) return result;
	if (!parhValues || !pCount) return ncore_error_null("parhValues");
	ar = ncore_calloc(sizeof(HNObject) * (m->method.parameterCount ? m->method.parameterCount : 1));
	for (i = 0; i < m->method.parameterCount; i++) ar[i] = parameter_new(m, &m->method.parameters[i]);
	*parhValues = ar;
	*pCount = m->method.parameterCount;
	return 0;
}

/* The native name: the name of the core function a method stands for, as ClassMethod. */
NCORE_API NResult NMethodInfoGetNativeName(HNObject h, HNString *phValue)
{
	NMemberInfoObj *m;
	NResult result = get_method(h, &m);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	if (m->kind == RK_CONSTRUCTOR) *phValue = nstr_printf("%sCreate", m->declaringType->name);
	else *phValue = nstr_printf("%s%s", m->declaringType->name, m->method.name);
	return 0;
}

NCORE_API NResult NMethodInfoGetReturnParameter(HNObject h, HNObject *phValue)
{
	NMemberInfoObj *m;
	NParameterInfoObj *p;
	NResult result = get_method(h, &m);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	if (!m->method.returnType) return 0;
	p = (NParameterInfoObj *)parameter_new(m, NULL);
	p->returnDef.type = m->method.returnType;
	p->def = &p->returnDef;
	*phValue = &p->hdr;
	return 0;
}

NCORE_API NResult NMethodInfoInvoke(HNObject h, HNObject hObject, HNObject *arhArgs, int32_t count, HNObject *phResult)
{
	NMemberInfoObj *m;
	NResult result = get_method(h, &m);
	if (result < 0) return result;
	return invoke(m, hObject, arhArgs, count, phResult);
}

NCORE_API NResult NMethodInfoInvokeWithPropertyBag(HNObject h, HNObject hObject, HNObject hBag, HNObject *phResult)
{
	NMemberInfoObj *m;
	NResult result = get_method(h, &m);
	if (result < 0) return result;
	if (!hBag) return ncore_error_null("hParameters");
	return invoke_with(m, hObject, INVOKE_ARGS_BAG, hBag, phResult);
}

NCORE_API NResult NMethodInfoInvokeWithStringN(HNObject h, HNObject hObject, HNString hText, HNObject *phResult)
{
	NMemberInfoObj *m;
	NResult result = get_method(h, &m);
	if (result < 0) return result;
	if (!hText) return ncore_error_null("hParameters");
	return invoke_with(m, hObject, INVOKE_ARGS_STRING, hText, phResult);
}

#define PARAMETER_BODY(h) \
	NParameterInfoObj *p = (NParameterInfoObj *)h; \
	NResult result = ncore_check_type(h, &T_ParameterInfo, "hParameter"); \
	(void)p; \
	if (result < 0) return result;

NCORE_API NResult NParameterInfoGetName(HNObject h, HNString *phValue)
{
	PARAMETER_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = nstr_from_a(p->def->name);
	return 0;
}

NCORE_API NResult NParameterInfoGetParameterType(HNObject h, HNObject *phValue)
{
	PARAMETER_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = (HNObject)p->def->type;
	return 0;
}

NCORE_API NResult NParameterInfoGetAttributes(HNObject h, int32_t *pValue)
{
	PARAMETER_BODY(h);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = (int32_t)p->def->attributes;
	return 0;
}

/* Parameters carry no format, default, minimum or maximum in the stand-in's tables. */
NCORE_API NResult NParameterInfoGetFormat(HNObject h, HNString *phValue)
{
	PARAMETER_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	return 0;
}

NCORE_API NResult NParameterInfoGetDefaultValue(HNObject h, HNObject *phValue)
{
	PARAMETER_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	return 0;
}

NCORE_API NResult NParameterInfoGetMinValue(HNObject h, HNObject *phValue)
{
	PARAMETER_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	return 0;
}

NCORE_API NResult NParameterInfoGetMaxValue(HNObject h, HNObject *phValue)
{
	PARAMETER_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	return 0;
}

NCORE_API NResult NParameterInfoGetStdValueCount(HNObject h, int32_t *pValue)
{
	PARAMETER_BODY(h);
	if (!pValue) return ncore_error_null("pValue");
	*pValue = nreflect_std_count(p->def->type, NULL);
	return 0;
}

NCORE_API NResult NParameterInfoGetStdValue(HNObject h, int32_t index, NReflectNameValue *pValue)
{
	PARAMETER_BODY(h);
	return nreflect_std_get(p->def->type, NULL, index, pValue);
}

NCORE_API NResult NParameterInfoGetStdValues(HNObject h, NReflectNameValue **parValues, int32_t *pCount)
{
	PARAMETER_BODY(h);
	return nreflect_std_all(p->def->type, NULL, parValues, pCount);
}

/* ---- NEventInfo ---- */

#define EVENT_BODY(h) \
	NMemberInfoObj *m; \
	const NEventDef *e; \
	NResult result = get_member(h, &T_EventInfo, &m); \
	if (result < 0) return result; \
	e = m->def;

NCORE_API NResult NEventInfoGetEventType(HNObject h, HNObject *phValue)
{
	EVENT_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = (HNObject)e->callbackType;
	return 0;
}

NCORE_API NResult NEventInfoGetAddMethod(HNObject h, HNObject *phValue)
{
	EVENT_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = nreflect_member_new(m->declaringType, RK_EVENT_ADD, e);
	return 0;
}

NCORE_API NResult NEventInfoGetRemoveMethod(HNObject h, HNObject *phValue)
{
	EVENT_BODY(h);
	if (!phValue) return ncore_error_null("phValue");
	*phValue = nreflect_member_new(m->declaringType, RK_EVENT_REMOVE, e);
	return 0;
}

/* The callback variants take a raw callback, which no method of the stand-in's tables does. */
NCORE_API NResult NEventInfoGetAddCallbackMethod(HNObject h, HNObject *phValue)
{
	EVENT_BODY(h);
	(void)e;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	return 0;
}

NCORE_API NResult NEventInfoGetRemoveCallbackMethod(HNObject h, HNObject *phValue)
{
	EVENT_BODY(h);
	(void)e;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = NULL;
	return 0;
}

NCORE_API NResult NEventInfoAddHandlerN(HNObject h, HNObject hObject, HNObject hHandler)
{
	EVENT_BODY(h);
	return event_handler(m->declaringType, e, hObject, hHandler, 1);
}

NCORE_API NResult NEventInfoRemoveHandlerN(HNObject h, HNObject hObject, HNObject hHandler)
{
	EVENT_BODY(h);
	return event_handler(m->declaringType, e, hObject, hHandler, 0);
}

/* ---- NConstantInfo and NEnumConstantInfo ---- */

static HNObject constant_value(NTypeObj *t, int64_t value)
{
	/* the low bytes of the number (little-endian host) in the type's width */
	return (HNObject)nvalue_new(t, 0, &value, t->valueSize);
}

NCORE_API NResult NConstantInfoGetConstantType(HNObject h, HNObject *phValue)
{
	NMemberInfoObj *m;
	NResult result = get_member(h, &T_ConstantInfo, &m);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = (HNObject)((const NConstantDef *)m->def)->type;
	return 0;
}

NCORE_API NResult NConstantInfoGetValue(HNObject h, HNObject *phValue)
{
	NMemberInfoObj *m;
	const NConstantDef *c;
	NResult result = get_member(h, &T_ConstantInfo, &m);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	c = m->def;
	*phValue = constant_value(c->type, c->value);
	return 0;
}

NCORE_API NResult NEnumConstantInfoGetValue(HNObject h, HNObject *phValue)
{
	NMemberInfoObj *m;
	NResult result = get_member(h, &T_EnumConstantInfo, &m);
	if (result < 0) return result;
	if (!phValue) return ncore_error_null("phValue");
	*phValue = constant_value(m->declaringType, ((const NConstantDef *)m->def)->value);
	return 0;
}

/*
 * Stand-in for the native core runtime: plugin modules (NPluginModule) and plugged plugins
 * (NPlugin), with the part of the host's plugin manager that the library does not hold.
 *
 * A plugin module is a module (its object starts with module.h's NModuleObj and its type derives
 * from NModule), so the NModule functions work on it and NCoreRegisterModule lists it. It holds
 * the plugin name, interface type, priority, the interface versions it supports and the plug,
 * unplug and get-properties procedures that a Java plugin module (NPluginModuleImpl) sets:
 *     NResult plug(HNString hDirectory, uint16_t interfaceVersion, void *pHostInterface, HNObject hPlugin)
 *     NResult unplug(void)
 *     NResult getProperties(HNObject **parhProperties, int32_t *pCount)
 *         (the array, allocated with the NCore allocator, and its +1 elements become the caller's;
 *         NULL / 0 when the plugin declares no properties)
 * Interface versions are NVersionRange values: from << 16 | to, each an NVersion (major << 8 |
 * minor).
 *
 * The host's part, reached through NObject.invoke on the NPluginModule type's methods (a module
 * must be registered, i.e. made by its create procedure through NCoreRegisterModule):
 *     NPlugin Plug(String directory, Int32 interfaceVersions, Pointer hostInterface)
 *         interfaceVersions is the NVersionRange of the host's interface; the chosen version is the
 *         highest that both the host and one of the module's ranges hold (none: -6). Calls plug
 *         with it and a new NPlugin, which the module keeps while plugged and the call returns.
 *         A module is plugged once at a time (-7 when it is plugged already).
 *     void Unplug()                       calls unplug; the module must be plugged (-7).
 *     NPluginPropertyDescriptor[] GetProperties()   calls getProperties; null when it gives none.
 * A failing procedure's code (and the last error it set) is the call's result. The type's
 * properties PluginName, InterfaceType, Priority and Plugin (the plugged NPlugin or null) show
 * what the module holds. An NPlugin shows its Module, Directory, InterfaceVersion (an Int32 of the
 * NVersion) and IsPlugged.
 */
#include "module.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef NResult (*PlugProc)(HNString hDirectory, uint16_t interfaceVersion, void *pHostInterface, HNObject hPlugin);
typedef NResult (*UnplugProc)(void);
typedef NResult (*GetPropertiesProc)(HNObject **parhProperties, int32_t *pCount);

typedef struct {
	NModuleObj module;
	HNString pluginName, interfaceType;
	int32_t priority;
	uint32_t *interfaceVersions;
	int32_t interfaceVersionCount;
	PlugProc plug;
	UnplugProc unplug;
	GetPropertiesProc getProperties;
	HNObject plugin;           /* +1 while plugged */
} NPluginModuleObj;

typedef struct {
	NObjectHdr hdr;
	HNObject module;           /* +1 */
	HNString directory;
	uint16_t interfaceVersion;
	void *hostInterface;
	NBool plugged;
} NPluginObj;

static void plugin_module_dispose(HNObject h)
{
	NPluginModuleObj *p = (NPluginModuleObj *)h;
	nstr_free(p->pluginName);
	nstr_free(p->interfaceType);
	free(p->interfaceVersions);
	ncore_unref(p->plugin);
	if (T_Module.ops.dispose) T_Module.ops.dispose(h);
}

static void plugin_dispose(HNObject h)
{
	NPluginObj *p = (NPluginObj *)h;
	ncore_unref(p->module);
	nstr_free(p->directory);
}

static NResult get_module(HNObject h, NPluginModuleObj **pp)
{
	*pp = (NPluginModuleObj *)h;
	return ncore_check_type(h, &T_PluginModule, "hPluginModule");
}

/* ---- NPluginModule ---- */

NCORE_API NResult NPluginModuleCreate(HNObject *phValue)
{
	if (!phValue) return ncore_error_null("phValue");
	*phValue = ncore_obj_new(&T_PluginModule, sizeof(NPluginModuleObj));
	return *phValue ? 0 : ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
}

static NResult set_string(HNObject h, size_t offset, HNString hValue)
{
	NPluginModuleObj *p;
	NResult result = get_module(h, &p);
	HNString *ph = (HNString *)((char *)p + offset);
	if (result < 0) return result;
	nstr_free(*ph);
	*ph = nstr_clone(hValue);
	return 0;
}

NCORE_API NResult NPluginModuleSetPluginNameN(HNObject h, HNString hValue)
{
	return set_string(h, offsetof(NPluginModuleObj, pluginName), hValue);
}

NCORE_API NResult NPluginModuleSetInterfaceTypeN(HNObject h, HNString hValue)
{
	return set_string(h, offsetof(NPluginModuleObj, interfaceType), hValue);
}

NCORE_API NResult NPluginModuleSetPriority(HNObject h, int32_t value)
{
	NPluginModuleObj *p;
	NResult result = get_module(h, &p);
	if (result < 0) return result;
	p->priority = value;
	return 0;
}

NCORE_API NResult NPluginModuleSetInterfaceVersions(HNObject h, const uint32_t *arValues, int32_t count)
{
	NPluginModuleObj *p;
	uint32_t *copy;
	NResult result = get_module(h, &p);
	if (result < 0) return result;
	if (count < 0) return ncore_error_param(N_E_ARGUMENT_OUT_OF_RANGE, "interfaceVersionCount", "The count is negative");
	if (count && !arValues) return ncore_error_null("pInterfaceVersions");
	copy = malloc(sizeof(uint32_t) * (count ? count : 1));
	if (!copy) return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	if (count) memcpy(copy, arValues, sizeof(uint32_t) * count);
	free(p->interfaceVersions);
	p->interfaceVersions = copy;
	p->interfaceVersionCount = count;
	return 0;
}

static NResult set_proc(HNObject h, size_t offset, void *pProc)
{
	NPluginModuleObj *p;
	NResult result = get_module(h, &p);
	if (result < 0) return result;
	*(void **)((char *)p + offset) = pProc;
	return 0;
}

NCORE_API NResult NPluginModuleSetPlug(HNObject h, void *pProc)
{
	return set_proc(h, offsetof(NPluginModuleObj, plug), pProc);
}

NCORE_API NResult NPluginModuleSetUnplug(HNObject h, void *pProc)
{
	return set_proc(h, offsetof(NPluginModuleObj, unplug), pProc);
}

NCORE_API NResult NPluginModuleSetGetProperties(HNObject h, void *pProc)
{
	return set_proc(h, offsetof(NPluginModuleObj, getProperties), pProc);
}

/* ---- the host's part ---- */

static NResult check_proc(NPluginModuleObj *p, void *proc, const char *what)
{
	if (!p->module.createProc) return ncore_error(N_E_INVALID_OPERATION, "The plugin module is not registered");
	if (!proc) return ncore_error(N_E_INVALID_OPERATION, "The plugin module has no %s procedure", what);
	return 0;
}

static void version_text(uint16_t v, char *s)
{
	sprintf(s, "%d.%d", (int8_t)(v >> 8), (int8_t)v);
}

/* The highest version that the host range and one of the module's ranges hold; -1 for none. */
static int32_t choose_version(NPluginModuleObj *p, uint32_t host)
{
	uint16_t hostFrom = (uint16_t)(host >> 16), hostTo = (uint16_t)host;
	int32_t chosen = -1, i;
	for (i = 0; i < p->interfaceVersionCount; i++) {
		uint16_t from = (uint16_t)(p->interfaceVersions[i] >> 16), to = (uint16_t)p->interfaceVersions[i];
		uint16_t lo = from > hostFrom ? from : hostFrom, hi = to < hostTo ? to : hostTo;
		if (lo <= hi && hi > chosen) chosen = hi;
	}
	return chosen;
}

static NResult module_plug(HNObject hObject, HNObject *arhParameters, int32_t parameterCount, HNObject *phResult)
{
	NPluginModuleObj *p = (NPluginModuleObj *)hObject;
	NPluginObj *plugin;
	HNString hDirectory = NULL;
	int32_t host = 0, chosen;
	void *hostInterface = NULL;
	NResult result;
	(void)parameterCount;
	if ((result = check_proc(p, p->plug, "plug")) < 0) return result;
	if (p->plugin) return ncore_error(N_E_INVALID_OPERATION, "The plugin module is plugged already");
	if ((result = nvalue_to(arhParameters[1], &T_Int32, &host)) < 0) return result;
	if ((uint16_t)(host >> 16) > (uint16_t)host) return ncore_error_param(N_E_ARGUMENT, "interfaceVersions", "The host's interface version range is empty");
	if ((chosen = choose_version(p, (uint32_t)host)) < 0) {
		char from[16], to[16];
		version_text((uint16_t)(host >> 16), from);
		version_text((uint16_t)host, to);
		return ncore_error(N_E_NOT_SUPPORTED, "The plugin module supports no interface version from %s to %s", from, to);
	}
	if (arhParameters[2] && (result = nvalue_to(arhParameters[2], &T_Pointer, &hostInterface)) < 0) return result;
	if ((result = nvalue_to(arhParameters[0], &T_String, &hDirectory)) < 0) return result;
	if (!(plugin = ncore_obj_new(&T_Plugin, sizeof(NPluginObj)))) {
		nstr_free(hDirectory);
		return ncore_error(N_E_OUT_OF_MEMORY, "Out of memory");
	}
	plugin->module = ncore_ref(hObject);
	plugin->directory = hDirectory;
	plugin->interfaceVersion = (uint16_t)chosen;
	plugin->hostInterface = hostInterface;
	result = p->plug(hDirectory, (uint16_t)chosen, hostInterface, &plugin->hdr);
	if (result >= 0) {
		plugin->plugged = 1;
		p->plugin = ncore_ref(&plugin->hdr);
		*phResult = nvalue_from_object(&plugin->hdr);
		result = 0;
	}
	ncore_unref(&plugin->hdr);
	return result;
}

static NResult module_unplug(HNObject hObject, HNObject *arhParameters, int32_t parameterCount, HNObject *phResult)
{
	NPluginModuleObj *p = (NPluginModuleObj *)hObject;
	NPluginObj *plugin = (NPluginObj *)p->plugin;
	NResult result;
	(void)arhParameters; (void)parameterCount; (void)phResult;
	if ((result = check_proc(p, p->unplug, "unplug")) < 0) return result;
	if (!plugin) return ncore_error(N_E_INVALID_OPERATION, "The plugin module is not plugged");
	if ((result = p->unplug()) < 0) return result;
	plugin->plugged = 0;
	p->plugin = NULL;
	ncore_unref(&plugin->hdr);
	return 0;
}

static NResult module_get_properties(HNObject hObject, HNObject *arhParameters, int32_t parameterCount, HNObject *phResult)
{
	NPluginModuleObj *p = (NPluginModuleObj *)hObject;
	HNObject *arhProperties = NULL;
	int32_t count = 0, i;
	NResult result;
	(void)arhParameters; (void)parameterCount;
	if ((result = check_proc(p, p->getProperties, "get-properties")) < 0) return result;
	if ((result = p->getProperties(&arhProperties, &count)) < 0) return result;
	for (i = 0; i < count && result >= 0; i++) {
		result = ncore_check_type(arhProperties[i], &T_PluginPropertyDescriptor, "arhProperties");
	}
	if (result >= 0 && arhProperties) {
		*phResult = (HNObject)narray_new(&T_PluginPropertyDescriptor, 0, arhProperties, count);
	}
	for (i = 0; i < count; i++) ncore_unref(arhProperties[i]);
	ncore_free(arhProperties);
	return result;
}

#define MODULE_GET(name, body) \
	static NResult name(HNObject hObject, HNObject *phValue) \
	{ \
		NPluginModuleObj *p = (NPluginModuleObj *)hObject; \
		*phValue = body; \
		return 0; \
	}

MODULE_GET(get_plugin_name, nvalue_from_string(p->pluginName))
MODULE_GET(get_interface_type, nvalue_from_string(p->interfaceType))
MODULE_GET(get_priority, nvalue_from_int32(p->priority))
MODULE_GET(get_plugin, p->plugin ? nvalue_from_object(p->plugin) : NULL)

#define PLUGIN_GET(name, body) \
	static NResult name(HNObject hObject, HNObject *phValue) \
	{ \
		NPluginObj *p = (NPluginObj *)hObject; \
		*phValue = body; \
		return 0; \
	}

PLUGIN_GET(get_module_of_plugin, nvalue_from_object(p->module))
PLUGIN_GET(get_directory, nvalue_from_string(p->directory))
PLUGIN_GET(get_interface_version, nvalue_from_int32(p->interfaceVersion))
PLUGIN_GET(get_is_plugged, nvalue_from_bool(p->plugged))

static const NParameterDef plugParameters[] = {
	{ "directory", &T_String, NA_NULLABLE },
	{ "interfaceVersions", &T_Int32, 0 },
	{ "hostInterface", &T_Pointer, 0 },
};

static const NMethodDef pluginModuleMethods[] = {
	{ "Plug", &T_Plugin, plugParameters, NCORE_COUNT(plugParameters), module_plug, 0 },
	{ "Unplug", NULL, NULL, 0, module_unplug, 0 },
	{ "GetProperties", &T_PluginPropertyDescriptor, NULL, 0, module_get_properties, NA_ARRAY },
};

static const NPropertyDef pluginModuleProperties[] = {
	{ "PluginName", &T_String, NA_NO_WRITE | NA_NULLABLE, get_plugin_name },
	{ "InterfaceType", &T_String, NA_NO_WRITE | NA_NULLABLE, get_interface_type },
	{ "Priority", &T_Int32, NA_NO_WRITE, get_priority },
	{ "Plugin", &T_Plugin, NA_NO_WRITE | NA_NULLABLE, get_plugin },
};

static const NPropertyDef pluginProperties[] = {
	{ "Module", &T_PluginModule, NA_NO_WRITE, get_module_of_plugin },
	{ "Directory", &T_String, NA_NO_WRITE | NA_NULLABLE, get_directory },
	{ "InterfaceVersion", &T_Int32, NA_NO_WRITE, get_interface_version },
	{ "IsPlugged", &T_Boolean, NA_NO_WRITE, get_is_plugged },
};

static NTypeMembers pluginModuleMembers = {
	pluginModuleProperties, NCORE_COUNT(pluginModuleProperties),
	pluginModuleMethods, NCORE_COUNT(pluginModuleMethods),
};

static NTypeMembers pluginMembers = {
	pluginProperties, NCORE_COUNT(pluginProperties),
};

__attribute__((constructor)) static void plugins_init(void)
{
	T_PluginModule.ops.dispose = plugin_module_dispose;
	T_PluginModule.members = &pluginModuleMembers;
	T_Plugin.ops.dispose = plugin_dispose;
	T_Plugin.members = &pluginMembers;
}

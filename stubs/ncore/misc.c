/*
 * Stand-in for the native core runtime: the small value types (NVersion, NVersionRange, NRange,
 * NIndexPair) and system information (NOSFamily, NProcessorInfo).
 *
 * Text forms. Without a format (NULL or empty) the values are written as:
 *   NVersion       "major.minor"          e.g. 0x0205 -> "2.5"; the parts are signed bytes (0xFF01 -> "-1.1")
 *   NVersionRange  "[from, to]"           e.g. 0x01000205 -> "[1.0, 2.5]"; the halves are NVersions
 *   NRange         "[from, to]"           e.g. NRange(3, 7) -> "[3, 7]"
 *   NIndexPair     "(index1, index2)"     e.g. NIndexPair(3, 7) -> "(3, 7)"
 * A format is a text with numbered placeholders: "{0}" is the first part (major, from, index1),
 * "{1}" the second (minor, to, index2); "{{" and "}}" stand for braces. For NVersionRange the parts
 * are the versions in their text form. For example NVersion 2.5 with "v{0}-{1}" gives "v2-5", and
 * NRange(3, 7) with "{0}..{1}" gives "3..7". A placeholder other than {0} or {1}, or an unmatched
 * brace, fails with -13 (format).
 *
 * Version ranges compare the packed 16-bit versions as signed numbers (as NVersion.compareTo does)
 * and are closed: a range contains v when from <= v <= to; it contains a range r when
 * from <= r.from and r.to <= to; two ranges intersect when from1 <= to2 and from2 <= to1 (touching
 * ends intersect); the intersection is (max of the froms, min of the tos), which for disjoint
 * ranges is an empty range whose from is above its to.
 *
 * NOSFamily.getCurrent: the one family the library was built for (LINUX 0x20 on Linux, ANDROID,
 * MAC_OS_X, IOS, WINDOWS; UNIX elsewhere).
 *
 * NProcessorInfo reads the first processor of /proc/cpuinfo on each call:
 *   x86-64: vendor name = "vendor_id" (the CPUID vendor string, e.g. "GenuineIntel"); vendor = the
 *     NProcessorVendor of that string (AuthenticAMD AMD, CentaurHauls CENTAUR, CyrixInstead CYRIX,
 *     GenuineIntel INTEL, "Geode by NSC" NATIONAL_SEMICONDUCTOR, NexGenDriven NEX_GEN, RiseRiseRise
 *     RISE_TECHNOLOGY, "SiS SiS SiS " SIS, GenuineTMx86/TransmetaCPU TRANSMETA, "UMC UMC UMC " UMC,
 *     "VIA VIA VIA " VIA, anything else UNKNOWN); family, model, stepping = "cpu family", "model",
 *     "stepping"; model name = "model name".
 *   arm64: vendor name = the name of the "CPU implementer" code (0x41 ARM, 0x42 Broadcom,
 *     0x43 Cavium, 0x46 Fujitsu, 0x48 HiSilicon, 0x4e NVIDIA, 0x50 APM, 0x51 Qualcomm,
 *     0x53 Samsung, 0x56 Marvell, 0x61 Apple, 0x69 Intel, 0xc0 Ampere; otherwise "0x.." as written);
 *     vendor = INTEL for 0x69, otherwise UNKNOWN (the enum lists no other arm64 implementer);
 *     family = "CPU architecture", model = "CPU part", stepping = "CPU variant" * 16 + "CPU revision"
 *     (r3p1 gives 0x31); model name = "model name" when the kernel writes one, else the name of an
 *     ARM Ltd part (e.g. 0xd0c "Neoverse-N1"), else "<vendor name> part 0x<part>".
 * A machine whose /proc/cpuinfo cannot be read or names none of these gives empty strings, UNKNOWN
 * and zeros.
 */
#include "ncore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Formatting */

typedef struct {
	NWChar *chars;
	size_t length, capacity;
} WBuf;

static void wbuf_put(WBuf *b, const NWChar *chars, size_t length)
{
	if (b->length + length + 1 > b->capacity) {
		b->capacity = (b->length + length + 1) * 2;
		b->chars = realloc(b->chars, b->capacity * sizeof(NWChar));
	}
	memcpy(b->chars + b->length, chars, length * sizeof(NWChar));
	b->length += length;
}

static void wbuf_put_a(WBuf *b, const char *s)
{
	for (; *s; s++) {
		NWChar c = (NWChar)(unsigned char)*s;
		wbuf_put(b, &c, 1);
	}
}

/* Writes the format with {0} and {1} replaced by parts[0] and parts[1] (ASCII texts). */
static NResult format_parts(const NWChar *format, size_t length, const char *const parts[2], HNString *phValue)
{
	WBuf b = { NULL, 0, 0 };
	size_t i;
	NResult result = 0;
	for (i = 0; i < length && result >= 0; i++) {
		NWChar c = format[i];
		if ((c == '{' || c == '}') && i + 1 < length && format[i + 1] == c) {
			wbuf_put(&b, &c, 1);
			i++;
		} else if (c == '{') {
			if (i + 2 < length && (format[i + 1] == '0' || format[i + 1] == '1') && format[i + 2] == '}') {
				wbuf_put_a(&b, parts[format[i + 1] - '0']);
				i += 2;
			} else result = ncore_error_param(N_E_FORMAT, "format", "Invalid placeholder at position %d of the format", (int)i);
		} else if (c == '}') {
			result = ncore_error_param(N_E_FORMAT, "format", "Unmatched '}' at position %d of the format", (int)i);
		} else wbuf_put(&b, &c, 1);
	}
	if (result >= 0) *phValue = nstr_new(b.chars, b.length);
	free(b.chars);
	return result;
}

/* The default form (printf with the two parts) or the format's. */
static NResult to_string(const char *defaultForm, const char *part0, const char *part1, HNString hFormat, HNString *phValue)
{
	const char *parts[2];
	if (!phValue) return ncore_error_null("phValue");
	if (!nstr_len(hFormat)) {
		*phValue = nstr_printf(defaultForm, part0, part1);
		return 0;
	}
	parts[0] = part0;
	parts[1] = part1;
	return format_parts(nstr_chars(hFormat), nstr_len(hFormat), parts, phValue);
}

static void version_text(int16_t value, char *buffer)
{
	sprintf(buffer, "%d.%d", (int8_t)((uint16_t)value >> 8), (int8_t)(value & 0xFF));
}

/* NVersion, NVersionRange */

NCORE_API NResult NVersionToStringN(int16_t value, HNString hFormat, HNString *phValue)
{
	char major[8], minor[8];
	sprintf(major, "%d", (int8_t)((uint16_t)value >> 8));
	sprintf(minor, "%d", (int8_t)(value & 0xFF));
	return to_string("%s.%s", major, minor, hFormat, phValue);
}

#define RANGE_FROM(range) ((int16_t)((uint32_t)(range) >> 16))
#define RANGE_TO(range) ((int16_t)((range) & 0xFFFF))

NCORE_API NBool NVersionRangeContains(int32_t range, int16_t version)
{
	return RANGE_FROM(range) <= version && version <= RANGE_TO(range);
}

NCORE_API NBool NVersionRangeContainsRange(int32_t range, int32_t other)
{
	return RANGE_FROM(range) <= RANGE_FROM(other) && RANGE_TO(other) <= RANGE_TO(range);
}

NCORE_API NBool NVersionRangeIntersectsWith(int32_t range, int32_t other)
{
	return RANGE_FROM(range) <= RANGE_TO(other) && RANGE_FROM(other) <= RANGE_TO(range);
}

NCORE_API int32_t NVersionRangeIntersect(int32_t range1, int32_t range2)
{
	int16_t from = RANGE_FROM(range1) > RANGE_FROM(range2) ? RANGE_FROM(range1) : RANGE_FROM(range2);
	int16_t to = RANGE_TO(range1) < RANGE_TO(range2) ? RANGE_TO(range1) : RANGE_TO(range2);
	return (int32_t)(((uint32_t)(uint16_t)from << 16) | (uint16_t)to);
}

NCORE_API NResult NVersionRangeToStringN(int32_t range, HNString hFormat, HNString *phValue)
{
	char from[16], to[16];
	version_text(RANGE_FROM(range), from);
	version_text(RANGE_TO(range), to);
	return to_string("[%s, %s]", from, to, hFormat, phValue);
}

/* NRange, NIndexPair: two int32 values, passed by pointer. */

static NResult pair_to_string(const char *defaultForm, const int32_t *pValue, HNString hFormat, HNString *phValue)
{
	char part0[16], part1[16];
	if (!pValue) return ncore_error_null("pValue");
	sprintf(part0, "%d", (int)pValue[0]);
	sprintf(part1, "%d", (int)pValue[1]);
	return to_string(defaultForm, part0, part1, hFormat, phValue);
}

NCORE_API NResult NRangeToStringN(const int32_t *pValue, HNString hFormat, HNString *phValue)
{
	return pair_to_string("[%s, %s]", pValue, hFormat, phValue);
}

NCORE_API NResult NIndexPairToStringN(const int32_t *pValue, HNString hFormat, HNString *phValue)
{
	return pair_to_string("(%s, %s)", pValue, hFormat, phValue);
}

/* NOSFamily */

NCORE_API int32_t NOSFamilyGetCurrent(void)
{
#if defined(__ANDROID__)
	return 0x80;
#elif defined(__linux__)
	return 0x20;
#elif defined(__APPLE__) && defined(TARGET_OS_IPHONE) && TARGET_OS_IPHONE
	return 0x10;
#elif defined(__APPLE__)
	return 0x8;
#elif defined(_WIN32)
	return 0x1;
#else
	return 0x100;
#endif
}

/* NProcessorInfo */

const char *ncore_cpuinfo_path = "/proc/cpuinfo"; /* a variable so that the parsing can be tried on other files */

typedef struct {
	char vendorName[64];
	int32_t vendor, family, model, stepping;
	char modelName[128];
} CpuInfo;

static const struct { const char *id; int32_t vendor; } x86Vendors[] = {
	{ "AuthenticAMD", 1 }, { "AMDisbetter!", 1 }, { "CentaurHauls", 2 }, { "CyrixInstead", 3 }, { "GenuineIntel", 4 },
	{ "Geode by NSC", 5 }, { "NexGenDriven", 6 }, { "RiseRiseRise", 7 }, { "SiS SiS SiS ", 8 }, { "GenuineTMx86", 9 },
	{ "TransmetaCPU", 9 }, { "UMC UMC UMC ", 10 }, { "VIA VIA VIA ", 11 }
};

static const struct { int code; const char *name; } armImplementers[] = {
	{ 0x41, "ARM" }, { 0x42, "Broadcom" }, { 0x43, "Cavium" }, { 0x46, "Fujitsu" }, { 0x48, "HiSilicon" }, { 0x4e, "NVIDIA" },
	{ 0x50, "APM" }, { 0x51, "Qualcomm" }, { 0x53, "Samsung" }, { 0x56, "Marvell" }, { 0x61, "Apple" }, { 0x69, "Intel" },
	{ 0xc0, "Ampere" }
};

static const struct { int part; const char *name; } armParts[] = {
	{ 0xd03, "Cortex-A53" }, { 0xd04, "Cortex-A35" }, { 0xd05, "Cortex-A55" }, { 0xd07, "Cortex-A57" }, { 0xd08, "Cortex-A72" },
	{ 0xd09, "Cortex-A73" }, { 0xd0a, "Cortex-A75" }, { 0xd0b, "Cortex-A76" }, { 0xd0c, "Neoverse-N1" }, { 0xd0d, "Cortex-A77" },
	{ 0xd40, "Neoverse-V1" }, { 0xd41, "Cortex-A78" }, { 0xd44, "Cortex-X1" }, { 0xd46, "Cortex-A510" }, { 0xd47, "Cortex-A710" },
	{ 0xd48, "Cortex-X2" }, { 0xd49, "Neoverse-N2" }, { 0xd4f, "Neoverse-V2" }
};

/* The value after the colon of a "key : value" line whose key is name, else NULL. */
static char *cpuinfo_value(char *line, const char *name)
{
	size_t n = strlen(name);
	char *p, *end;
	if (strncmp(line, name, n)) return NULL;
	for (p = line + n; *p == ' ' || *p == '\t'; p++);
	if (*p != ':') return NULL;
	for (p++; *p == ' ' || *p == '\t'; p++);
	for (end = p + strlen(p); end > p && (end[-1] == '\n' || end[-1] == '\r'); end--);
	*end = 0;
	return p;
}

static void read_cpuinfo(CpuInfo *info)
{
	char line[512], *v;
	int implementer = -1, part = -1, variant = 0, revision = 0, architecture = 0, seen = 0;
	size_t i;
	FILE *f = fopen(ncore_cpuinfo_path, "r");
	memset(info, 0, sizeof(*info));
	if (!f) return;
	while (fgets(line, sizeof(line), f)) {
		if (line[0] == '\n') {
			if (seen) break; /* the end of the first processor's block */
			continue;
		}
		seen = 1;
		if ((v = cpuinfo_value(line, "vendor_id"))) {
			snprintf(info->vendorName, sizeof(info->vendorName), "%s", v);
			for (i = 0; i < sizeof(x86Vendors) / sizeof(x86Vendors[0]); i++)
				if (!strcmp(v, x86Vendors[i].id)) info->vendor = x86Vendors[i].vendor;
		}
		else if ((v = cpuinfo_value(line, "cpu family"))) info->family = (int32_t)strtol(v, NULL, 0);
		else if ((v = cpuinfo_value(line, "model name"))) snprintf(info->modelName, sizeof(info->modelName), "%s", v);
		else if ((v = cpuinfo_value(line, "model"))) info->model = (int32_t)strtol(v, NULL, 0);
		else if ((v = cpuinfo_value(line, "stepping"))) info->stepping = (int32_t)strtol(v, NULL, 0);
		else if ((v = cpuinfo_value(line, "CPU implementer"))) implementer = (int)strtol(v, NULL, 0);
		else if ((v = cpuinfo_value(line, "CPU architecture"))) architecture = (int)strtol(v, NULL, 0);
		else if ((v = cpuinfo_value(line, "CPU variant"))) variant = (int)strtol(v, NULL, 0);
		else if ((v = cpuinfo_value(line, "CPU part"))) part = (int)strtol(v, NULL, 0);
		else if ((v = cpuinfo_value(line, "CPU revision"))) revision = (int)strtol(v, NULL, 0);
	}
	fclose(f);
	if (implementer < 0) return;
	/* arm64 */
	snprintf(info->vendorName, sizeof(info->vendorName), "0x%02x", implementer);
	for (i = 0; i < sizeof(armImplementers) / sizeof(armImplementers[0]); i++)
		if (armImplementers[i].code == implementer) snprintf(info->vendorName, sizeof(info->vendorName), "%s", armImplementers[i].name);
	info->vendor = implementer == 0x69 ? 4 : 0;
	info->family = architecture;
	info->model = part < 0 ? 0 : part;
	info->stepping = variant * 16 + revision;
	if (info->modelName[0]) return;
	for (i = 0; implementer == 0x41 && i < sizeof(armParts) / sizeof(armParts[0]); i++)
		if (armParts[i].part == part) snprintf(info->modelName, sizeof(info->modelName), "%s", armParts[i].name);
	if (!info->modelName[0] && part >= 0) snprintf(info->modelName, sizeof(info->modelName), "%s part 0x%03x", info->vendorName, part);
}

NCORE_API NResult NProcessorInfoGetVendorNameN(HNString *phValue)
{
	CpuInfo info;
	if (!phValue) return ncore_error_null("phValue");
	read_cpuinfo(&info);
	*phValue = nstr_from_a(info.vendorName);
	return 0;
}

NCORE_API NResult NProcessorInfoGetVendor(int32_t *pValue)
{
	CpuInfo info;
	if (!pValue) return ncore_error_null("pValue");
	read_cpuinfo(&info);
	*pValue = info.vendor;
	return 0;
}

NCORE_API NResult NProcessorInfoGetModelInfo(int32_t *pFamily, int32_t *pModel, int32_t *pStepping)
{
	CpuInfo info;
	read_cpuinfo(&info);
	if (pFamily) *pFamily = info.family;
	if (pModel) *pModel = info.model;
	if (pStepping) *pStepping = info.stepping;
	return 0;
}

NCORE_API NResult NProcessorInfoGetModelNameN(HNString *phValue)
{
	CpuInfo info;
	if (!phValue) return ncore_error_null("phValue");
	read_cpuinfo(&info);
	*phValue = nstr_from_a(info.modelName);
	return 0;
}

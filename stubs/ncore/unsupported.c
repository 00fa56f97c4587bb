/*
 * Stand-in for the native core runtime: the functions that the Java classes declare and the stand-in
 * does not do yet. Each fails with -5 (unsupported) and says so in the last error.
 */
#include "ncore.h"

#define UNSUPPORTED(name) NCORE_API NResult name(void) { return ncore_unsupported(#name); }


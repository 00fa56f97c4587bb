/*
 * Stand-in for the native core runtime: internals shared by the util files (util.c, util_bag.c,
 * util_parts.c) and by other areas that need them: value equality, the value vector, change
 * events, the expandable object's layout and the members table of the object type with parts.
 */
#ifndef NCORE_UTIL_H
#define NCORE_UTIL_H

#include "ncore.h"

/* NCollectionChangedAction numbers. */
#define NCCA_ADD 0
#define NCCA_REMOVE 1
#define NCCA_REPLACE 2
#define NCCA_MOVE 3
#define NCCA_RESET 4

/* A growable vector of NValue handles (each +1 inside; NULL items allowed). */
typedef struct {
	HNObject *items;
	int32_t count, capacity;
} NUVec;
NResult nuvec_reserve(NUVec *v, int32_t capacity);
NResult nuvec_insert(NUVec *v, int32_t index, HNObject *arhValues, int32_t count); /* refs each */
void nuvec_remove(NUVec *v, int32_t index, int32_t count);                         /* unrefs each */
void nuvec_free(NUVec *v);
int32_t nuvec_index_of(const NUVec *v, HNObject hValue);                            /* by content, -1 */

/* Content equality of two values (NULL equals a value holding null). */
NBool nutil_value_equals(HNObject a, HNObject b);
/* One lock for every util container; events are told outside it. */
void nutil_lock(void);
void nutil_unlock(void);
NResult nutil_index_error(int32_t index, int32_t count);
/* Tells each collection-changed callback: proc(sender, action, newIndex, newItems, newCount,
 * oldIndex, oldItems, oldCount, param); the first failing callback's code is returned. */
NResult nutil_fire(NListenerList *pList, HNObject hSender, int32_t action, int32_t newIndex, void *arNewItems,
	int32_t newCount, int32_t oldIndex, void *arOldItems, int32_t oldCount);
/* The value's text (strings as they are, numbers in decimal, true/false); NULL for a null value. */
char *nutil_value_to_text(HNObject hValue);

/* Containers, owned by hOwner (borrowed; NULL for none). */
HNObject nutil_collection_new(HNObject hOwner);
HNObject nutil_dictionary_new(HNObject hOwner);
HNObject nutil_array_collection_new(HNObject hOwner, HNObject hBaseCollection);
HNObject nutil_property_bag_new(void);

/* An NExpandableObject: an object with its own property bag (created on first use). Types derived
 * from ExpandableObject start their object struct with this. */
typedef struct {
	NObjectHdr hdr;
	HNObject properties;
} NUExpandableObj;
void nutil_expandable_dispose(HNObject hObject);

/* The members of the object type with parts (NPartsObject, util_parts.c). Other areas may fill
 * its methods (or other empty tables) from their own constructor function. */
extern NTypeMembers nutil_parts_object_members;

/* A part info object (NCollectionInfo, NDictionaryInfo, NArrayCollectionInfo), one per declared
 * part, kept for the life of the library. */
typedef struct {
	NObjectHdr hdr;
	NTypeObj *declaringType;
	const NPartDef *def;
} NUPartInfoObj;

NResult NObjectEquals(HNObject h, HNObject hOther, NBool *pResult);

#endif

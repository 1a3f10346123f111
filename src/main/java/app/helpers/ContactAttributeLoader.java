/*
 * Loads a contact's complex attributes from the local database and shapes them into ordered
 * category containers. loadAttributes reads the rows under the shared read lock.
 * buildAttributeGroups then runs them through indexByCategory, an optional private-group filter,
 * groupByCategory and sortAndDedupe, in that order. The filter compares the groups the contact
 * shares with the resolving contact against the groups each attribute is linked to, and drops
 * attributes hidden that way. Several steps change their inputs in place: groupByCategory empties
 * the category map, and each container's list is replaced.
 */
package app.helpers;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Attribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeGroup;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.core.ReadWriteLocks;
import attributes.AttributeContainer;

public class ContactAttributeLoader {

    /**
     * Each stage takes the previous stage's output. The private filter must run after indexing,
     * because it walks the category map, and before grouping, which consumes that map.
     */
    private static List<AttributeContainer> buildAttributeGroups(List<ComplexAttribute> attributes, Long contactId, Long resolveId, boolean privateCheck) throws DCDirectoryException {
        Map<String, List<ComplexAttribute>> attributesByType = indexByCategory(attributes);
        if (privateCheck) {
            attributesByType = filterByPrivateGroups(attributesByType, contactId, resolveId);
        }
        List<AttributeContainer> groupValues = groupByCategory(attributesByType);
        groupValues = sortAndDedupe(groupValues);
        return groupValues;
    }

    private static Map<String, List<ComplexAttribute>> filterByPrivateGroups(Map<String, List<ComplexAttribute>> complexAttributesByCategory, Long contactId, Long resolveId) throws DCDirectoryException {
        List<AttributeGroup> attrGroups = getAttributeGroups(contactId);
        if (attrGroups != null && attrGroups.size() != 0) {
            Long[] contactsIds = null;
            // With no resolving contact, or the same contact, only the contact's own groups are
            // looked up; otherwise both ids are queried in one call.
            if (resolveId == null || contactId.equals(resolveId)) {
                contactsIds = new Long[1];
                contactsIds[0] = contactId;
            } else {
                contactsIds = new Long[2];
                contactsIds[0] = contactId;
                contactsIds[1] = resolveId;
            }
            Map<Long, Set<Long>> groupIdsByContactId = GroupQueries.getGroupsByContactIds(contactsIds);
            // A contact with no group entry is treated as belonging to no groups, so later steps
            // work on an empty set instead of null.
            Set<Long> contactGroupIds = groupIdsByContactId.get(contactId);
            if (contactGroupIds == null) {
                contactGroupIds = new TreeSet<>();
            }
            if (!(resolveId == null || contactId.equals(resolveId))) {
                Set<Long> group2Ids = groupIdsByContactId.get(resolveId);
                if (group2Ids == null) {
                    group2Ids = new TreeSet<>();
                }
                // Narrows the contact's groups to those shared with the resolving contact,
                // changing the set taken from the query result. Example: contact in {1,2,5},
                // resolver in {2,5,8} gives shared {2,5}.
                contactGroupIds.retainAll(group2Ids);
            }
            // Indexes the private links by attribute id, so each attribute's groups are found with
            // one map lookup; an attribute linked to several groups gets one list holding all its
            // links.
            Map<Long, List<AttributeGroup>> attributeGroupsByAttributeId = new HashMap<>(attrGroups.size());
            for (AttributeGroup attrGroup : attrGroups) {
                List<AttributeGroup> attributeGroups = attributeGroupsByAttributeId.get(attrGroup.getAttributeId());
                if (attributeGroups == null) {
                    attributeGroups = new ArrayList(attrGroups.size());
                }
                attributeGroups.add(attrGroup);
                attributeGroupsByAttributeId.put(attrGroup.getAttributeId(), attributeGroups);
            }
            return removeHiddenAttributes(complexAttributesByCategory, attributeGroupsByAttributeId, contactGroupIds);
        }
        // With no private links for the contact, the category map is returned unchanged.
        return complexAttributesByCategory;
    }

    private static Map<String, List<ComplexAttribute>> removeHiddenAttributes(Map<String, List<ComplexAttribute>> attributesByCategory, Map<Long, List<AttributeGroup>> attributeGroupsByAttributeId, Set<Long> contactGroupIds) {
        // The shared group ids are copied once into an array that every attribute check below
        // iterates.
        Long[] commonGroupIds = new Long[contactGroupIds.size()];
        commonGroupIds = contactGroupIds.toArray(commonGroupIds);
        for (List<ComplexAttribute> attributes : attributesByCategory.values()) {
            // An explicit iterator lets attributes be removed from each category list while
            // walking it; the lists are changed in place and the same map is returned.
            for (Iterator<ComplexAttribute> it = attributes.iterator(); it.hasNext(); ) {
                Attribute attr = it.next();
                List<AttributeGroup> attributeGroups = attributeGroupsByAttributeId.get(attr.getAttributeId());
                // Attributes with no private link are kept.
                if (attributeGroups != null && attributeGroups.size() > 0) {
                    // Starts true only when there is at least one shared group, so with no shared
                    // groups no linked attribute is removed. Example: with shared {2,5}, an
                    // attribute linked to 2 and 5 (and maybe others) is removed, while one linked
                    // only to 5 is kept.
                    boolean intersectionFound = commonGroupIds.length > 0;
                    for (Long groupId : commonGroupIds) {
                        boolean found = false;
                        for (AttributeGroup attributeGroup : attributeGroups) {
                            if (groupId.equals(attributeGroup.getGroupId())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            intersectionFound = false;
                            break;
                        }
                    }
                    // an attribute linked to every shared group is removed
                    if (intersectionFound) {
                        it.remove();
                    }
                }
            }
        }
        return attributesByCategory;
    }

    /**
     * Groups every attribute type by its category string and returns the groups as a list of
     * lists. Phone, Email, Social and Address come first, each only when present and non-empty,
     * then every other category. Types with a null category are skipped. The read happens under
     * the shared read lock, which the finally block releases.
     */
    public static final List<List<AttributeType>> getAttributeTypesByCategory() {
        ArrayList<List<AttributeType>> retval = null;
        try {
            ReadWriteLocks handler = ReadWriteLocks.getInstance();
            handler.lockRead();

            List<AttributeType> attrTypes = AppDatabase.shared().attributeTypeModel().getAll();
            retval = new ArrayList<>(5);
            if (attrTypes != null) {
                Map<String, List<AttributeType>> attrTypesByCategory = new HashMap<>();
                for (AttributeType attrType : attrTypes) {
                    String category = attrType.getCategory();
                    if (category != null) {
                        List<AttributeType> attrTypesInCategory = attrTypesByCategory.get(category);
                        if (attrTypesInCategory == null) {
                            attrTypesInCategory = new ArrayList<AttributeType>();
                        }
                        attrTypesInCategory.add(attrType);
                        attrTypesByCategory.put(category, attrTypesInCategory);
                    }
                }
                if (attrTypesByCategory.size() > 0) {
                    // Type categories are looked up with the first letter upper-cased, so "phone"
                    // becomes "Phone". The match is case-sensitive, so a type stored as "phone"
                    // ends up in the trailing group of other categories instead.
                    List<AttributeType> attrTypesInCategory = attrTypesByCategory.remove(AttributeIndex.AttributeCategory.PHONE.getName().substring(0, 1).toUpperCase() + AttributeIndex.AttributeCategory.PHONE.getName().substring(1));
                    if (attrTypesInCategory != null && attrTypesInCategory.size() > 0) {
                        retval.add(attrTypesInCategory);
                    }
                    attrTypesInCategory = attrTypesByCategory.remove(AttributeIndex.AttributeCategory.EMAIL.getName().substring(0, 1).toUpperCase() + AttributeIndex.AttributeCategory.EMAIL.getName().substring(1));
                    if (attrTypesInCategory != null && attrTypesInCategory.size() > 0) {
                        retval.add(attrTypesInCategory);
                    }
                    attrTypesInCategory = attrTypesByCategory.remove(AttributeIndex.AttributeCategory.SOCIAL.getName().substring(0, 1).toUpperCase() + AttributeIndex.AttributeCategory.SOCIAL.getName().substring(1));
                    if (attrTypesInCategory != null && attrTypesInCategory.size() > 0) {
                        retval.add(attrTypesInCategory);
                    }
                    attrTypesInCategory = attrTypesByCategory.remove(AttributeIndex.AttributeCategory.ADDRESS.getName().substring(0, 1).toUpperCase() + AttributeIndex.AttributeCategory.ADDRESS.getName().substring(1));
                    if (attrTypesInCategory != null && attrTypesInCategory.size() > 0) {
                        retval.add(attrTypesInCategory);
                    }
                    if (attrTypesByCategory.size() > 0) {
                        // Leftover categories come in HashMap iteration order, which is not
                        // sorted.
                        retval.addAll(attrTypesByCategory.values());
                    }
                }
            }
            // Returns an empty list, not null, when the table has no types or none has a category.
            retval.trimToSize();
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }
        return retval;
    }

    /**
     * Resolved view of a contact: private-group filtering is on, comparing the contact's groups
     * with those of resolveId.
     */
    public static List<AttributeContainer> getComplexAttributes(Long contactId, Long resolveId) throws DCDirectoryException {
        return loadAttributes(contactId, resolveId, true);
    }

    private static List<AttributeContainer> loadAttributes(Long contactId, Long resolveId, boolean privateCheck) throws DCDirectoryException {
        List<AttributeContainer> retval = null;

        // rejects a null id before taking the lock
        contactId.longValue();
        try {
            ReadWriteLocks.getInstance().lockRead();
            // The query and the whole grouping pipeline run while the read lock is held.
            List<ComplexAttribute> attributes = AppDatabase.shared().complexAttributeModel().getComplexAttrsByContactId(contactId);
            retval = buildAttributeGroups(attributes, contactId, resolveId, privateCheck);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("", "" + e.getMessage());
            // Any failure is printed and logged, then rethrown unchanged; the finally block still
            // releases the lock.
            throw e;
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }

        return retval;
    }

    public static List<AttributeContainer> loadAttributesForContact(Long contactId) throws DCDirectoryException {
        // Own view of a contact: private filtering is off, so the second id has no effect.
        return loadAttributes(contactId, contactId, false);
    }

    public static List<AttributeGroup> getAttributeGroups(Long contactId) {
        List<AttributeGroup> retval = null;

        try {
            ReadWriteLocks.getInstance().lockRead();
            // Returns the private attribute-group links for the contact, read under the shared
            // read lock; filterByPrivateGroups uses them to decide which attributes to hide.
            retval = AppDatabase.shared().attributeGroupModel().getPrivateAttributes(contactId);
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }
        return retval;
    }

    /**
     * Builds containers in a fixed order: phone, email, social, address, then every remaining
     * non-empty category sorted by name. Each known category is removed from the map as it is
     * taken, so what is left afterwards is exactly the other categories. Keys here are the
     * lowercase forms written by indexByCategory, which is why the enum names match.
     */
    private static List<AttributeContainer> groupByCategory(Map<String, List<ComplexAttribute>> complexAttributesByCategory) {
        List<AttributeContainer> groupValues = new ArrayList<>(5);
        List<ComplexAttribute> cas = complexAttributesByCategory.remove(AttributeIndex.AttributeCategory.PHONE.getName());
        if (cas != null && cas.size() > 0) {
            groupValues.add(new AttributeContainer(AttributeIndex.AttributeCategory.PHONE.getName(), cas));
        }
        cas = complexAttributesByCategory.remove(AttributeIndex.AttributeCategory.EMAIL.getName());
        if (cas != null && cas.size() > 0) {
            groupValues.add(new AttributeContainer(AttributeIndex.AttributeCategory.EMAIL.getName(), cas));
        }
        cas = complexAttributesByCategory.remove(AttributeIndex.AttributeCategory.SOCIAL.getName());
        if (cas != null && cas.size() > 0) {
            groupValues.add(new AttributeContainer(AttributeIndex.AttributeCategory.SOCIAL.getName(), cas));
        }
        cas = complexAttributesByCategory.remove(AttributeIndex.AttributeCategory.ADDRESS.getName());
        if (cas != null && cas.size() > 0) {
            groupValues.add(new AttributeContainer(AttributeIndex.AttributeCategory.ADDRESS.getName(), cas));
        }
        if (complexAttributesByCategory.size() > 0) {
            List<AttributeContainer> otherCategories = new ArrayList<>(complexAttributesByCategory.size());
            for (Map.Entry<String, List<ComplexAttribute>> etc : complexAttributesByCategory.entrySet()) {
                if (etc.getValue() != null && etc.getValue().size() > 0) {
                    otherCategories.add(new AttributeContainer(etc.getKey(), etc.getValue()));
                }
            }
            Collections.sort(otherCategories, new Comparator<AttributeContainer>() {
                @Override
                public int compare(AttributeContainer categoryValue, AttributeContainer categoryValue1) {
                    // Plain String order, so it is case-sensitive; keys are already lowercase from
                    // indexing.
                    return categoryValue.category.compareTo(categoryValue1.category);
                }
            });
            groupValues.addAll(otherCategories);
        }
        return groupValues;
    }

    private static List<AttributeContainer> sortAndDedupe(List<AttributeContainer> groupValues) {
        for (AttributeContainer categoryValue : groupValues) {
            // A TreeSet with this comparator both sorts and removes duplicates: attributes
            // reporting hasSameValues compare as 0, and TreeSet keeps the one added first and
            // drops later ones.
            Set<ComplexAttribute> sortedValues = new TreeSet<ComplexAttribute>(new Comparator<ComplexAttribute>() {
                @Override
                public int compare(ComplexAttribute complexAttribute, ComplexAttribute complexAttribute1) {
                    if (complexAttribute.hasSameValues(complexAttribute1)) {
                        return 0;
                    }
                    // Otherwise orders by raw category, with null treated as empty text, then by
                    // all values concatenated. Two attributes whose category and concatenated
                    // values are both equal also compare as 0, so only the first of them is kept.
                    String valueString1 = complexAttribute.getCategory();
                    String valueString2 = complexAttribute1.getCategory();
                    if (valueString1 == null) {
                        valueString1 = "";
                    }
                    if (valueString2 == null) {
                        valueString2 = "";
                    }
                    int result = valueString1.compareTo(valueString2);
                    if (result == 0) {
                        valueString1 = complexAttribute.getAllValuesConcatenated();
                        valueString2 = complexAttribute1.getAllValuesConcatenated();
                        result = valueString1.compareTo(valueString2);
                    }
                    return result;
                }
            });
            sortedValues.addAll(categoryValue.attributes);
            // Replaces each container's list with the sorted, deduplicated copy, changing the
            // containers passed in.
            categoryValue.attributes = new ArrayList<ComplexAttribute>(sortedValues);
        }
        return groupValues;
    }

    private static Map<String, List<ComplexAttribute>> indexByCategory(List<ComplexAttribute> attributes) {
        Map<String, List<ComplexAttribute>> complexAttributesByCategory = new HashMap<String, List<ComplexAttribute>>();
        if (attributes != null) {
            for (ComplexAttribute attribute : attributes) {
                // When the application hides email types, each email attribute's type name is
                // cleared on the attribute object itself, before grouping.
                if (attribute.getCategory() != null && attribute.getCategory().equalsIgnoreCase(AttributeIndex.AttributeCategory.EMAIL.getName()) && DCApplication.getInstance().isEmailTypeHidden()) {
                    attribute.setAttributeTypeName(null);
                }
                // Attributes with a null category are left out of every group.
                if (attribute.getCategory() != null) {
                    // Keys are trimmed and lowercased so spelling variants merge: " Phone " and
                    // "phone" both go under "phone".
                    String category = attribute.getCategory().trim().toLowerCase();
                    List<ComplexAttribute> groupedAttributes = complexAttributesByCategory.get(category);
                    if (groupedAttributes == null) {
                        groupedAttributes = new ArrayList<ComplexAttribute>(5);
                    }
                    groupedAttributes.add(attribute);
                    complexAttributesByCategory.put(category, groupedAttributes);
                }
            }
        }
        // A null input list yields an empty map.
        return complexAttributesByCategory;
    }
}

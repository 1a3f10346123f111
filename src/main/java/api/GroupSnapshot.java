/*
 * Holds one group's data in memory; it is filled through the GroupDataListener save methods and
 * read back through the GroupDataSource getters. Every save method that takes a group id ignores
 * it. Apart from saveMembers, each one stores the passed list reference in place of the old one,
 * so a later save of the same kind overwrites the earlier one. saveMembers appends instead, so
 * members delivered in batches build up a single list. Each getter returns null until its matching
 * save has been called. GroupChangesParser creates one of these per group element and passes it to
 * the ProfileSynchronizer.
 */
package api;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AccessType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Attribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMemberAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Photo;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.PositionGroup;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.PositionMapping;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.PositionType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RelationshipType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.StatusType;

import app.data.GroupDataListener;
import app.data.GroupDataSource;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the data of a group collected while parsing
 */
class GroupSnapshot implements GroupDataListener, GroupDataSource {
    /**
     * Set only by saveGroup, and null until then.
     */
    private Group group;
    private List<AttributeType> attributeTypes;
    private List<Attribute> attributes;
    /**
     * The only list this class builds itself; every other list is the caller's own object.
     */
    private List<GroupMemberAndProps> groupMembers;
    private List<RelationshipType> relationshipTypes;
    private List<PositionType> positionTypes;
    private List<PositionMapping> positionMappings;
    private List<RApplication> applications;
    private List<Photo> photos;
    private List<PositionGroup> positionGroups;
    private List<StatusType> statusTypes;
    private List<AccessType> accessTypes;

    @Override
    public List<RApplication> getApplications() {
        return applications;
    }

    @Override
    public void saveStatusTypes(Long groupId, List<StatusType> statusTypes) {
        // Stores the caller's list itself, not a copy, so later changes the caller makes to that
        // list show through getStatusTypes.
        this.statusTypes = statusTypes;

    }

    @Override
    public List<AttributeType> getAttributeTypes() {
        return attributeTypes;
    }

    @Override
    public void saveMembers(Long groupId, List<GroupMemberAndProps> members) {
        // addAll copies the batch's element references into this list, so a caller that swaps in a
        // new list afterwards does not disturb what is stored. For example, batches of 1001 and
        // 250 leave 1251 members.
        if(groupMembers != null) {
            groupMembers.addAll(members);
        }
        else {
            // The first call creates the list, so getMembers stays null if no member was ever
            // saved.
            groupMembers = new LinkedList<>();
            groupMembers.addAll(members);
        }
    }

    @Override
    public List<PositionGroup> getPositionGroups() {
        return positionGroups;
    }

    @Override
    public void savePositionGroups(Long groupId, List<PositionGroup> positionGroups) {
        // As with the other single-list saves, the reference is replaced and not merged, so only
        // the last call's data remains.
        this.positionGroups = positionGroups;
    }

    @Override
    public void savePositionTypes(Long groupId, List<PositionType> positionTypes) {
        this.positionTypes = positionTypes;
    }

    @Override
    public List<Attribute> getAttributes() {
        return attributes;
    }

    @Override
    public void saveAccessTypes(Long groupId, List<AccessType> accessTypes) {
        this.accessTypes = accessTypes;
    }

    @Override
    public void savePositionMappings(Long groupId, List<PositionMapping> positionMappings) {
        this.positionMappings = positionMappings;
    }

    @Override
    public void saveApplications(Long groupId, List<RApplication> appList) {
        // A second call discards the applications from the first.
        applications = appList;
    }

    @Override
    public List<GroupMemberAndProps> getMembers() {
        return groupMembers;
    }

    @Override
    public List<AccessType> getAccessTypes() {
        return accessTypes;
    }

    @Override
    public List<Photo> getPhotos() {
        return photos;
    }

    @Override
    public void saveAttributeTypes(Long groupId, List<AttributeType> attributeTypes) {
        this.attributeTypes = attributeTypes;
    }

    @Override
    public void saveRelationshipTypes(Long groupId, List<RelationshipType> relationshipTypes) {
        this.relationshipTypes = relationshipTypes;
    }

    @Override
    public List<PositionType> getPositionTypes() {
        return positionTypes;
    }

    @Override
    public void saveAttributes(Long groupId, List<Attribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public void saveGroup(Group group) {
        // Only the group object is stored; it is not linked to the lists held alongside it.
        this.group = group;
    }

    @Override
    public Group getGroup() {
        return group;
    }

    @Override
    public List<StatusType> getStatusTypes() {
        return this.statusTypes;
    }

    @Override
    public void savePhotos(Long groupId, List<Photo> photos) {
        this.photos = photos;

    }

    @Override
    public List<RelationshipType> getRelationshipTypes() {
        return relationshipTypes;
    }

}

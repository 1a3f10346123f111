/*
 * Callback contract for storing one group and the records tied to it. saveGroup takes the Group
 * record itself, and each other method takes the owning group's id plus a list of one kind of
 * record: members, photos, attributes, applications, position groups and mappings, or the
 * relationship, position, attribute, access and status types.
 */
package app.data;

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

import java.util.List;

public interface GroupDataListener {
    /**
     * This is the only method without a groupId argument, so any id has to come from the Group
     * value itself.
     */
    void saveGroup(Group item);

    void saveRelationshipTypes(Long groupId, List<RelationshipType> types);

    void savePositionTypes(Long groupId, List<PositionType> types);

    void saveAttributeTypes(Long groupId, List<AttributeType> types);

    void saveAccessTypes(Long groupId, List<AccessType> types);

    void saveAttributes(Long groupId, List<Attribute> items);

    /**
     * Members arrive in the same GroupMemberAndProps form that GroupDataSource.getMembers returns,
     * so a source's list can be passed here unchanged.
     */
    void saveMembers(Long groupId, List<GroupMemberAndProps> items);

    void savePhotos(Long groupId, List<Photo> items);

    void savePositionGroups(Long groupId, List<PositionGroup> items);

    void savePositionMappings(Long groupId, List<PositionMapping> items);

    void saveApplications(Long groupId, List<RApplication> items);

    void saveStatusTypes(Long groupId, List<StatusType> items);
}

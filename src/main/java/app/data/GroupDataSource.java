/*
 * Read side of group data. The getters return one group's members, position groups, status,
 * relationship, position, attribute and access types, attributes, photos and applications, plus
 * the Group itself. None of them takes an argument, so the implementation, not the caller, decides
 * which group is read. There is no getter for position mappings, even though GroupDataListener
 * saves them.
 */
package app.data;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AccessType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Attribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMemberAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Photo;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.PositionGroup;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.PositionType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RelationshipType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.StatusType;

import java.util.List;

public interface GroupDataSource {
    List<GroupMemberAndProps> getMembers();

    List<PositionGroup> getPositionGroups();

    List<StatusType> getStatusTypes();

    List<RelationshipType> getRelationshipTypes();

    List<PositionType> getPositionTypes();

    List<AttributeType> getAttributeTypes();

    List<AccessType> getAccessTypes();

    List<Attribute> getAttributes();

    List<Photo> getPhotos();

    List<RApplication> getApplications();

    /**
     * This is the counterpart of GroupDataListener.saveGroup and returns the group record rather
     * than a list.
     */
    Group getGroup();
}

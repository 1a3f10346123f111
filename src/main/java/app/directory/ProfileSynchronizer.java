/*
 * Writes group and profile data into the app database. As a GroupMemberListener it inserts members
 * that are loaded or added, with their props, and deletes members that are removed.
 * insertGroupData and updateGroupData copy each non-null part of a GroupDataSource into its own
 * table model. insertContacts stores contacts, and deleteGroups clears the group-keyed tables for
 * a list of group ids. Member inserts use the primitive contact id, while attribute and contact
 * inserts use the boxed id, which may be null.
 */
package app.directory;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMember;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMemberAndProps;

import java.util.ArrayList;
import java.util.List;

import app.core.CrashReporter;
import app.data.GroupDataSource;
import app.data.GroupMemberListener;

public class ProfileSynchronizer  implements GroupMemberListener {

    /**
     * Primitive id that is passed to every member insert.
     */
    private long myContactId;
    /**
     * Boxed id that is passed to attribute and contact inserts; it is kept even when it is null.
     */
    private Long myContactIdWrapper;

    public ProfileSynchronizer(long myContactId, Long myContactIdWrapper) {
        this.myContactId = myContactId;
        this.myContactIdWrapper = myContactIdWrapper;
        // A null id is sent to the crash reporter, but construction carries on.
        if(myContactIdWrapper == null){
            CrashReporter.recordThrowableWithInfo(new Exception("ContactIncSynchronizer with myContactId == null"), "ContactIncSynchronizer with myContactId == null");
        }
    }

    @Override
    public void onMembersLoaded(List<GroupMemberAndProps> members) {
        // A null list is ignored, but an empty list is still passed to the model.
        if (members == null) return;
        AppDatabase.shared().groupMemberModel().insertWithProps(myContactId, members);
    }

    @Override
    public void onMembersAdded(List<GroupMemberAndProps> members) {
        if (members == null) return;
        AppDatabase.shared().groupMemberModel().insertWithProps(myContactId, members);
    }

    @Override
    public void onMembersRemoved(List<GroupMemberAndProps> members) {
        if (members == null) return;
        // The delete needs only the member part of each entry, so the props are left out.
        List<GroupMember> removed = new ArrayList<>();
        for (GroupMemberAndProps member : members) removed.add(member.member);
        AppDatabase.shared().groupMemberModel().delete(removed);
    }

    /**
     * Each part is written only when its getter returns non-null, so a partial GroupDataSource
     * leaves the other tables as they are. The group row is written first, then access types,
     * applications, attributes, attribute and status types, members, photos, position groups,
     * position types and relationship types, in that order.
     */
    public void insertGroupData(GroupDataSource groupData) {
        if (groupData.getGroup() != null) {
            AppDatabase.shared().groupModel().insert(groupData.getGroup());
        }
        if (groupData.getAccessTypes() != null) {
            AppDatabase.shared().accessTypeModel().insert(groupData.getAccessTypes());
        }
        if (groupData.getApplications() != null) {
            AppDatabase.shared().applicationModel().insert(groupData.getApplications());
        }
        if (groupData.getAttributes() != null) {
            AppDatabase.shared().attributeModel().insert(groupData.getAttributes(), myContactIdWrapper);
        }
        if (groupData.getAttributeTypes() != null) {
            AppDatabase.shared().attributeTypeModel().insert(groupData.getAttributeTypes());
        }
        if (groupData.getStatusTypes() != null) {
            AppDatabase.shared().statusTypeModel().insert(groupData.getStatusTypes());
        }
        if (groupData.getMembers() != null) {
            AppDatabase.shared().groupMemberModel().insertWithProps(myContactId, groupData.getMembers());
        }
        if (groupData.getPhotos() != null) {
            AppDatabase.shared().photoModel().insert(groupData.getPhotos());
        }
        if (groupData.getPositionGroups() != null) {
            AppDatabase.shared().positionGroupModel().insert(groupData.getPositionGroups());
        }
        if (groupData.getPositionTypes() != null) {
            AppDatabase.shared().positionTypeModel().insert(groupData.getPositionTypes());
        }
        if (groupData.getRelationshipTypes() != null) {
            AppDatabase.shared().relationshipTypeModel().insert(groupData.getRelationshipTypes());
        }
    }

    /**
     * Runs the same steps in the same order as insertGroupData and calls the same insert methods,
     * so an update also goes through each model's insert.
     */
    public void updateGroupData(GroupDataSource groupData) {
        if (groupData.getGroup() != null) {
            AppDatabase.shared().groupModel().insert(groupData.getGroup());
        }
        if (groupData.getAccessTypes() != null) {
            AppDatabase.shared().accessTypeModel().insert(groupData.getAccessTypes());
        }
        if (groupData.getApplications() != null) {
            AppDatabase.shared().applicationModel().insert(groupData.getApplications());
        }
        if (groupData.getAttributes() != null) {
            AppDatabase.shared().attributeModel().insert(groupData.getAttributes(), myContactIdWrapper);
        }
        if (groupData.getAttributeTypes() != null) {
            AppDatabase.shared().attributeTypeModel().insert(groupData.getAttributeTypes());
        }
        if (groupData.getStatusTypes() != null) {
            AppDatabase.shared().statusTypeModel().insert(groupData.getStatusTypes());
        }
        if (groupData.getMembers() != null) {
            AppDatabase.shared().groupMemberModel().insertWithProps(myContactId, groupData.getMembers());
        }
        if (groupData.getPhotos() != null) {
            AppDatabase.shared().photoModel().insert(groupData.getPhotos());
        }
        if (groupData.getPositionGroups() != null) {
            AppDatabase.shared().positionGroupModel().insert(groupData.getPositionGroups());
        }
        if (groupData.getPositionTypes() != null) {
            AppDatabase.shared().positionTypeModel().insert(groupData.getPositionTypes());
        }
        if (groupData.getRelationshipTypes() != null) {
            AppDatabase.shared().relationshipTypeModel().insert(groupData.getRelationshipTypes());
        }
    }

    /**
     * Passes -1 as the owner contact id, while ContactIncSynchronizer passes a real owner id.
     */
    public void insertContacts(List<ContactAndProps> contacts) {
        if (contacts == null) return;
        AppDatabase.shared().contactModel().insertContactsAndProps(-1L, contacts, myContactIdWrapper);
    }

    /**
     * Deletes by group id from ten group-keyed models, one after another. The photo model is not
     * among them.
     */
    public void deleteGroups(List<Long> groups) {
        if (groups == null) return;
        AppDatabase.shared().groupModel().deleteByGroupIds(groups);
        AppDatabase.shared().accessTypeModel().deleteByGroupIds(groups);
        AppDatabase.shared().applicationModel().deleteByGroupIds(groups);
        AppDatabase.shared().attributeModel().deleteByGroupIds(groups);
        AppDatabase.shared().attributeTypeModel().deleteByGroupIds(groups);
        AppDatabase.shared().statusTypeModel().deleteByGroupIds(groups);
        AppDatabase.shared().groupMemberModel().deleteByGroupIds(groups);
        AppDatabase.shared().positionGroupModel().deleteByGroupIds(groups);
        AppDatabase.shared().positionTypeModel().deleteByGroupIds(groups);
        AppDatabase.shared().relationshipTypeModel().deleteByGroupIds(groups);

    }

}

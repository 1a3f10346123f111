/*
 * Static read helpers over the group and group-member models of the shared AppDatabase. Most
 * methods take the shared read lock from ReadWriteLocks before querying and release it in a
 * finally block, even when the query throws; getTopLevelGroups2 queries without it. getSubGroups
 * copies each row's member count onto its Group, and getGroupsByContactIds collects membership
 * rows into a sorted set of group ids per contact.
 */
package app.helpers;

import androidx.annotation.NonNull;

import app.core.ReadWriteLocks;
import app.model.ItemType2;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class GroupQueries {

    public static final Group getGroup2(Long groupId) {

        try {
            ReadWriteLocks.getInstance().lockRead();
            // The return value is computed first; finally then releases the lock before the caller
            // receives it.
            return AppDatabase
                    .shared()
                    .groupModel()
                    .getGroup(groupId);
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }
    }

    public static final String getGroupName(Long groupId) {
        try {
            ReadWriteLocks.getInstance().lockRead();
            return AppDatabase
                    .shared()
                    .groupModel()
                    .getGroup(groupId)
                    .getName();
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }
    }

    /**
     * Obtain the subgroups of the provided parent, each with its member count set.
     *
     * @param groupId the parent id
     * @param caseFlag
     */

    public static final List<Group> getSubGroups(Long groupId, boolean caseFlag) {

        try {
            ReadWriteLocks.getInstance().lockRead();
            // caseFlag only chooses which of the two model queries runs; both return groups paired
            // with a member count.
            List<Group.WithMCount> list = (caseFlag) ? AppDatabase
                    .shared()
                    .groupModel()
                    .getSubGroupsWithMcountMoreThanOneTop(groupId) : AppDatabase
                    .shared()
                    .groupModel()
                    .getSubGroupsWithMcount(groupId);

            // Presized to the row count and filled in query order.
            List<Group> outputList = new ArrayList<>(list.size());

            for (Group.WithMCount item: list) {
                // Sets the count on the Group object returned by the query, so callers get counts
                // without a second lookup.
                item.group.setMembersCount(item.mcount);
                outputList.add(item.group);
            }

            return outputList;
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }
    }

    /**
     * Maps each of the supplied contact ids to the ids of the top level
     * groups it belongs to.
     *
     * @param aContactIds
     */
    public static final Map<Long, Set<Long>> getGroupsByContactIds(Long[] aContactIds) {
        // Contacts with no membership rows never get a key.
        Map<Long, Set<Long>> map = new HashMap<>(aContactIds.length);
        try {
            ReadWriteLocks.getInstance().lockRead();
            List<GroupMember> members = AppDatabase.shared().groupMemberModel().getTopGroupMembersByContactIds(aContactIds);
            for (GroupMember member : members) {
                Long contactId = member.getContactId();
                Long groupId = member.getGroupId();
                // Example: rows (c1,g5), (c1,g2), (c2,g5) give c1 → [2, 5] and c2 → [5]. The
                // TreeSet sorts the ids and drops duplicates.
                Set<Long> groups = map.get(contactId);
                if (groups == null)
                    groups = new TreeSet<>();
                groups.add(groupId);
                map.put(contactId, groups);
            }
            return map;
        }
        finally {
            ReadWriteLocks.getInstance().unlockRead();
        }
    }

    @NonNull
    public static final List<Group> getTopLevelGroups2(boolean countEnabled) {
        // false returns only the enabled top-level groups; true returns all top-level groups.
        if(!countEnabled){
           return AppDatabase
                    .shared()
                    .groupModel()
                    .getEnabledTopLevelGroups();
        }
        return AppDatabase
                .shared()
                .groupModel()
                .getTopLevelGroups();

    }

    /**
     * Returns a list of top level groups, which either have photo upload or file upload
     * turned on.
     *
     * @param uploadtype <code>ItemType2.PHOTO</code> for photo upload, otherwise file upload.
     */
    public static final List<Group> getTopLevelGroupsWithUpload(ItemType2 uploadtype, Long contactId) {

        try {
            ReadWriteLocks.getInstance().lockRead();
            // Any value other than PHOTO, including null, selects the file-upload query.
            return (uploadtype == ItemType2.PHOTO) ? AppDatabase
                    .shared()
                    .groupModel()
                    .getTopLevelGroupsWithPhotoUploadOn(contactId) : AppDatabase
                    .shared()
                    .groupModel()
                    .getTopLevelGroupsWithFileUploadOn(contactId);
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }

    }

}

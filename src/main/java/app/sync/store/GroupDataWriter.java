/*
 * Stores the lists that a group load delivers through GroupDataListener in the app database. Each
 * list saver skips null or empty lists, inserts the rows through the matching DAO and then records
 * them in SyncedModelDao under this writer's groupId, which is fixed at construction; the
 * elementId argument appears only in the crash report text. Exceptions in the list savers are
 * caught and sent to CrashReporter, so one failing list does not stop the caller's other saves,
 * while saveGroup lets exceptions through.
 */
package app.sync.store;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.SyncedModelDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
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

import app.core.CrashReporter;
import app.data.GroupDataListener;
import app.source.LocalDataSource;

import java.util.List;
import java.util.Set;

public class GroupDataWriter implements GroupDataListener{

    private Set<Long> groupIds =null;
    /**
     * Key for every member insert and synced-model record made by this writer.
     */
    private long groupId = -1;
    /**
     * Passed only to the attribute insert; it may be null.
     */
    private Long ownerId = null;
    private LocalDataSource localDataSource = null;

    public GroupDataWriter(Set<Long> groupIds, Long ownerId) {
        // Builds a writer whose groupId is -1.
        this(groupIds,- 1,ownerId);
    }

    public GroupDataWriter(Set<Long> groupIds, long groupId, Long ownerId) {
        this.groupIds = groupIds;
        this.groupId = groupId;
        this.ownerId = ownerId;
    }

    public void reset() {
    }

    @Override
    public void saveStatusTypes(Long elementId, List<StatusType> statusTypes) {
        // Null and empty lists are skipped, so no DAO call is made for them.
        if(statusTypes != null && statusTypes.size() >0) {
            try {
                AppDatabase.shared().statusTypeModel().insert(statusTypes);
                // Runs only after the insert returns; if the insert throws, no synced-model rows
                // are written for this list.
                SyncedModelDao.insertSyncedModels(groupId, statusTypes);
            }catch (Exception ex) {
                // Reported rather than rethrown; the message carries elementId and the list size.
                CrashReporter.recordThrowableWithInfo(ex, "Could not add status types for groupId:"+elementId + ", count: " + statusTypes.size());
            }
        }
    }

    @Override
    public void saveMembers(Long elementId, List<GroupMemberAndProps> groupMembers) {
        if(groupMembers != null && groupMembers.size() > 0) {
            try {
                // Unlike the other lists, members get no SyncedModelDao record; groupId goes to
                // insertWithProps along with the members and their properties.
                AppDatabase.shared().groupMemberModel().insertWithProps(groupId, groupMembers);
            }catch (Exception ex) {
                CrashReporter.recordThrowableWithInfo(ex, "Could not add group members for groupId: "+elementId + ", count:" + groupMembers.size());
            }

        }
    }

    @Override
    public void savePositionGroups(Long elementId, List<PositionGroup> geopositionGroups) {
        if(geopositionGroups != null && geopositionGroups.size()> 0) {
            try {
                AppDatabase.shared().positionGroupModel().insert(geopositionGroups);
                // Same insert-then-record order as the other savers, keyed by groupId rather than
                // elementId.
                SyncedModelDao.insertSyncedModels(groupId, geopositionGroups);
            }catch (Exception ex) {
                CrashReporter.recordThrowableWithInfo(ex, "Could not add position groups for groupId:"+elementId + ", count:" + geopositionGroups.size());
            }
        }
    }

    @Override
    public void savePositionTypes(Long elementId, List<PositionType> positionTypes) {
        if(positionTypes != null && positionTypes.size() > 0) {
            try {
                AppDatabase.shared().positionTypeModel().insert(positionTypes);
                SyncedModelDao.insertSyncedModels(groupId, positionTypes);
            }catch (Exception ex) {
                CrashReporter.recordThrowableWithInfo(ex, "Could not add position types for groupId:"+elementId + ", count:" + positionTypes.size());
            }
        }
    }

    @Override
    public void saveAccessTypes(Long elementId, List<AccessType> accessTypes) {
        if(accessTypes != null && accessTypes.size()>0) {
            try{

                AppDatabase.shared().accessTypeModel().insert(accessTypes);
                SyncedModelDao.insertSyncedModels(groupId, accessTypes);
            }catch (Exception ex) {
                CrashReporter.recordThrowableWithInfo(ex, "Could not add access types for groupId:"+elementId + ", count:" + accessTypes.size());
            }
        }


    }

    @Override
    public void savePositionMappings(Long elementId, List<PositionMapping> positionMappings) {
        if(positionMappings != null && positionMappings.size() >0) {
            try {
                AppDatabase.shared().positionMappingModel().insert(positionMappings);
                // As elsewhere, an exception from either call lands in the catch below.
                SyncedModelDao.insertSyncedModels(groupId, positionMappings);
            }catch (Exception ex) {
                CrashReporter.recordThrowableWithInfo(ex, "Could not add position mappings for groupId:"+elementId + ", count:" + positionMappings.size());
            }
        }
    }

    @Override
    public void saveApplications(Long elementId, List<RApplication> applications) {
        if(applications != null && applications.size() > 0) {
            try {
                AppDatabase.shared().applicationModel().insert(applications);
                SyncedModelDao.insertSyncedModels(groupId, applications);
            }catch (Exception ex) {
                CrashReporter.recordThrowableWithInfo(ex, "Could not add applications for groupId:"+elementId + ", count:" + applications.size());
            }
        }
    }

    @Override
    public void saveAttributeTypes(Long elementId, List<AttributeType> attributeTypes) {
        if(attributeTypes != null && attributeTypes.size() > 0) {
            try {
                AppDatabase.shared().attributeTypeModel().insert(attributeTypes);
                SyncedModelDao.insertSyncedModels(groupId, attributeTypes);
            }catch (Exception ex) {
                CrashReporter.recordThrowableWithInfo(ex, "Could not add attribute types for groupId:"+elementId + ", count:" + attributeTypes.size());
            }
        }
    }



    @Override
    public void saveRelationshipTypes(Long elementId, List<RelationshipType> relationshipTypes) {
        if(relationshipTypes != null && relationshipTypes.size() > 0) {
            try {
                AppDatabase.shared().relationshipTypeModel().insert(relationshipTypes);
                SyncedModelDao.insertSyncedModels(groupId, relationshipTypes);
            }catch (Exception ex) {
                CrashReporter.recordThrowableWithInfo(ex, "Could not add relationship types for groupId:"+elementId + ", count:" + relationshipTypes.size());
            }
        }
    }

    @Override
    public void saveAttributes(Long elementId, List<Attribute> attributes) {
        if(attributes != null && attributes.size()>0){
            try {
                // ownerId goes into the attribute insert, while the synced-model record still uses
                // groupId.
                AppDatabase.shared().attributeModel().insert(attributes, ownerId);
                SyncedModelDao.insertSyncedModels(groupId, attributes);
            }catch (Exception ex) {
                CrashReporter.recordThrowableWithInfo(ex, "Could not add attributes for groupId:"+elementId + ", count:" + attributes.size());
            }
        }
    }

    @Override
    public void saveGroup(Group group) {
        // A null group is ignored.
        if(group == null) return;
        // There is no try/catch here, so an exception from this insert reaches the caller, unlike
        // in the list savers.
        AppDatabase.shared().groupModel().insert(group);

    }

    @Override
    public void savePhotos(Long elementId, List<Photo> photos) {
        if(photos != null && photos.size() >0) {
            try {
                AppDatabase.shared().photoModel().insert(photos);
                // Photos follow the same insert-then-record pattern.
                SyncedModelDao.insertSyncedModels(groupId, photos);
            }catch (Exception ex) {
                CrashReporter.recordThrowableWithInfo(ex, "Could not add photos for groupId:"+elementId + ", count:" + photos.size());
            }
        }
    }

}

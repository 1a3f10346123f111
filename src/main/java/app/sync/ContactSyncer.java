/*
 * Pulls contact fields for one contact from each profile-update application's remote list and
 * rewrites that contact's stored attributes and photo with them. run checks the contact id and
 * loads the applications. syncExpired then runs hash tasks for expired applications and may stop
 * early. syncAttributes fetches the fields, converts them and writes them. The contact id and
 * token come from the constructor's extras and are shared by all three steps; synced is set once
 * the attribute step finishes.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.GroupMemberDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Attribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Photo;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.ComplexHelper;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.BaseOutsideParserManager;
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.ListParserManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orhanobut.logger.Logger;

import app.types.ApplicationType;
import app.core.CrashReporter;
import app.core.DateTimeUtils;
import app.core.DebugLog;
import app.hash.HashParamsBuilder;
import app.parse.ContactField;
import app.parser.ParserConfig;
import app.task.AppHashTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ContactSyncer {

    protected Context context;
    protected Long contactId;
    protected Bundle extras;
    protected String token;
    protected boolean synced;

    String tag = DebugLog.tagFor(this.getClass());


    public ContactSyncer(Context context, @NonNull Bundle extras) {
        this.context = context;
        this.extras = extras;

        // A missing id reads as -1, which run rejects before any database or network work.
        contactId = extras.getLong("myContactId", -1);
        token = extras.getString("token", null);
    }

/**
 * Returns false and writes nothing when an application has no external user mapping or a fetch
 * cannot connect; parsing and hash errors only skip that application. Returns true once every
 * application was processed, whether or not any field came back.
 */
private boolean syncAttributes(List<RApplication> applications) {
    List<ContactField> contactFields = new LinkedList<>();

    for (RApplication application : applications) {
        GroupMemberDao.ExtUserGroup egus = AppDatabase.shared().groupMemberModel().getExtUserIdFromTopLevelGroupMember(contactId, application.getGroupId());
        // Stopping here leaves every stored attribute untouched, even for applications already
        // fetched.
        if (egus == null) {
            return false;
        }
        ParserConfig config = new ParserConfig(egus.getExtUserId(), egus.getExtGroupId());

        config.hashParams = new HashParamsBuilder(application, egus.getExtUserId(), egus.getExtGroupId(), contactId, token);

        ListParserManager listParserManager = new ListParserManager(config, application);
        // The inner catch handles connection failures, which abort the whole sync; the outer one
        // handles parsing and hash failures, after which the loop moves on to the next
        // application.
        try {
            try {
                List<ContactField> alist = listParserManager.fetchList(application.getViewer_xml_url() + "&uwectype=xml", ContactField.class);
                if (alist != null) {
                    for (ContactField cf : alist) {
                        // Each field is tagged with its application's group so the attribute and
                        // any new type built from it record that group.
                        cf.groupId = application.getGroupId();
                    }

                    contactFields.addAll(alist);
                }
            } catch  (BaseOutsideParserManager.OutsideConnectionException ee) {
                Logger.e("" + ee);
                FirebaseCrashlytics.getInstance().recordException(ee);
                return false;
            }

        } catch  (BaseOutsideParserManager.OutsideParsingException | HashRequestException ee) {
            CrashReporter.recordThrowable(ee);
            Logger.e("" + ee);
        }
    }


    // Nothing is deleted when no field came back, so an empty fetch keeps the old attributes.
    if (contactFields.size() > 0) {
        // All attributes of the contact are removed and rebuilt, so stored attributes missing from
        // the new fields are dropped.
        AppDatabase.shared().attributeModel().removeByContactId(contactId);

        List<Photo> photos = AppDatabase.shared().photoModel().getPhotosByContactId(this.contactId);
        List<Attribute> attributes = new ArrayList<> (contactFields.size());

        String nowStr = DateTimeUtils.formatUtcDate(new Date());
        // New attribute type ids follow the largest stored one and advance only when a type is
        // created.
        long attrTypeId = 1;
        // Example: stored type ids 1 and 4 give a start of 5; with no stored types it stays 1.
        for (AttributeType stored : AppDatabase.shared().attributeTypeModel().getAll()) {
            attrTypeId = Math.max(attrTypeId, stored.getAttributeTypeId() + 1);
        }

        for (int fieldNum = 0; fieldNum < contactFields.size(); fieldNum++) {

            ContactField cf = contactFields.get(fieldNum);

            ContactField.FieldType fieldType = cf.getFieldType();
            // Field types other than email, phone, address and photoUrl are skipped.
            switch (fieldType) {
                case email:
                case phone:
                case address:
               {
                    Attribute attribute = new Attribute();

                    // Ids come from the position in the combined field list, so photo and other
                    // non-attribute fields leave gaps: fields email, photoUrl, phone give
                    // attribute ids 1 and 3.
                    attribute.setAttributeId(fieldNum+1);
                    attribute.setContactId(contactId);
                    attribute.setFrom_vms(true);

                    attribute.setGroupId(cf.groupId);
                    attribute.setValue1(cf.getValue());
                    attribute.setValue2(cf.getAddress2());
                    attribute.setValue3(cf.getAddress3());
                    attribute.setValue4(cf.getAddress4());
                    attribute.setValue5(cf.getAddress5());
                    attribute.setValue6(cf.getExtra1());
                    attribute.setValue7(cf.getExtra2());
                    attribute.setValue8(cf.getExtra3());
                    attribute.setValue9(cf.getExtra4());
                    attribute.setValue10(cf.getCountry());

                    // Types are matched by the field's type name and category; the first match is
                    // reused, otherwise a new type is inserted with the next free id.
                    List<AttributeType> newAttrTypes = AppDatabase.shared().attributeTypeModel().getByNameAndType(cf.type, cf.getCategory());
                    if (newAttrTypes == null || newAttrTypes.size() <= 0) {
                        AttributeType newType = new AttributeType();

                        newType.setCategory(cf.getCategory());
                        newType.setName(cf.type);
                        newType.setGroupId(cf.groupId);
                        newType.setAttributeTypeId(attrTypeId);
                        newType.setFrom_vms(true);

                        AppDatabase.shared().attributeTypeModel().insert(newType);
                        attribute.setAttributeTypeId(newType.getAttributeTypeId());
                        // Advancing only on insert keeps new ids consecutive, e.g. creating two
                        // types from a start of 5 uses 5 and 6.
                        attrTypeId++;

                    } else {
                        attribute.setAttributeTypeId(newAttrTypes.get(0).getAttributeTypeId());
                    }
                    attribute.setVms_modified_date(nowStr);

                    attributes.add(attribute);
                    break;
                }
                case photoUrl:
                    // With no stored photo, a photo with id 1 is created; any later photoUrl field
                    // then takes the else branch and overwrites it, so the last URL wins.
                    if (photos == null || photos.size() == 0) {
                        if (photos == null) {
                            photos = new ArrayList<>();
                        }
                        Photo newPhotoObject =  new Photo();
                        newPhotoObject.setPhotoId(1L);
                        newPhotoObject.setContactId(contactId);
                        newPhotoObject.setUploadDateTime(DateTimeUtils.getCurrentUtcTimestamp());
                        newPhotoObject.setPhotoUrl(cf.getValue());
                        newPhotoObject.setThumbnailUrl(cf.getValue());
                        newPhotoObject.setFrom_vms(true);

                    photos.add(newPhotoObject);

                    } else {
                        // Only the first stored photo is kept and updated; the list is replaced so
                        // the rewrite below drops the others.
                        Photo al = photos.get(0);

                        al.setUploadDateTime(DateTimeUtils.getCurrentUtcTimestamp());
                        al.setPhotoUrl(cf.getValue());
                        al.setThumbnailUrl(cf.getValue());
                        al.setFrom_vms(true);

                        photos = new LinkedList<>();
                        photos.add(al);
                    }
                    break;
            }

        }

        // Photos are also rewritten when no photoUrl field arrived but the contact had stored
        // photos, since photos still holds the loaded list.
        if (photos != null && photos.size() > 0) {
            AppDatabase.shared().photoModel().removeByContactId(this.contactId);
            AppDatabase.shared().photoModel().insert(photos);
            ComplexHelper.recreateComplexContacts();
        }

        // The insert follows the earlier removal, so the contact's attributes end up being only
        // the new set.
        AppDatabase.shared().attributeModel().insertAll(attributes);
        ComplexHelper.recreateComplexAttributes();

    }
    // Also reached when no field was collected, so synced means every application was processed,
    // not that data changed.
    synced = true;
    return true;
}

    /**
     * Applications whose expiration time has passed get a hash task run first; the attribute sync
     * for all applications happens only after every one was checked.
     */
    private void syncExpired(List<RApplication> applications) {
        if (applications == null) {
            return;
        }
        UserAccountData userAccountData = UserAccountData.instance();
        for(RApplication application : applications) {
            Date testDate = application.getExpirationTimeAsDate();
            // An application with no expiration time ends the method, so no attributes are synced
            // for any application.
            if (testDate == null) {
                return;
            }

            Date nowDate = new Date();
            if (nowDate.after(testDate)) {
                AppHashTask appHashTask = new AppHashTask("ProfileVMSSyncer", application, application.getExtGroupID(), contactId, token);
                appHashTask.runTask();
                // A hash result with no force value also ends the method without syncing.
                if (appHashTask.buildResult().isForce() == null) {
                    return;
                }
            }

        }

        // Its boolean result is not used here; run's own result depends only on exceptions.
        syncAttributes(applications);
    }

    /**
     * Returns false for a missing or negative contact id or when any exception escapes the sync,
     * true otherwise.
     */
    public boolean run() {
        if (contactId < 0) {
            return false;

        }

        try {

            // Only applications of the profile-update type take part.
            syncExpired(AppDatabase.shared().applicationModel().getApplicationsByAppType(ApplicationType.PROFILE_UPDATE.getTypeName()));

        } catch (Exception ee) {
            return false;
        }
        return true;

    }
}

/*
 * Builds one Group and its child lists from tag callbacks: startElement for each opening tag,
 * endElement with the text passed in for each closing tag, and finishParsing once at the end. A
 * start tag outside any section that is not a section name is a group field, parsed into the Group
 * when it closes. Section tags such as attributes or photos open a fresh list, and item tags
 * inside them open a fresh object. Closing an item adds the object to its list, and closing a
 * section hands the list to the GroupDataListener keyed by the group id. Member sections are
 * delegated to GroupMemberParser.
 */
package api;

import android.util.Log;

import app.core.AppUtils;
import app.data.GroupDataListener;
import app.permission.core.PreferencesManager;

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
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps per-parse state in its fields, so one instance serves one group stream, and finishParsing
 * may set the group to null, after which getGroup returns null. Group fields that later steps
 * read, the group id and external group id, must arrive before the sections that use them, because
 * items and saves read them from the group at the moment each tag is handled.
 */
public class GroupXmlParser {

    /**
     * Starts empty and is filled field by field by parseGroup; every item created in startItem and
     * every list saved in endSection takes its group id from here at that moment, so an id parsed
     * later does not reach items already created.
     */
    private Group group = new Group();
    /**
     * May be null: saveGroup's callers, finishParsing and the list saves in endSection check it
     * and skip saving, though the lists are still collected.
     */
    private GroupDataListener listener;
    /**
     * Each section uses the same trio of fields: a flag set by startSection and cleared by
     * endSection, a list created when the section opens and set to null when it closes, and the
     * item currently open, created by startItem and set to null by parseOpenItem when its closing
     * tag arrives.
     */
    private boolean inAttributes = false;
    private List<Attribute> attributes;
    private Attribute currentAttribute;
    private boolean inPhotos = false;
    private List<Photo> photos;
    private Photo currentPhoto;
    private boolean inAttributeTypes = false;
    private List<AttributeType> attributeTypes;
    private AttributeType currentAttributeType;
    private boolean inAccessTypes = false;
    private List<AccessType> accessTypes;
    private AccessType currentAccessType;
    private boolean inPositionGroups = false;
    private List<PositionGroup> positionGroups;
    private PositionGroup currentPositionGroup;
    private boolean inPositionTypes = false;
    private List<PositionType> positionTypes;
    private PositionType currentPositionType;
    private boolean inMappings = false;
    private List<PositionMapping> positionMappings;
    private PositionMapping currentPositionMapping;
    private boolean inRelationshipTypes = false;
    private List<RelationshipType> relationshipTypes;
    private RelationshipType currentRelationshipType;
    private boolean inStatusTypes = false;
    private List<StatusType> statusTypes;
    private StatusType currentStatusType;
    private boolean inApplications = false;
    private List<RApplication> applications;
    private RApplication currentApplication;
    /**
     * Set and cleared for the positions wrapper but not read by isInSection, so tags inside
     * positions still reach startSection, which is how nested pgroups, ptypes and mappings open
     * their own sections.
     */
    private boolean inPositions = false;
    /**
     * False once parseGroup has stored a recognized, non-empty group field and the group has not
     * been saved since; it also starts false. endElement saves the group on the next non-field end
     * tag when it sees false, and finishParsing saves it if parsing ends with it still false.
     */
    private boolean inGroupField= false;
    /**
     * True between the groupmembers start and end tags; while set, startItem forwards every start
     * tag to memberParser.
     */
    private boolean inGroupMembers=false;
    /**
     * Set by startElement when the tag is outside any section and is not a section name, meaning a
     * group field; endElement then sends the closing tag to parseGroup. It stays true until the
     * next startElement, so every end tag in between, such as the close of the enclosing element,
     * goes to parseGroup too.
     */
    private boolean groupFinished=false;
    /**
     * When true, saveGroup also pushes the homepage, status, menu items and priority into
     * UserAccountData for the group id.
     */
    boolean updateUserData=false;
    /**
     * Used only by parseGroup, for the extuserid field.
     */
    private PreferencesManager userStore= new PreferencesManager();

    /**
     * Created when a groupmembers section opens and set to null when that section closes, after
     * its members are handed to the listener.
     */
    private GroupMemberParser memberParser =null;

    /**
     * Package-private; upUserData decides whether saveGroup also updates UserAccountData.
     */
    GroupXmlParser(GroupDataListener listener, boolean upUserData){
        this.listener = listener;
        this.updateUserData=upUserData;
    }


    /**
     * Handles an end tag that is not a section end. Within a section whose current item is open,
     * the item's own tag closes it and any other tag is a field parsed into it; the first matching
     * section flag wins. Returns false when no section has an open item, so a field tag arriving
     * outside an item is dropped.
     */
    private boolean parseOpenItem (String tag,StringBuilder data){
        boolean result = true;
        // parsing items of different types
        if (inAttributes && currentAttribute != null) {
            if (tag.equalsIgnoreCase("attribute")) {
                // An attribute is added only if its id is above -1 when its closing tag arrives;
                // otherwise it is discarded. Either way the current item is cleared so a later
                // field tag cannot write into it.
                if (currentAttribute.getAttributeId() > -1) {
                    attributes.add(currentAttribute);
                }
                currentAttribute = null;
            } else {
                parseAttribute(currentAttribute, tag, data);
            }
        }
        else if (inPhotos && currentPhoto != null) {
            if (tag.equalsIgnoreCase("photo")) {
                if (currentPhoto.getPhotoId() > -1) {
                    photos.add(currentPhoto);
                }
                currentPhoto = null;
            } else {
                parsePhoto(currentPhoto, tag, data);
            }
        }
        else if (inAttributeTypes && currentAttributeType != null) {
            if (tag.equalsIgnoreCase("attributetype")) {
                if (currentAttributeType.getAttributeTypeId()> -1) {
                    attributeTypes.add(currentAttributeType);
                }
                currentAttributeType = null;
            } else {
                parseAttributeType(currentAttributeType, tag, data);
            }
        }
        else if (inAccessTypes && currentAccessType != null) {
            if (tag.equalsIgnoreCase("accesstype")) {
                if (currentAccessType.getAccessTypeId()> -1) {
                    accessTypes.add(currentAccessType);
                }
                currentAccessType = null;
            } else {
                parseAccessType(currentAccessType, tag, data);
            }
        }
        else if (inPositionGroups && currentPositionGroup != null) {
            if (tag.equalsIgnoreCase("pgroup")) {
                if (currentPositionGroup.getPositionGroupId()> -1) {
                    positionGroups.add(currentPositionGroup);
                }
                currentPositionGroup = null;
            } else {
                parsePositionGroup(currentPositionGroup, tag, data);
            }
        }
        else if (inPositionTypes && currentPositionType != null) {
            if (tag.equalsIgnoreCase("ptype")) {
                if (currentPositionType.getPositionTypeId()> -1) {
                    positionTypes.add(currentPositionType);
                }
                currentPositionType= null;
            } else {
                parsePositionType(currentPositionType, tag, data);
            }
        }
        else if (inMappings && currentPositionMapping != null) {
            if (tag.equalsIgnoreCase("m")) {
                // Unlike most item types, a mapping is added without any id check, and the same
                // holds for relationship types below.
                positionMappings.add(currentPositionMapping);
                currentPositionMapping = null;
            } else {
                parsePositionMapping(currentPositionMapping, tag, data);
            }
        }
        else if (inRelationshipTypes && currentRelationshipType != null) {
            if (tag.equalsIgnoreCase("relationshiptype")) {
                relationshipTypes.add(currentRelationshipType);
                currentRelationshipType= null;
            } else {
                parseRelationshipType(currentRelationshipType, tag, data);
            }
        }
        else if (inStatusTypes && currentStatusType != null) {
            if (tag.equalsIgnoreCase("statustype")) {
                if (currentStatusType.getStatusTypeId()> -1) {
                    statusTypes.add(currentStatusType);
                }
                currentStatusType= null;
            } else {
                parseStatusType(currentStatusType, tag, data);
            }
        }
        else if (inApplications && currentApplication != null) {
            if (tag.equalsIgnoreCase("application")) {
                if (currentApplication.getApplicationId()> -1) {
                    // The external group id is copied in at close time, so an extgroupid or
                    // syncrefnum field must have been parsed before the applications section for
                    // it to be set.
                    currentApplication.setExtGroupID(group.getExtGroupId());
                    applications.add(currentApplication);
                }
                currentApplication= null;
            } else {
                parseApplication(currentApplication, tag, data);
            }
        }
        else if(inGroupMembers && memberParser.isParsingMember()){
            result = memberParser.endTag(tag, data);
        }else {
            // No open item: the end tag belongs to nothing here, and false goes back to
            // endElement.
            result = false;
        }
        return result;
    }

    /** Depending on the type of the ending section, saves the list collected by the parser
     *
     * @param tag
     * @return true if it end tag for section
     */
    private boolean endSection (String tag){
        // Matches on the closing tag's name alone, not on which flag is set. Each list branch
        // saves a non-empty list through the listener under the current group id, then drops the
        // list and clears the flag so startElement goes back to section detection.
        boolean result = false;
        if (tag.equalsIgnoreCase("attributes")) {
            result = true;
            // saving list of attributes in application DB
            if (attributes != null && attributes.size() > 0 &&
                    listener != null && group != null) {
                listener.saveAttributes(group.getGroupId(),attributes);
            }
            // The list is dropped even when it was empty and not saved, so a section with no kept
            // items stores nothing.
            attributes = null;
            inAttributes = false;
        }
        else if (tag.equalsIgnoreCase("photos")) {
            result = true;
            if (photos != null && photos.size() > 0 && listener != null && group != null) {
                listener.savePhotos(group.getGroupId(),photos);
            }
            photos = null;
            inPhotos = false;
        }
        else if (tag.equalsIgnoreCase("attributetypes")) {
            result = true;
            if (attributeTypes != null && attributeTypes.size() > 0 &&
                    listener != null && group != null) {
                listener.saveAttributeTypes(group.getGroupId(),attributeTypes);
            }
            inAttributeTypes = false;
            attributeTypes = null;
        }
        else if (tag.equalsIgnoreCase("accesstypes")) {
            result = true;
            if (accessTypes != null && accessTypes.size() > 0 && listener != null && group != null) {
                listener.saveAccessTypes(group.getGroupId(),accessTypes);
            }
            inAccessTypes = false;
            accessTypes = null;
        }
        else if (tag.equalsIgnoreCase("ptypes")) {
            result = true;
            if (positionTypes != null && positionTypes.size() > 0 && listener != null && group != null) {
                listener.savePositionTypes(group.getGroupId(),positionTypes);
            }
            inPositionTypes = false;
            positionTypes = null;
        }
        else if (tag.equalsIgnoreCase("pgroups")) {
            result = true;
            if (positionGroups != null && positionGroups.size() > 0 && listener != null && group != null) {
                listener.savePositionGroups(group.getGroupId(),positionGroups);
            }
            inPositionGroups = false;
            positionGroups = null;
        }
        else if (tag.equalsIgnoreCase("mappings")) {
            result = true;
            if (positionMappings != null && positionMappings.size() > 0 && listener != null && group != null) {
                listener.savePositionMappings(group.getGroupId(),positionMappings);
            }
            inMappings = false;
            positionMappings = null;
        }
        else if (tag.equalsIgnoreCase("relationshiptypes")) {
            result = true;
            if (relationshipTypes != null && relationshipTypes.size() > 0 && listener != null && group != null) {
                listener.saveRelationshipTypes(group.getGroupId(),relationshipTypes);
            }
            inRelationshipTypes = false;
            relationshipTypes = null;
        }
        else if (tag.equalsIgnoreCase("statustypes")) {
            result = true;
            if (statusTypes != null && statusTypes.size() > 0 &&
                    listener != null && group != null) {
                listener.saveStatusTypes(group.getGroupId(),statusTypes);
            }
            inStatusTypes = false;
            statusTypes = null;
        }
        else if (tag.equalsIgnoreCase("applications")) {
            result = true;
            if (applications != null && applications.size() > 0 && listener != null && group != null) {
                listener.saveApplications(group.getGroupId(), applications);
            }
            inApplications = false;
            applications = null;
        }
        else if (tag.equalsIgnoreCase("positions")) {
            // Positions has no list of its own; its nested sections save their lists when they
            // close.
            result = true;
            inPositions = false;
        }
        else if(tag.equalsIgnoreCase("groupmembers")){
            result = true;
            // Members are saved only when at least one was collected; the parser is then dropped
            // so a later groupmembers section starts with a new one.
            if(memberParser != null){
                List<GroupMemberAndProps> groupMembers=memberParser.getMembers();
                if (groupMembers != null && groupMembers.size() >0) {
                    listener.saveMembers(group.getGroupId(),groupMembers);
                }
                memberParser = null;
            }
            inGroupMembers=false;
        }
        return result;
    }

    /**
     * Called for start tags while a section is open. The section's item tag creates a new object,
     * replacing any current one, and most types get the current group id stamped on at creation;
     * inside groupmembers every tag goes to memberParser. startElement ignores the result.
     */
    private boolean startItem (String tag){
        boolean result = true;
        if (inAttributes && tag.equalsIgnoreCase("attribute")) {
            currentAttribute = new Attribute();
            currentAttribute.setGroupId(group.getGroupId());
        }
        else if (inPhotos && tag.equalsIgnoreCase("photo")) {
            // Photos and mappings get no group id here, and a photo's gid field is ignored as
            // well.
            currentPhoto = new Photo();
        }
        else if (inAttributeTypes && tag.equalsIgnoreCase("attributetype")) {
            currentAttributeType = new AttributeType();
            currentAttributeType.setGroupId(group.getGroupId());
        }
        else if (inAccessTypes && tag.equalsIgnoreCase("accesstype")) {
            currentAccessType = new AccessType();
            currentAccessType.setGroupId(group.getGroupId());
        }
        else if (inRelationshipTypes && tag.equalsIgnoreCase("relationshiptype")) {
            currentRelationshipType = new RelationshipType();
            currentRelationshipType.setGroupId(group.getGroupId());
        }
        else if (inStatusTypes && tag.equalsIgnoreCase("statustype")) {
            currentStatusType = new StatusType();
            currentStatusType.setGroupId(group.getGroupId());
        }
        else if (inApplications && tag.equalsIgnoreCase("application")) {
            currentApplication = new RApplication();
            currentApplication.setGroupId(group.getGroupId());
        }
        else if (inPositionGroups && tag.equalsIgnoreCase("pgroup")) {
            currentPositionGroup = new PositionGroup();
            currentPositionGroup.setGroupId(group.getGroupId());
        }
        else if (inPositionTypes && tag.equalsIgnoreCase("ptype")) {
            currentPositionType = new PositionType();
            currentPositionType.setGroupId(group.getGroupId());
        }
        else if (inMappings && tag.equalsIgnoreCase("m")) {
            currentPositionMapping = new PositionMapping();
        }
        else if (inGroupMembers) {
           // Any tag inside groupmembers is forwarded, since this branch has no item-tag check.
           result= memberParser.startTag(tag);
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * This function determine start of new section, create new list of objects of this type
     * @param tag
     * @return true if the tag starts a section
     */
    private boolean startSection (String tag){
        // Called only when no section is open. A recognized section name sets its flag and, for
        // list sections, creates an empty LinkedList, while positions only sets its flag. Any
        // other name returns false, which startElement treats as the start of a group field.
        boolean result = true;
        if (tag.equalsIgnoreCase("attributes")) {
            result = true;
            inAttributes = true;
            attributes = new LinkedList<>();
        }
        else if (tag.equalsIgnoreCase("photos")) {
            result = true;
            inPhotos = true;
            photos = new LinkedList<>();
        }
        else if (tag.equalsIgnoreCase("attributetypes")) {
            result = true;
            inAttributeTypes = true;
            attributeTypes = new LinkedList<>();
        }
        else if (tag.equalsIgnoreCase("accesstypes")) {
            result = true;
            inAccessTypes = true;
            accessTypes = new LinkedList<>();
        }
        else if (tag.equalsIgnoreCase("pgroups")) {
            result = true;
            inPositionGroups = true;
            positionGroups = new LinkedList<>();
        }
        else if (tag.equalsIgnoreCase("ptypes")) {
            result = true;
            inPositionTypes = true;
            positionTypes = new LinkedList<>();
        }
        else if (tag.equalsIgnoreCase("mappings")) {
            result = true;
            inMappings = true;
            positionMappings = new LinkedList<>();
        }
        else if (tag.equalsIgnoreCase("relationshiptypes")) {
            result = true;
            inRelationshipTypes = true;
            relationshipTypes = new LinkedList<>();
        }
        else if (tag.equalsIgnoreCase("statustypes")) {
            result = true;
            inStatusTypes = true;
            statusTypes = new LinkedList<>();
        }
        else if (tag.equalsIgnoreCase("applications")) {
            result = true;
            inApplications = true;
            applications = new LinkedList<>();
        }
        else if (tag.equalsIgnoreCase("positions")) {
            result = true;
            inPositions = true;
        }
        else if (tag.equalsIgnoreCase("pgroups")) {
            result = true;
            inPositionGroups = true;
        }
        else if (tag.equalsIgnoreCase("ptypes")) {
            result = true;
            inPositionTypes = true;
        }
        else if (tag.equalsIgnoreCase("mappings")) {
            result = true;
            inMappings = true;
        }
        else if (tag.equalsIgnoreCase("groupmembers")) {
            inGroupMembers=true;
            // With a known group id the member parser gets the id and the listener; otherwise it
            // is created without them.
            if(group != null && group.getGroupId() !=null)
                memberParser = new GroupMemberParser(group.getGroupId(), listener);
            else
                memberParser = new GroupMemberParser();
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * True while any list or member section is open; inPositions is not checked, as noted at its
     * field.
     */
    private boolean isInSection ()
    {
        return inAttributes || inPhotos || inAttributeTypes || inAccessTypes
                || inPositionGroups || inPositionTypes || inMappings|| inRelationshipTypes
                || inStatusTypes || inApplications || inGroupMembers;
    }

    /**
     * The text is used only when non-empty; names are matched ignoring case, and numeric values go
     * through Long.parseLong untrimmed, so a value with surrounding spaces throws
     * NumberFormatException to the caller. Unknown names are only logged.
     */
    private void parseAccessType (AccessType accessType,String tag,StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString();

        if (sourceString != null && sourceString.length() != 0) {
            if (tag.equalsIgnoreCase("accessTypeId")) {
                accessType.setAccessTypeId(Long.parseLong(sourceString)) ;
            }else if (tag.equalsIgnoreCase("groupId") || tag.equalsIgnoreCase("gid")) {
                accessType.setGroupId(Long.parseLong(sourceString));
            }
            else if (tag.equalsIgnoreCase("name")) {
                accessType.setName(AppUtils.unescapeHtml(sourceString));
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize photo xml tag name ["
                        + tag + "]");
            }
        }
    }

    /**
     * Unlike the other item parsers, field names here are matched case-sensitively, except gid,
     * and text values are stored as given without unescaping.
     */
    private void parseApplication (RApplication application, String tag,StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString();
        if (sourceString != null && sourceString.length() != 0) {
            if (tag.equals("applicationid")) {
                application.setApplicationId(Long.parseLong(sourceString));
            }
            else if (tag.equals("groupid") || tag.equalsIgnoreCase("gid")) {
                application.setGroupId(Long.parseLong(sourceString));
            }
            else if (tag.equals("applicationname")) {
                application.setName(sourceString);
            }
            else if (tag.equals("applicationtype")) {
                application.setType(sourceString);
            }
            else if (tag.equals("applicationimage")) {
                application.setImage(sourceString);
            }
            else if (tag.equals("applicationregistrationurl")) {
                application.setReg_url(sourceString);
            }
            else if (tag.equals("applicationviewerxmlurl")) {
                application.setViewer_xml_url(sourceString);
            }
            else if (tag.equals("hash")) {
                application.setViewer_hash(sourceString);
            }
            else if (tag.equals("timestamp")) {
                application.setTimestamp(sourceString);
            }
            else if (tag.equals("expirationtime")) {
                application.setExpiration_time(sourceString);
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize application xml tag name ["
                        + tag + "]");
            }
        }
    }

    /**
     * Maps id aliases, the attribute type id, the modified date, the group id, and numbered value
     * fields written as valueN or vN, where N must be from 1 to 10.
     */
    private void parseAttribute (Attribute attribute, String tag,StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString();

        if (sourceString != null && sourceString.length() != 0) {
            if (tag.equalsIgnoreCase("attributeId") || tag.equalsIgnoreCase("aId")|| tag.equalsIgnoreCase("id")) {
                attribute.setAttributeId(Long.parseLong(sourceString));
            }
            else if (tag.equalsIgnoreCase("attributeTypeId")) {
                attribute.setAttributeTypeId(Long.parseLong(sourceString));
            }
            else if (tag.equalsIgnoreCase("vms_md")) {
                attribute.setVms_modified_date(sourceString);
            }
            else if (tag.equalsIgnoreCase("groupId") || tag.equalsIgnoreCase("gid")) {
                attribute.setGroupId(Long.parseLong(sourceString));
            }
            else if (tag.startsWith("value")) {
                String indexNumberString = tag.substring(5);
                if (indexNumberString.length() > 0) {
                    try {
                        int attributeValueIndex = Integer
                                .parseInt(indexNumberString);
                        if (attributeValueIndex >= 1 && attributeValueIndex <= 10)
                            attribute.setValue(attributeValueIndex,
                                    sourceString);
                    } catch (NumberFormatException e) {
                        Log.d("GroupProcessor", "Wrong attribute value index ["
                                + indexNumberString + "]");
                    }
                }
            }
            else if (tag.startsWith("v")) {
                String indexNumberString = tag.substring(1);
                if (indexNumberString.length() > 0) {
                    try {
                        int attributeValueIndex = Integer
                                .parseInt(indexNumberString);
                        if (attributeValueIndex >= 1 && attributeValueIndex <= 10)
                            attribute.setValue(attributeValueIndex,
                                    sourceString);
                    } catch (NumberFormatException e) {
                        Log.d("GroupProcessor", "Wrong attribute value index ["
                                + indexNumberString + "]");
                    }
                }
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize attribute xml tag name ["
                        + tag + "]");
            }
        }
    }

    /**
     * Every text field here is passed through AppUtils.unescapeHtml before being stored, while ids
     * are parsed as longs.
     */
    private void parseAttributeType (AttributeType attributeType,String tag,StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString();

        if (sourceString != null && sourceString.length() != 0) {
            if (tag.equalsIgnoreCase("attributeTypeId")) {
                attributeType.setAttributeTypeId(Long.parseLong(sourceString));
            }
            else if (tag.equalsIgnoreCase("groupId") || tag.equalsIgnoreCase("gid")) {
                attributeType.setGroupId(Long.parseLong(sourceString));
            }
            else if (tag.equalsIgnoreCase("name")) {
                attributeType.setName(AppUtils.unescapeHtml(sourceString));
            }
            else if (tag.equalsIgnoreCase("type")) {
                attributeType.setType(AppUtils.unescapeHtml(sourceString));
            }
            else if (tag.equalsIgnoreCase("subtype")) {
                attributeType.setSubtype(AppUtils.unescapeHtml(sourceString));
            }
            else if (tag.equalsIgnoreCase("allowedValues")) {
                attributeType.setAllowedValues(AppUtils.unescapeHtml(sourceString));
            }
            else if (tag.equalsIgnoreCase("category")) {
                attributeType.setCategory(AppUtils.unescapeHtml(sourceString));
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize access type xml tag name ["
                        + tag + "]");
            }
        }
    }

    /**
     * Unlike the item parsers, the text is trimmed first and names are compared case-sensitively,
     * except extuserid. A recognized field with a non-empty value clears inGroupField, marking the
     * group as changed since its last save.
     */
    private void parseGroup (Group grp, String tag,StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString().trim();

        if (sourceString != null && sourceString.length() > 0) {
            if (tag.equals("groupid") || tag.equals("gid")||tag.equals("id") ) {
                grp.setGroupId(Long.parseLong(sourceString));
            }
            else if (tag.equals("syncrefnum")) {
                grp.setExtGroupId(sourceString);
            }
            else if (tag.equals("extgroupid")) {
                grp.setExtGroupId(sourceString);
            }
            else if (tag.equals("name")) {
                grp.setName(AppUtils.unescapeHtml(sourceString));
            }
            else if (tag.equals("description")) {
                grp.setDescription(AppUtils.unescapeHtml(sourceString));
            }
            else if (tag.equals("type")) {
                grp.setType(sourceString);
            }
            else if (tag.equals("parentgroupid")) {
                grp.setParentGroupId(Long.parseLong(sourceString));
            }
            else if (tag.equals("toplevelgroupid")) {
                grp.setTopLevelGroupId(Long.parseLong(sourceString));
            }
            else if (tag.equals("photoid")) {
                grp.setPhotoId(Long.parseLong(sourceString));
            }
            else if (tag.equals("organizationid")) {
                grp.setOrganizationId(sourceString);
            } else if(tag.equalsIgnoreCase("extuserid")) {
                userStore.saveExtUserIdInGroup(grp.getGroupId(), sourceString);
                UserAccountData.updateUserDataWithExtUserId(grp.getGroupId(), sourceString);
            }
            else if (tag.equals("homepage")) {
                grp.setHomepage(AppUtils.unescapeHtml(sourceString));
            }
            else if (tag.equals("status")) {
                grp.setStatus(AppUtils.unescapeHtml(sourceString));
            }
            else if(tag.equals("menu_items")){
                grp.setMenuItems(AppUtils.unescapeHtml(sourceString));
            }
            else if(tag.equals("priority")){
                grp.setPriority(Long.parseLong(sourceString));
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize group xml tag name ["
                        + tag + "]");
                // Returning here leaves inGroupField unchanged, so an unrecognized tag does not by
                // itself cause another group save.
                return;
            }
            inGroupField =false;
        }
    }

    /**
     * Id aliases are photoId, pid and id; the upload time and URLs are stored as given.
     */
    private void parsePhoto(Photo photo, String tag,StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString();

        if (sourceString != null && sourceString.length() != 0) {
            if (tag.equalsIgnoreCase("photoId") || tag.equalsIgnoreCase("pid")|| tag.equalsIgnoreCase("id") ) {
                photo.setPhotoId(Long.parseLong(sourceString));
            }
            else if (tag.equalsIgnoreCase("groupId") || tag.equalsIgnoreCase("gid")) {
                // the group id of a photo is ignored
            }
            else if (tag.equalsIgnoreCase("uploadDateTime")) {
                photo.setUploadDateTime(sourceString);
            }
            else if (tag.equalsIgnoreCase("photoUrl")) {
                photo.setPhotoUrl(sourceString);
            }
            else if (tag.equalsIgnoreCase("thumbnailUrl")) {
                photo.setThumbnailUrl(sourceString);
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize photo xml tag name ["
                        + tag + "]");
            }
        }
    }

    /**
     * Position groups and position types accept only id and name, with the name unescaped.
     */
    private void parsePositionGroup (PositionGroup positionGroup,String tag,StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString();
        if (sourceString != null && sourceString.length() != 0) {

            if (tag.equalsIgnoreCase("id")) {
                positionGroup.setPositionGroupId(Long.parseLong(sourceString)) ;
            }
            else if (tag.equalsIgnoreCase("name")) {
                positionGroup.setName(AppUtils.unescapeHtml(sourceString));
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize positionGroup type xml tag name ["
                        + tag + "]");
            }
        }
    }

    /**
     * A mapping links a position group id to a position type id under its own mapping id; all
     * three are parsed as longs.
     */
    private void parsePositionMapping (PositionMapping mapping,String tag,StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString();
        if (sourceString != null && sourceString.length() != 0) {
            if (tag.equalsIgnoreCase("mid")) {
                mapping.setPositionMappingId(Long.parseLong(sourceString)) ;
            }
            else if (tag.equalsIgnoreCase("pgid")) {
                mapping.setPositionGroupId(Long.parseLong(sourceString));
            }
            else if (tag.equalsIgnoreCase("ptid")) {
                mapping.setPositionTypeId(Long.parseLong(sourceString));
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize positionMapping type xml tag name ["
                        + tag + "]");
            }
        }

    }

    private void parsePositionType (PositionType positionType,String tag,StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString();
        if (sourceString != null && sourceString.length() != 0) {
            if (tag.equalsIgnoreCase("id")) {
                positionType.setPositionTypeId(Long.parseLong(sourceString)) ;
            }
            else if (tag.equalsIgnoreCase("name")) {
                positionType.setName(AppUtils.unescapeHtml(sourceString));
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize positionType type xml tag name ["
                        + tag + "]");
            }
        }
    }

    /**
     * Same shape as parseAccessType: an id, a group id that overrides the one stamped at creation,
     * and an unescaped name.
     */
    private void parseRelationshipType (RelationshipType relationshipType,String tag,StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString();
        if (sourceString != null && sourceString.length() != 0) {

            if (tag.equalsIgnoreCase("relationshipTypeId")) {
                relationshipType.setRelationshipTypeId(Long.parseLong(sourceString)) ;
            }
            else if (tag.equalsIgnoreCase("groupId") || tag.equalsIgnoreCase("gid")) {
                relationshipType.setGroupId(Long.parseLong(sourceString));
            }
            else if (tag.equalsIgnoreCase("name")) {
                relationshipType.setName(AppUtils.unescapeHtml(sourceString));
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize relationship type xml tag name ["
                        + tag + "]");
            }
        }
    }

    /**
     * The name is stored as given, without the unescaping used by most other name fields.
     */
    private void parseStatusType (StatusType statusType, String tag, StringBuilder data) {
        String sourceString = null;
        if(data.length() > 0)
            sourceString = data.toString();
        if (sourceString != null && sourceString.length() != 0) {
            if (tag.equalsIgnoreCase("statusTypeId")) {
                statusType.setStatusTypeId(Long.parseLong(sourceString)) ;
            }
            else if (tag.equalsIgnoreCase("groupId") || tag.equalsIgnoreCase("gid")) {
                statusType.setGroupId(Long.parseLong(sourceString));
            }
            else if (tag.equalsIgnoreCase("name")) {
                statusType.setName(sourceString);
            }
            else {
                Log.d("GroupProcessor", "Cannot recognize satus type xml tag name ["
                        + tag + "]");
            }
        }
    }

    /**
     * Hands the group to the listener, then, only when updateUserData was set, copies four group
     * fields into UserAccountData keyed by the group id.
     */
    private void saveGroup(){
        if(listener!=null && group != null){
            listener.saveGroup(group);
        }
        if(group!=null && updateUserData){
            UserAccountData.updateUserDataWithHomePage(group.getGroupId(), group.getHomepage());
            UserAccountData.updateUserDataWithStatus(group.getGroupId(), group.getStatus());
            UserAccountData.updateUserDataWithMenuItems(group.getGroupId(), group.getMenuItems());
            UserAccountData.updateUserDataWithGroupPriority(group.getGroupId(), group.getPriority());
        }

    }

    /**
     * Trace for groupid 5, then attributes holding one attribute with id 7: the groupid end goes
     * to parseGroup and clears inGroupField; the id end inside the attribute finds inGroupField
     * false, saves the group with id 5, then parses 7 into the attribute; the attribute end adds
     * it; the attributes end saves the list for group 5. Returns false for group fields and for
     * end tags that close nothing.
     */
    public boolean endElement (String tag, StringBuilder data){
        boolean result=true;
        // Group fields take priority, and no section handling happens for them.
        if(groupFinished){
            parseGroup(group,tag,data);
            return false;
        }
        // The first non-field end tag after group fields saves the group, before any section list
        // is saved under its id; the flag is set so the save is not repeated until another group
        // field arrives.
        if(!inGroupField){
            if(listener !=null) {
                saveGroup();
            }
            inGroupField = true;
        }
        if (!endSection(tag)) {
            // not a section end: finish the current child item or parse one of its fields
            result = parseOpenItem(tag,data);
        }
        return result;
    }

    /**
     * Define that it's start of new section or create new object of one of child objects starts define GROUP FIELD parsing end
     * @param tag
     * @return always true
     */
    public  boolean startElement (String tag) {
        boolean result = true;
        // Clearing groupFinished first means only the current tag decides whether the next end tag
        // is a group field.
        groupFinished = false;
        // Outside a section the tag is either a section start or a group field; inside one it can
        // only open an item or go to the member parser.
        if (!isInSection()) {
            if(!startSection(tag)){
                groupFinished =true;
            }
        }
        else {
            startItem(tag);
        }
        return result;
    }

    /**
     * Returns null after finishParsing has saved the group.
     */
    public Group getGroup(){
        return group;
    }

    /**
     * Saves the group if fields were parsed after the last save, or if nothing ever triggered a
     * save, and then sets it to null; when the listener is null nothing is saved and the group is
     * kept. Always returns true.
     */
    public boolean finishParsing(){
        boolean result = true;
        if(!inGroupField){
            if(listener!=null && group != null){
                saveGroup();
                group=null;
            }
        }
        return result;
    }
}

/*
 * Turns group member elements, named gm or groupmember, into GroupMemberAndProps records that
 * carry their relationships and attribute groups. startTag opens a member or a nested relationship
 * or attribute group. endTag routes each child's text to whichever nested object is open, falling
 * back to the member itself. Finished members with a non-negative id collect in a list. When a
 * GroupDataListener is given, a list that grows past 1000 is handed to it and restarted, so
 * getMembers then holds only the unsaved remainder. Without a listener, every member stays in the
 * list.
 */
package api;

import android.text.TextUtils;
import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeGroup;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMember;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMemberAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Relationship;

import app.data.GroupDataListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Parser for group member xml elements, including their relationships and attribute groups
 */
class GroupMemberParser {
    /**
     * Passed to the listener with each saved batch; it is null when the no-argument constructor is
     * used.
     */
    public Long     groupId;
    /**
     * Created on the first kept member, so it stays null if no member qualifies.
     */
    private List<GroupMemberAndProps> members;

    private GroupMemberAndProps currentMember;
    /**
     * Non-null only between a relationship's start and end tags. While it is set, child values go
     * to it ahead of any attribute group or the member.
     */
    private Relationship     currentRelationship;
    private AttributeGroup   currentAttributeGroup;
    private GroupDataListener listener;

    public GroupMemberParser() {
    }

    public GroupMemberParser(Long groupId, GroupDataListener listener) {
        this.listener = listener;
        this.groupId = groupId;
    }

    /**
     * Empty text returns early, so a blank element leaves the field at its default. Field names
     * here must match exactly in lower case.
     */
    private void setAttributeGroupField(AttributeGroup attrGroup, String fieldName, StringBuilder xmlBuffer) {
        String value = null;
        if (xmlBuffer.length() > 0) value = xmlBuffer.toString();
        if ((value == null) || (value.length() == 0)) return;

        if (fieldName.equals("attributegroupid")) {
            attrGroup.setAttributeGroupId(Long.parseLong(value));
        } else if (fieldName.equals("attributeid")) {
            attrGroup.setAttributeId(Long.parseLong(value));
        } else if (fieldName.equals("contactid")) {
            attrGroup.setContactId(Long.parseLong(value));
        } else if (fieldName.equals("groupid")) {
            attrGroup.setGroupId(Long.parseLong(value));
        } else if (fieldName.equals("isprivate")) {
            attrGroup.setPrivate(parseBoolean(value));
        } else {
            Log.d("GroupMemberProcessor", "Cannot recognize attribute group xml tag name [" + fieldName + "]");
        }
    }

    private void setGroupMemberField(GroupMember member, String fieldName, StringBuilder xmlBuffer) {
        String value = null;
        if (xmlBuffer.length() > 0) value = xmlBuffer.toString();
        if ((value == null) || (value.length() == 0)) return;

        // Short and long tag names set the same fields: gmid and groupmemberid, gid and groupid,
        // cid and contactid. syncrefnum and extuserid both set the external user id, so whichever
        // closes later wins.
        if (fieldName.equals("gmid")) {
            member.setGroupMemberId(Long.parseLong(value));
        } else if (fieldName.equals("gid")) {
            member.setGroupId(Long.parseLong(value));
        } else if (fieldName.equals("cid")) {
            member.setContactId(Long.parseLong(value));
        } else if (fieldName.equals("syncrefnum")) {
            if (!TextUtils.isEmpty(value)) member.setExtUserId(value);
        } else if (fieldName.equals("extuserid")) {
            if (!TextUtils.isEmpty(value)) member.setExtUserId(value);
        } else if (fieldName.equalsIgnoreCase("canuploadphoto")) {
            member.setCanUploadPhoto(parseBoolean(value));
        } else if (fieldName.equalsIgnoreCase("canuploadfile")) {
            member.setCanUploadFile(parseBoolean(value));
        } else if (fieldName.equals("accesstypeid")) {
            member.setAccessTypeId(Long.parseLong(value));
        } else if (fieldName.equals("statustypeid")) {
            member.setStatusTypeId(Long.parseLong(value));
        } else if (fieldName.equals("groupmemberid")) {
            member.setGroupMemberId(Long.parseLong(value));
        } else if (fieldName.equals("groupid")) {
            member.setGroupId(Long.parseLong(value));
        } else if (fieldName.equals("contactid")) {
            member.setContactId(Long.parseLong(value));
        } else {
            Log.d("GroupMemberProcessor", "Cannot recognize group member xml tag name [" + fieldName + "]");
        }
    }

    private void setRelationshipField(Relationship relationship, String fieldName, StringBuilder xmlBuffer) {
        String value = null;
        if (xmlBuffer.length() > 0) value = xmlBuffer.toString();
        if ((value == null) || (value.length() == 0)) return;

        if (fieldName.equals("relationshipid")) {
            relationship.setRelationshipId(Long.parseLong(value));
        } else if (fieldName.equals("relationshiptypeid")) {
            relationship.setRelationshipTypeId(Long.parseLong(value));
        } else if (fieldName.equals("contactid")) {
            relationship.setContactId(Long.parseLong(value));
        } else if (fieldName.equals("groupid")) {
            relationship.setGroupId(Long.parseLong(value));
        } else if (fieldName.equals("relatedcontactid")) {
            relationship.setRelatedContactId(Long.parseLong(value));
        } else if (fieldName.equals("isparent")) {
            relationship.setParent(parseBoolean(value));
        } else {
            Log.d("GroupMemberProcessor", "Cannot recognize relationship xml tag name [" + fieldName + "]");
        }
    }

    boolean endTag(String tagName, StringBuilder xmlBuffer) {
        if (tagName.equals("gm") || (tagName.equals("groupmember"))) {
            // A member with an id below zero is dropped, though the open objects are still reset
            // below.
            if (currentMember.member.getGroupMemberId() > -1) {
                List<Relationship> rList = currentMember.relationships;
                // Empty relationship and attribute group lists become null, so consumers see null
                // both for an absent section and for an empty one.
                if ((rList != null) && (rList.size() == 0)) {
                    currentMember.relationships = null;
                }
                List<AttributeGroup> attrGroups = currentMember.attrGroups;
                if ((attrGroups != null) && (attrGroups.size() == 0)) {
                    currentMember.attrGroups = null;
                }
                if (members == null) {
                    members = new LinkedList<GroupMemberAndProps>();
                }
                members.add(currentMember);
                if (listener != null) {
                    // For example, with a listener set, adding the 1001st member makes the size
                    // 1001, which saves all 1001 and starts a new list; without a listener,
                    // nothing is flushed.
                    if (members.size() > 1000) {
                        listener.saveMembers(groupId, members);
                        members = new LinkedList<GroupMemberAndProps>();
                    }
                }
            }
            currentMember = null;
            currentRelationship = null;
            currentAttributeGroup = null;
            return true;
        } else if (tagName.equals("relationship") && (currentRelationship != null)) {
            if (currentRelationship.getRelationshipId() > -1) {
                // Relies on a preceding relationships start tag having created the list. A
                // relationship with an id below zero is left out.
                currentMember.relationships.add(currentRelationship);
            }
            currentRelationship = null;
            return true;
        } else if (currentAttributeGroup != null && tagName.equals("attributegroup")) {
            if (currentAttributeGroup.getAttributeGroupId() > -1) {
                // Relies on a preceding attributegroups start tag having created the list.
                currentMember.attrGroups.add(currentAttributeGroup);
            }
            currentAttributeGroup = null;
            return true;
        } else if (currentRelationship != null) {
            setRelationshipField(currentRelationship, tagName, xmlBuffer);
            return true;
        } else if (currentAttributeGroup != null) {
            setAttributeGroupField(currentAttributeGroup, tagName, xmlBuffer);
            return true;
        }
        // Every remaining end tag, including a closing relationships or attributegroups wrapper,
        // reaches the member setter; unknown names there only produce a debug log.
        setGroupMemberField(currentMember.member, tagName, xmlBuffer);
        return true;
    }

    boolean startTag(String tagName) {
        if ((tagName.equals("gm") || (tagName.equals("groupmember")))) {
            currentMember = new GroupMemberAndProps();
            return true;
        } else if (currentMember != null) {
            // attributegroup opens case-insensitively but closes only on the exact lower-case
            // name.
            if (tagName.equalsIgnoreCase("attributegroup")) {
                currentAttributeGroup = new AttributeGroup();
            } else if (tagName.equals("attributegroups")) {
                currentMember.attrGroups = new ArrayList<AttributeGroup>(10);
            } else if (tagName.equals("relationships")) {
                currentMember.relationships = new LinkedList<Relationship>();
            } else if (tagName.equals("relationship")) {
                currentRelationship = new Relationship();
            }
            // Inside a member, every start tag is claimed whether known or not; outside one, none
            // is.
            return true;
        }
        return false;
    }

    boolean parseBoolean(String str) {
        // For example, " Yes " lower-cases and trims to "yes" and gives true, while "no", "0" or
        // any other text gives false.
        str = str.toLowerCase().trim();
        return (str.equals("true") || str.equals("yes") || str.equals("1"));
    }

    List<GroupMemberAndProps> getMembers() {
        return members;
    }

    /**
     * Reports whether a gm or groupmember start has not yet been matched by its end tag.
     */
    boolean isParsingMember() {
        return (currentMember != null);
    }
}

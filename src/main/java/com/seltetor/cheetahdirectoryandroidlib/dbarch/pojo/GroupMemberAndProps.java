package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import java.util.List;

/**
 * A group membership as the server sends it, with the member's relationships and the privacy rows
 * of its attributes in that group.
 */
public class GroupMemberAndProps {

    public GroupMember member = new GroupMember();
    public List<Relationship> relationships;
    public List<AttributeGroup> attrGroups;
}

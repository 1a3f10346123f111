/*
 * Wraps a ComplexAttribute with the group it belongs to, its privacy flag and an attribute group
 * id, all fixed at construction; type and groupName are not set by the constructor, so they stay
 * null until assigned.
 */
package records;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;

/**
 * One attribute of a contact in one group, with its privacy flag.
 */
public class AttributeRow {
    private final ComplexAttribute attribute;
    public final long groupId;
    public final boolean isPrivate;
    public final long attrGroupId;
    public String type;
    public String groupName;

    public AttributeRow(ComplexAttribute attribute, long groupId, boolean isPrivate, long attrGroupId) {
        this.attribute = attribute;
        this.groupId = groupId;
        this.isPrivate = isPrivate;
        this.attrGroupId = attrGroupId;
    }

    public ComplexAttribute getAttribute() {
        return attribute;
    }
}

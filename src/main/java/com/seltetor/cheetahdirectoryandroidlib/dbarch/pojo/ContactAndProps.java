/*
 * Carries a contact and its related rows as one unit, without being a Room entity itself. The
 * contact field starts as an empty Contact, so getContactId returns null until an id is set
 * instead of failing. The list and map fields stay null until their setters run.
 * getAttributeContainers does not read the attributes field; it asks ContactAttributeLoader for
 * the stored attributes of the same contact id on every call.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import java.util.HashMap;
import java.util.List;

import app.helpers.ContactAttributeLoader;
import attributes.AttributeContainer;
import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;

/**
 * A contact as the server sends it: the contact row with its photos, attributes, positions, groups
 * and the attribute types they use.
 */
public class ContactAndProps {

    public Contact contact = new Contact();
    private List<Photo> photos;
    private List<ComplexAttribute> attributes;
    private List<Position> positions;
    private List<Group> groups;
    private HashMap<Long, AttributeType> attributeTypes;

    /**
     * The null check only matters if contact is later set to null; otherwise the result is the
     * contact's own id, which may itself be null.
     */
    public Long getContactId() {
        return contact != null ? contact.getContactId() : null;
    }

    /** The profile's attributes grouped by category, as stored for this contact; null when they can't be read. */
    public List<AttributeContainer> getAttributeContainers() {
        // Nothing is cached, so each call goes back to the loader. A DCDirectoryException is
        // swallowed here, so callers must handle a null list.
        try {
            return ContactAttributeLoader.loadAttributesForContact(getContactId());
        } catch (DCDirectoryException e) {
            return null;
        }
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public List<ComplexAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<ComplexAttribute> attributes) {
        this.attributes = attributes;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public HashMap<Long, AttributeType> getAttributeTypes() {
        return attributeTypes;
    }

    public void setAttributeTypes(HashMap<Long, AttributeType> attributeTypes) {
        this.attributeTypes = attributeTypes;
    }

    @Override
    public String toString() {
        // Null lists print as 0, so a freshly built object prints contactId=null and every count
        // as 0.
        return "ContactAndProps{contactId=" + getContactId()
                + ", photos=" + (photos != null ? photos.size() : 0)
                + ", attributes=" + (attributes != null ? attributes.size() : 0)
                + ", positions=" + (positions != null ? positions.size() : 0)
                + ", groups=" + (groups != null ? groups.size() : 0) + "}";
    }
}

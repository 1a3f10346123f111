/*
 * Builds ContactAndProps objects from the tag events of a contact list. The calling handler passes
 * each start tag, and each end tag together with the element's text buffer. A contact begins at a
 * "c" start tag. Inside it, "attrs", "photos" and "positions" open nested sections whose children
 * are filled field by field and collected. The "c" end tag attaches those collections to the
 * contact and resets all per-contact state. Finished contacts gather in a list that is either
 * flushed to the batch listener when it exceeds the batch size or left for getContacts.
 */
package api;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Attribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Photo;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Position;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class ContactParser2 {


    /**
     * May be null; then no mid-stream batches are flushed and every finished contact stays in
     * contacts.
     */
    private ContactBatchListener listener;
    /**
     * Created at the first finished contact, so it stays null when none was finished; with a
     * listener it holds only contacts not yet flushed.
     */
    private List<ContactAndProps> contacts;
    /**
     * Non-null only between a "c" start tag and its end tag; outside that span the tag handlers
     * report other tags as unhandled.
     */
    private ContactAndProps currentContact = null;
    /**
     * At most one section flag is set at a time, because a section start tag is honoured only
     * while none is set.
     */
    private boolean inAttributes = false;
    private boolean inPhotos = false;
    private boolean inPositions = false;

    /**
     * The per-contact lists stay null until their first item, and are attached to the contact only
     * when non-empty.
     */
    private List<Photo> photos = null;
    private Photo currentPhoto = null;
    private List<ComplexAttribute> attributes = null;
    private ComplexAttribute currentAttribute = null;
    private Position currentPosition = null;
    private List<Position> positions = null;

    public ContactParser2(ContactBatchListener listener) {
        this.listener = listener;
    }

    /**
     * Numeric keys go through Long.parseLong, so non-numeric text throws NumberFormatException out
     * to the caller.
     */
    private void setAttributeField(Attribute attribute, String tagName, String value) {
        if (tagName.equalsIgnoreCase("id")) {
            attribute.setAttributeId(Long.parseLong(value));
        } else if (tagName.equalsIgnoreCase("cid")) {
            attribute.setContactId(Long.parseLong(value));
        } else if (tagName.equalsIgnoreCase("typeId")) {
            attribute.setAttributeTypeId(Long.parseLong(value));
        } else if (tagName.equalsIgnoreCase("vms_md")) {
            attribute.setVms_modified_date(value);
        } else if (tagName.equalsIgnoreCase("validated")) {

            Boolean readValidated = null;
            // Accepts yes or no in any case; any other text goes through Boolean.parseBoolean, so
            // "TRUE" gives true and "1" gives false.
            if ("yes".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) {
                readValidated = "yes".equalsIgnoreCase(value);
            } else {
                readValidated = Boolean.parseBoolean(value);
            }
            attribute.setValidated(readValidated);

        } else if (tagName.startsWith("v")) {
            String subValue = tagName.substring(1);
            if (subValue.length() > 0) {
                try {
                    int index = Integer.parseInt(subValue);
                    if (index >= 1 && index <= 10) {
                        attribute.setValue(index, value);
                    }
                } catch (NumberFormatException e) {
                    Log.d("ContactProcessor", "Wrong attribute value index [" + subValue + "]");
                }
            }
        } else {
            Log.d("ContactProcessor", "Cannot recognize attribute xml tag name ["
                    + tagName + "]");
        }
    }

    private void setContactField(ContactAndProps contactProps, String tagName,
                                 String value) {


        if (tagName.equalsIgnoreCase("id")) {
            contactProps.contact.setContactId(Long.parseLong(value));
        } else if (tagName.equalsIgnoreCase("type")) {
            contactProps.contact.setType(value);
        } else if (tagName.equalsIgnoreCase("title")) {
            contactProps.contact.setTitle(value);
        } else if (tagName.equalsIgnoreCase("preferredName")) {
            contactProps.contact.setPreferredName(value);
        } else if (tagName.equalsIgnoreCase("firstName")) {
            contactProps.contact.setFirstName(value);
        } else if (tagName.equalsIgnoreCase("middleName")) {
            contactProps.contact.setMiddleName(value);
        } else if (tagName.equalsIgnoreCase("lastName")) {
            contactProps.contact.setLastName(value);
        } else if (tagName.equalsIgnoreCase("suffix")) {
            contactProps.contact.setSuffix(value);
        } else if (tagName.equalsIgnoreCase("photoId")) {
            contactProps.contact.setPhotoId(Long.parseLong(value));
        } else {
            Log.d("ContactProcessor", "Cannot recognize contact xml tag name ["
                    + tagName + "]");
        }
    }

    private void setPhotoField(Photo photo, String tagName, String value) {
        if (tagName.equalsIgnoreCase("id")) {
            photo.setPhotoId(Long.parseLong(value));
        } else if (tagName.equalsIgnoreCase("cid")) {
            photo.setContactId(Long.parseLong(value));
        } else if (tagName.equalsIgnoreCase("groupId") ||
                tagName.equalsIgnoreCase("gid")) {
            // group ids are ignored for photos
        } else if (tagName.equalsIgnoreCase("uploadDateTime")) {
            photo.setUploadDateTime(value);
        } else if (tagName.equalsIgnoreCase("url")) {
            photo.setPhotoUrl(value);
        } else if (tagName.equalsIgnoreCase("thumbUrl")) {
            photo.setThumbnailUrl(value);
        } else {
            Log.d("ContactProcessor", "Cannot recognize photo xml tag name ["
                    + tagName + "]");
        }
    }

    private void setPositionField(Position position, String tagName,
                                  String value) {
        if (tagName.equalsIgnoreCase("id")) {
            position.setPositionId(Long.parseLong(value));
        } else if (tagName.equalsIgnoreCase("contactId")) {
            position.setContactId(Long.parseLong(value));
        } else if (tagName.equalsIgnoreCase("cid")) {
            position.setContactId(Long.parseLong(value));
        } else if (tagName.equalsIgnoreCase("type")) {
            position.setPositionTypeId(Long.parseLong(value));
        } else if (tagName.equalsIgnoreCase("startDate")) {
            position.setStartDate(value);
        } else if (tagName.equalsIgnoreCase("endDate")) {
            position.setEndDate(value);
        } else {
            Log.d("ContactProcessor", "Cannot recognize attribute xml tag name ["
                    + tagName + "]");
        }

    }

    /**
     * Returns true when the tag closes a contact or belongs to an open one, and false otherwise so
     * the calling handler can treat it as not handled.
     */
    boolean handleEndTag(String rawName, StringBuilder buffer) throws Exception {

        // End of a contact list: the pending contacts are copied to the listener, even when there
        // are none, and the pending list is cleared.
        if (rawName.equals("contacts")) {
            // Commit batch
            listener.onBatchReady(contacts == null ? new ArrayList<ContactAndProps>()
                    : new ArrayList<ContactAndProps>(contacts));
            if (contacts != null) {
                contacts.clear();
            }
        }

        if (rawName.equals("c")) {
            // A contact without an id is dropped, but the reset below still runs so its photos,
            // attributes and positions do not carry into the next contact.
            if (this.currentContact != null && currentContact.getContactId() != null) {
                if (this.photos != null && this.photos.size() > 0) {
                    this.currentContact.setPhotos(this.photos);
                }
                if (this.attributes != null && this.attributes.size() > 0) {
                    this.currentContact.setAttributes(this.attributes);
                }

                if (this.positions != null && this.positions.size() > 0) {
                    this.currentContact.setPositions(this.positions);
                }

                if (contacts == null) {
                    contacts = new LinkedList<>();
                }

                contacts.add(this.currentContact);

                // Flushes once the list exceeds the batch size: with 2000, the 2001st contact
                // triggers a batch of 2001 and the list restarts empty. A copy is passed, so
                // clearing here does not empty the listener's batch.
                if (listener != null && contacts.size() > listener.getBatchSize()) {
                    listener.onBatchReady(new ArrayList<>(contacts));
                    contacts.clear();
                }
            }

            // Reset all per-contact state so the next "c" starts with no open section and no
            // collected items.
            this.currentContact = null;
            this.inAttributes = false;
            this.inPhotos = false;
            this.inPositions = false;
            this.currentPhoto = null;
            this.photos = null;
            this.currentAttribute = null;
            this.attributes = null;
            this.currentPosition = null;
            this.positions = null;
            return true;
        } else if (this.currentContact != null) {
            if (this.inAttributes || this.inPhotos || this.inPositions) {
                if (this.inPhotos) {
                    if (rawName.equalsIgnoreCase("photo")
                            && this.currentPhoto != null) {
                        // Only a photo whose id is above -1 is added to the list.
                        if (this.currentPhoto.getPhotoId() > -1) {

                            if (this.photos == null) {
                                this.photos = new ArrayList<>(5);
                            }

                            this.photos.add(this.currentPhoto);
                            this.currentPhoto = null;
                        }

                    } else if (rawName.equalsIgnoreCase("photos")) {
                        this.inPhotos = false;
                    } else {
                        // Empty elements are skipped, so those fields keep the values the new
                        // Photo was created with.
                        String value = null;
                        if (buffer.length() > 0) {
                            value = buffer.toString();
                        }

                        if (value != null) {
                            this.setPhotoField(this.currentPhoto, rawName, value);
                        }
                    }

                } else if (this.inAttributes) {
                    if (rawName.equalsIgnoreCase("a")
                            && this.currentAttribute != null) {
                        // Same id rule as photos: an attribute is collected only with an id above
                        // -1.
                        if (this.currentAttribute.getAttributeId() > -1) {

                            if (this.attributes == null) {
                                this.attributes = new ArrayList<>(10);
                            }

                            this.attributes.add(this.currentAttribute);
                            this.currentAttribute = null;
                        }

                    } else if (rawName.equalsIgnoreCase("attrs")) {
                        this.inAttributes = false;
                    } else {
                        String value = null;
                        if (buffer.length() > 0) {
                            value = buffer.toString();
                        }

                        if (value != null) {
                            this.setAttributeField(this.currentAttribute, rawName, value);
                        }
                    }

                } else if (this.inPositions) {
                    if (rawName.equalsIgnoreCase("position")
                            && this.currentPosition != null) {
                        if (this.currentPosition.getPositionId() > -1) {
                            if (this.positions == null) {
                                this.positions = new ArrayList<>(10);
                            }

                            this.positions.add(this.currentPosition);

                            this.currentPosition = null;
                        }
                    } else if (rawName.equalsIgnoreCase("positions")) {
                        this.inPositions = false;
                    } else {
                        String value = null;
                        if (buffer.length() > 0) {
                            value = buffer.toString();
                        }

                        if (value != null) {
                            this.setPositionField(this.currentPosition, rawName, value);
                        }
                    }


                }
            } else {

                // Direct children of "c" outside any section set contact fields; an empty element
                // is skipped.
                String value = null;
                if (buffer.length() > 0) {
                    value = buffer.toString();
                }

                if (value != null) {
                    this.setContactField(this.currentContact, rawName, value);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns true for "c" and for every tag inside an open contact, whether or not it opens
     * anything, and false for tags outside a contact.
     */
    boolean handleStartTag(String rawName) throws Exception {
        if (rawName.equals("c")) {
            // A new "c" replaces whatever contact object is still open.
            this.currentContact = new ContactAndProps();
            return true;
        } else if(this.currentContact!=null){
            if (this.inAttributes || this.inPhotos || this.inPositions) {
                if (this.inPhotos) {
                    // A new child object is made only when none is current, so a repeated start
                    // tag does not replace one still being filled.
                    if (this.currentPhoto==null &&  rawName.equals("photo")) {
                        this.currentPhoto = new Photo();
                    }
                } else if (this.inAttributes) {
                    if (this.currentAttribute==null && rawName.equals("a")) {
                        this.currentAttribute = new ComplexAttribute();
                    }
                } else if (this.inPositions) {
                    if (this.currentPosition== null && rawName.equals("position")) {
                        this.currentPosition = new Position();
                        // The position takes the contact id read so far, so an id element placed
                        // after the positions section leaves this unset unless the position
                        // carries its own contactId or cid.
                        this.currentPosition.setContactId(this.currentContact.getContactId());
                    }
                }
            } else {
                // Section names are matched case-sensitively here, while their end tags are
                // matched ignoring case.
                if (rawName.equals("attrs")) {
                    this.inAttributes = true;
                } else if (rawName.equals("photos")) {
                    this.inPhotos = true;
                } else if (rawName.equals("positions")) {
                    this.inPositions = true;
                }
            }
            return true;
        } else {
            return false;
        }
    }



    /**
     * Returns the live pending list, or null if no contact was finished; later changes to it are
     * visible to the caller.
     */
    List<ContactAndProps> getContacts() {
        return this.contacts;
    }
}

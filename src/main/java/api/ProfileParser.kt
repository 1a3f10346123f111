/*
 * Builds one contact profile from a stream of XML element events, with onStartElement and
 * onEndElement called in document order and the caller passing each element's collected text in
 * the builder. A "profile" start creates the contact. After that, at most one of the photos,
 * attributes, positions or hide sections is open at a time, tracked by the in* flags. Inside a
 * section, the item tag opens a current Photo, ComplexAttribute or Position, its child fields are
 * filled through the apply* helpers, and the closed item is appended to a list. Closing "profile"
 * attaches the lists and the collected attribute types to the contact and saves it through
 * PreferencesManager.
 */
package api

import android.util.Log
import app.permission.core.PreferencesManager
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Photo
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Position

class ProfileParser {

    /**
     * Attribute types keyed by type id, filled from "typeId" tags and handed to the contact when
     * the profile closes; it is never cleared, so a reused parser carries types over between
     * profiles.
     */
    private val attributeTypes = HashMap<Long, AttributeType>()
    private var profileContact: ContactAndProps? = null
    private var currentPhoto: Photo? = null
    private var photos: MutableList<Photo>? = null
    /**
     * Once any section flag is set, onStartElement stops looking for section tags, so sections do
     * not nest.
     */
    private var inPhotos = false
    private var currentAttribute: ComplexAttribute? = null
    private var attributes: MutableList<ComplexAttribute>? = null
    private var inAttributes = false
    private var currentPosition: Position? = null
    private var positions: MutableList<Position>? = null
    private var inPositions = false
    private var inHidden = false
    /**
     * Set when "profile" closes; after that onEndElement returns false for every tag except
     * "token" and "profile", even if a new "profile" start creates a fresh contact.
     */
    private var finished = false

    /**
     * Returns false for tags it ignores: those before any profile, "hide" and everything inside
     * it; otherwise it returns true.
     */
    fun onStartElement(localName: String): Boolean {
        // A "profile" start replaces any earlier contact, whatever state the parser is in.
        if ("profile" == localName) {
            profileContact = ContactAndProps()
            return true
        }
        if (profileContact == null) {
            return false
        }
        // Inside a section, only the item tag matters and only when no item is open; field tags
        // just return true.
        if (inPhotos || inAttributes || inPositions || inHidden) {
            if (inPhotos) {
                if (currentPhoto == null) {
                    if ("photo" == localName) {
                        currentPhoto = Photo()
                    }
                }
            } else if (inAttributes) {
                if (currentAttribute == null) {
                    if ("attr" == localName) {
                        currentAttribute = ComplexAttribute()
                    }
                }
            } else if (inPositions) {
                if (currentPosition == null) {
                    if ("position" == localName) {
                        currentPosition = Position()
                        // Copies the contact id known at this moment, so it is only set if "cid"
                        // or "id" closed before the positions section.
                        currentPosition!!.setContactId(profileContact!!.getContactId())
                    }
                }
            } else if (inHidden) {
                return false
            }
            return true
        }
        // Section tags are matched case-sensitively here, but onEndElement closes them ignoring
        // case.
        if ("photos" == localName) {
            inPhotos = true
        } else if ("attrs" == localName) {
            inAttributes = true
        } else if ("positions" == localName) {
            inPositions = true
        } else if ("hide" == localName) {
            inHidden = true
            return false
        }
        return true
    }

    fun onEndElement(localName: String, builder: StringBuilder): Boolean {
        // "token" is rejected before anything else, even inside a section.
        if ("token" == localName) {
            return false
        }
        if ("profile" == localName) {
            // The profile is saved only when its contact id is above -1, and each list is attached
            // only if it is non-empty.
            if (profileContact != null && profileContact!!.getContactId().toLong() > -1) {
                if (photos != null && photos!!.size > 0) {
                    profileContact!!.setPhotos(photos)
                }
                if (attributes != null && attributes!!.size > 0) {
                    profileContact!!.setAttributes(attributes)
                }
                if (positions != null && positions!!.size > 0) {
                    profileContact!!.setPositions(positions)
                }
                profileContact!!.setAttributeTypes(attributeTypes)
                PreferencesManager().saveProfile(profileContact)
            }
            // The contact stays available through getProfileContact after this reset. Neither
            // inHidden nor attributeTypes is cleared.
            finished = true

            inAttributes = false
            inPhotos = false
            inPositions = false
            currentPhoto = null
            photos = null
            currentAttribute = null
            attributes = null
            currentPosition = null
            positions = null
            return true
        }

        if (profileContact == null || finished) {
            return false
        }
        // An empty builder gives null, so empty elements never overwrite a field.
        val sVal = if (builder.isNotEmpty()) builder.toString() else null
        if (inPhotos) {
            if (localName.equals("photo", ignoreCase = true)) {
                if (currentPhoto != null) {
                    // An item is kept only if its id is above -1. Otherwise it stays current, and
                    // because onStartElement creates an item only when none is open, the next
                    // item's fields go into this same object.
                    if (currentPhoto!!.getPhotoId() > -1) {
                        if (photos == null) {
                            photos = ArrayList<Photo>(5)
                        }
                        photos!!.add(currentPhoto!!)
                        currentPhoto = null
                    }
                    return true
                }
            }

            if (localName.equals("photos", ignoreCase = true)) {
                inPhotos = false
                return true
            }

            // Any other tag here is a field of the open item; if none is open, the helper's safe
            // calls skip the setters.
            if (sVal != null) {
                applyPhotoField(currentPhoto, localName, sVal)
            }
        } else if (inAttributes) {
            if (localName.equals("attr", ignoreCase = true)) {
                if (currentAttribute != null) {
                    if (currentAttribute!!.getAttributeId() > -1) {
                        if (attributes == null) {
                            attributes = ArrayList<ComplexAttribute>(10)
                        }
                        attributes!!.add(currentAttribute!!)
                        currentAttribute = null
                    }
                    return true
                }
            }

            if (localName.equals("attrs", ignoreCase = true)) {
                inAttributes = false
                return true
            }

            if (sVal != null) {
                applyAttributeField(currentAttribute, localName, sVal)
            }
        } else if (inPositions) {
            if (localName.equals("position", ignoreCase = true)) {
                if (currentPosition != null) {
                    if (currentPosition!!.getPositionId() > -1) {
                        if (positions == null) {
                            positions = ArrayList<Position>(10)
                        }
                        positions!!.add(currentPosition!!)
                        currentPosition = null
                    }
                    return true
                }
            }

            if (localName.equals("positions", ignoreCase = true)) {
                inPositions = false
                return true
            }

            if (sVal != null) {
                applyPositionField(currentPosition, localName, sVal)
            }
        } else if (inHidden) {
            if (localName.equals("hide", ignoreCase = true)) {
                inHidden = false
            }
            return false
        } else if (sVal != null) {
            applyContactField(profileContact!!, localName, sVal)
        }
        return true
    }

    /**
     * May return a partly filled contact, or null if no "profile" start was seen.
     */
    fun getProfileContact(): ContactAndProps? {
        return profileContact
    }

    /**
     * "cid", "id" and "photoid" are parsed with toLong, which throws NumberFormatException on
     * non-numeric text and stops the caller's parse. Unknown tags are only logged.
     */
    private fun applyContactField(contact: ContactAndProps, tagName: String, sVal: String) {
        if (tagName.equals("cid", ignoreCase = true) || tagName.equals("id", ignoreCase = true)) {
            contact.contact.setContactId(sVal.toLong())
        } else if (tagName.equals("preferredName", ignoreCase = true)) {
            contact.contact.setPreferredName(sVal)
        } else if (tagName.equals("firstName", ignoreCase = true)) {
            contact.contact.setFirstName(sVal)
        } else if (tagName.equals("middleName", ignoreCase = true)) {
            contact.contact.setMiddleName(sVal)
        } else if (tagName.equals("lastName", ignoreCase = true)) {
            contact.contact.setLastName(sVal)
        } else if (tagName.equals("suffix", ignoreCase = true)) {
            contact.contact.setSuffix(sVal)
        } else if (tagName.equals("photoid", ignoreCase = true)) {
            contact.contact.setPhotoId(sVal.toLong())
        } else {
            Log.d("ProfileProcessor", "Cannot recognize contact xml tag name [$tagName]")
        }
    }

    /**
     * Setting the photo id also stamps the contact's current id on the photo.
     */
    private fun applyPhotoField(photo: Photo?, tagName: String, sVal: String) {
        if (tagName.equals("pid", ignoreCase = true) || tagName.equals("id", ignoreCase = true)) {
            photo?.setPhotoId(sVal.toLong())
            if (profileContact != null && photo != null) {
                photo.setContactId(profileContact!!.getContactId())
            }
        } else if (tagName.equals("url", ignoreCase = true)) {
            photo?.setPhotoUrl(sVal)
        } else if (tagName.equals("uploadDateTime", ignoreCase = true)) {
            photo?.setUploadDateTime(sVal)
        } else {
            Log.d("ProfileProcessor", "Cannot recognize photo xml tag name [$tagName]")
        }
    }

    /**
     * "typeName" and "typeCategory" look up the type through the attribute's current type id, so
     * they reach the shared AttributeType only if "typeId" closed earlier in the same attr.
     */
    private fun applyAttributeField(attribute: ComplexAttribute?, tagName: String, sVal: String) {
        var attributeTypeId: Long? = null
        if (tagName.equals("aid", ignoreCase = true) || tagName.equals("id", ignoreCase = true)) {
            attribute?.setAttributeId(sVal.toLong())
            if (profileContact != null && attribute != null) {
                attribute.setContactId(profileContact!!.getContactId())
            }
        } else if (tagName.equals("typeId", ignoreCase = true)) {
            attributeTypeId = sVal.toLong()
            if (attribute != null) {
                attribute.setAttributeTypeId(attributeTypeId)
            }
            // Registers each type id once; a later attr with the same id reuses the existing
            // AttributeType.
            if (attributeTypes[attributeTypeId] == null) {
                val attributeType = AttributeType()
                attributeType.setAttributeTypeId(attributeTypeId.toLong())
                attributeTypes[attributeTypeId] = attributeType
            }
        } else if (tagName.equals("typeName", ignoreCase = true)) {
            val type = attributeTypes[attribute?.getAttributeTypeId()]
            attribute?.setAttributeTypeName(sVal)
            type?.setName(sVal)
        } else if (tagName.equals("typeCategory", ignoreCase = true)) {
            attribute?.setCategory(sVal)
            val type = attributeTypes[attribute?.getAttributeTypeId()]
            type?.setCategory(sVal)
        } else if (tagName.equals("vms_md", ignoreCase = true)) {
            attribute?.setVms_modified_date(sVal)
        } else if (tagName.equals("validated", ignoreCase = true)) {
            // "yes" and "no" are matched ignoring case; anything else goes to toBoolean, which is
            // true only for "true" in any case. For example "YES" gives true and "1" gives false.
            val isValidated = if (("yes".equals(sVal, ignoreCase = true) || "no".equals(sVal, ignoreCase = true))) "yes".equals(sVal, ignoreCase = true) else sVal.toBoolean()
            attribute?.setValidated(isValidated)
        } else if (tagName.startsWith("value")) {
            val index = tagName.substring("value".length)
            if (index.isNotEmpty()) {
                try {
                    val i = index.toInt()
                    // Indexes outside 1..10 are dropped silently. For example "value11" does
                    // nothing, while "valueX" throws inside the try and is logged.
                    if (i in 1..10) {
                        attribute?.setValue(i, sVal)
                    }
                } catch (nfe: NumberFormatException) {
                    Log.d("ProfileProcessor", "Wrong attribute value index [$index]")
                }
            }
        } else if (tagName.startsWith("v")) {
            val index = tagName.substring("v".length)
            if (index.isNotEmpty()) {
                try {
                    val i = index.toInt()
                    if (i in 1..10) {
                        attribute?.setValue(i, sVal)
                    }
                } catch (nfe: NumberFormatException) {
                    Log.d("ProfileProcessor", "Wrong attribute value index [$index]")
                }
            }
        } else {
            Log.d("ProfileProcessor", "Cannot recognize attribute xml tag name [$tagName]")
        }
    }

    /**
     * Positions accept only "id", not a prefixed id tag. "type" is parsed as a number and throws
     * on non-numeric text.
     */
    private fun applyPositionField(position: Position?, tagName: String, sVal: String) {
        if (tagName.equals("id", ignoreCase = true)) {
            position?.setPositionId(sVal.toLong())
            if (profileContact != null && position != null) {
                position.setContactId(profileContact!!.getContactId())
            }
        } else if (tagName.equals("type", ignoreCase = true)) {
            position?.setPositionTypeId(sVal.toLong())
        } else if (tagName.equals("startDate", ignoreCase = true)) {
            position?.setStartDate(sVal)
        } else if (tagName.equals("endDate", ignoreCase = true)) {
            position?.setEndDate(sVal)
        } else {
            Log.d("ProfileProcessor", "Cannot recognize attribute xml tag name [$tagName]")
        }
    }

    companion object
}

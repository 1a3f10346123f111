/*
 * Wraps a contact's attribute containers in a lookup keyed by lowercased category name, with
 * helpers over it. The constructor builds the map once. getAttributes reads one category through
 * the AttributeCategory names. getSocialAttributes narrows the social category to one network by
 * matching each attribute's type name against the SocialNetwork names, ignoring case, and
 * detectSocialNetwork does the same match for a single attribute. Lookups return null rather than
 * an empty list when nothing matches.
 */
package app.helpers;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import attributes.AttributeContainer;

public class AttributeIndex {

    /**
     * Keys are lowercased categories; the AttributeCategory names are already lowercase, so they
     * match these keys directly.
     */
    private Map<String, List<ComplexAttribute>> attributesByType = new HashMap<>();

    public AttributeIndex(List<AttributeContainer> params) {
        for (AttributeContainer param : params) {
            // A later container whose category lowercases to the same key replaces the earlier
            // one; e.g. "Phone" and "phone" both land on key "phone" and only the last list is
            // kept.
            attributesByType.put(param.category.toLowerCase(), param.attributes);
        }
    }

    public static SocialNetwork detectSocialNetwork(ComplexAttribute attribute) {
        if (attribute != null && attribute.getAttributeTypeName() != null) {
            if (attribute.getAttributeTypeName().equalsIgnoreCase(SocialNetwork.FACEBOOK.getName())) {
                return SocialNetwork.FACEBOOK;
            } else if (attribute.getAttributeTypeName().equalsIgnoreCase(SocialNetwork.SKYPE.getName())) {
                return SocialNetwork.SKYPE;
            } else if (attribute.getAttributeTypeName().equalsIgnoreCase(SocialNetwork.TWITTER.getName())) {
                return SocialNetwork.TWITTER;
            } else if (attribute.getAttributeTypeName().equalsIgnoreCase(SocialNetwork.LINKEDIN.getName())) {
                return SocialNetwork.LINKEDIN;
            } else if (attribute.getAttributeTypeName().equalsIgnoreCase(SocialNetwork.YAHOO.getName())) {
                return SocialNetwork.YAHOO;
            }
        }
        // Reached for a null attribute, a null type name, or a type name matching none of the five
        // networks.
        return null;
    }

    public List<ComplexAttribute> getAttributes(AttributeCategory attributeCategory) {
        List<ComplexAttribute> attributes = attributesByType.get(attributeCategory.getName());
        // A missing category and a present but empty list both yield null, so callers only need to
        // check for null.
        if (attributes != null && attributes.size() > 0) {
            return attributes;
        }
        return null;
    }

    public List<ComplexAttribute> getSocialAttributes(SocialNetwork network) {
        List<ComplexAttribute> retval = null;
        List<ComplexAttribute> socialAttributes = this.getAttributes(AttributeCategory.SOCIAL);
        if (socialAttributes != null && socialAttributes.size() > 0) {
            ArrayList<ComplexAttribute> filteredAttributes = new ArrayList<>(socialAttributes.size());
            for (ComplexAttribute socialAttribute : socialAttributes) {
                if (socialAttribute.getAttributeTypeName() != null &&
                        socialAttribute.getAttributeTypeName().equalsIgnoreCase(network.getName())) {
                    filteredAttributes.add(socialAttribute);
                }
            }
            filteredAttributes.trimToSize();
            // Returns null, not an empty list, when the social category is absent or no
            // attribute's type name matches the network.
            if (filteredAttributes.size() > 0) {
                retval = filteredAttributes;
            }
        }
        return retval;
    }

    public enum AttributeCategory {
        PHONE("phone"), EMAIL("email"), SOCIAL("social"), ADDRESS("address");
        private String name;

        AttributeCategory(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum SocialNetwork {
        FACEBOOK("facebook"), SKYPE("skype"), TWITTER("twitter"), LINKEDIN("linkedin"), YAHOO("yahoo");
        private String name;

        SocialNetwork(String name) {
            this.name = name;
        }

        public static SocialNetwork fromValue(String val) {
            for (SocialNetwork network : values()) {
                // Case-insensitive; a null or unknown value matches no constant, so the loop falls
                // through to null.
                if (network.getName().equalsIgnoreCase(val)) {
                    return network;
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }
    }

}
